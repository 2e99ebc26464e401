/*
 * Stand-in for Instabug's invocation modes (see Instabug.java beside it): the one the app uses.
 */
package com.instabug.library;

public enum IBGInvocationMode {
    IBGInvocationModeFeedbackSender
}
