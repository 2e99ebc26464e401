/*
 * Marker type for the callback interfaces whose call returns no value.
 */
package com.allevan.graava.instagram.parser.functions;

public interface Action extends Function {
}
