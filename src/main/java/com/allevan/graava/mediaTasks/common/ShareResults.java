/*
 * Lists the outcomes of a share task: success, failure or cancellation.
 */
package com.allevan.graava.mediaTasks.common;

public enum ShareResults {
    SUCCESS,
    FAIL,
    CANCELLED
}
