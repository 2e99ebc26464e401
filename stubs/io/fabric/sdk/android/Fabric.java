/*
 * Stand-in for io.fabric.sdk.android.Fabric, which Maven Central doesn't serve. Only getLogger() is used.
 */
package io.fabric.sdk.android;

public class Fabric {
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }
}
