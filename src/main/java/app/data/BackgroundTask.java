/*
 * Runs a task off the main thread and hands its result back. executeOnExecutor calls onPreExecute
 * on the caller's thread, wraps doInBackground in a FutureTask stored in future, and runs it on
 * the given executor. The result is then posted to the main looper for onPostExecute.
 */
package app.data;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/** A task run on an executor: onPreExecute here, doInBackground there, onPostExecute back on the main thread. */
public abstract class BackgroundTask {
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public Future<?> future;

    public abstract Object doInBackground(Object[] params);

    public void onPreExecute() {
    }

    public void onPostExecute(Object result) {
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public void executeOnExecutor(Executor executor, Object[] params) {
        onPreExecute();
        FutureTask<Object> task = new FutureTask<>(() -> {
            Object result = doInBackground(params);
            // Posted from the worker after doInBackground returns; if doInBackground throws, this
            // post is skipped and the exception stays inside the future.
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
            return result;
        });
        // Assigned before execute, so a caller can hold or cancel it as soon as this method
        // returns.
        future = task;
        executor.execute(task);
    }
}
