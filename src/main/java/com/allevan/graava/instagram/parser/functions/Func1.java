/*
 * Function that maps one input of type T to a result of type R.
 */
package com.allevan.graava.instagram.parser.functions;

public interface Func1<T, R> extends Function {
    R call(T input);
}
