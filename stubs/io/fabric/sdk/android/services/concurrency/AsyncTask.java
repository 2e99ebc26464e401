/*
 * Stand-in for io.fabric.sdk.android.services.concurrency.AsyncTask, which Maven Central doesn't serve. Fabric's
 * copy of the platform AsyncTask: the work runs off the main thread, the results come back on it.
 */
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
