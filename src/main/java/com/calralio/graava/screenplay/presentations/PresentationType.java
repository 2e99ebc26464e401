/*
 * Lists the presentation kinds: static, zoom in or out, and four slide directions.
 */
package com.calralio.graava.screenplay.presentations;

public enum PresentationType {
    None,
    ZoomIn,
    ZoomOut,
    SlideTopToBottom,
    SlideBottomToTop,
    SlideRightToLeft,
    SlideLeftToRight;
}
