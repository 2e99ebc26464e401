/*
 * Callback that takes one value of type T and returns nothing.
 */
package com.allevan.graava.instagram.parser.functions;

public interface Action1<T> extends Action {
    void call(T value);
}
