/*
 * Callback with no argument and no result, run through call().
 */
package com.allevan.graava.instagram.parser.functions;

public interface Action0 extends Action {
    void call();
}
