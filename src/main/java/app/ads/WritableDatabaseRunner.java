/*
 * Opens the writable database on the executor and then runs the given operation with it, without
 * blocking the caller.
 */
package app.ads;

import android.database.sqlite.SQLiteDatabase;

import app.callbacks.CallbackAdapter;

public final class WritableDatabaseRunner {
    public final AdDatabaseHelper dbHelper;
    public final TaskExecutor executor;

    public WritableDatabaseRunner(AdDatabaseHelper dbHelper, TaskExecutor executor) {
        this.dbHelper = dbHelper;
        this.executor = executor;
    }

    public final void runWithWritableDatabase(Operation<SQLiteDatabase, Void> operation) {
        ResultFuture future = this.executor.submit(() -> dbHelper.getWritableDatabase());
        CallbackAdapter callback = new CallbackAdapter(operation, 9);
        // Once the open completes, the listener, run on the same executor, hands the future's
        // outcome to the operation through the adapter.
        future.addListener(new FutureCallbackRunner(future, callback, 5), this.executor);
    }
}
