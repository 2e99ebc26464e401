package com.allevan.graava.mediaTasks.common;

/**
 * Outcome of one share or upload: the result and the message shown to the user.
 */
public class ShareTaskResult {
    private final ShareResults result;
    private final String msg;

    public ShareTaskResult(ShareResults result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    public ShareResults getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return result + ": " + msg;
    }
}
