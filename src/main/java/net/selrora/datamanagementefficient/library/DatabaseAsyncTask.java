package net.selrora.datamanagementefficient.library;

import android.os.AsyncTask;

import net.selrora.datamanagementefficient.user.DatabaseCallback;

/**
 * Runs one database operation off the UI thread and hands its result to the callback there.
 */
public abstract class DatabaseAsyncTask<T> extends AsyncTask<Void, Void, T> {
    private final DatabaseCallback<T> callback;

    public DatabaseAsyncTask(DatabaseCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(T result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
