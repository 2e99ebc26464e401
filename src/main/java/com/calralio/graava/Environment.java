/*
 * Holds one compile-time constant flag read elsewhere as a static switch.
 */
package com.calralio.graava;

public class Environment {
    public static final boolean SceneRenderer_BlinkOnFrozenFrame = true;
}
