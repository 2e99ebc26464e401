/*
 * Callback the flag events controller raises when its event lists change.
 */
package com.allevan.graava.views.components.GraavaVideoView;

public interface FlagEventControllerListener {
    void eventSetChanged();
}
