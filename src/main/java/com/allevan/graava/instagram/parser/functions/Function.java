/*
 * Empty marker type that the Action and Func1 callback interfaces extend.
 */
package com.allevan.graava.instagram.parser.functions;

public interface Function {
}
