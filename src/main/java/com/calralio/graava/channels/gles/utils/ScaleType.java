/*
 * Selects which placement Aspect.scale computes for an image within a viewport.
 */
package com.calralio.graava.channels.gles.utils;

public enum ScaleType {
    None,
    Center,
    AspectFill,
    AspectFit,
    AspectFit70,
}
