// Stand-in for the maker's background task library (TaskExecutor): runs work on a pool thread,
// optionally behind a dialog shown before and dismissed after it on the main thread.
package com.solnorix.async;

import android.app.Dialog;
import android.os.AsyncTask;

import com.solnorix.common.dialog.AlertDialogBuilder;

public final class TaskExecutor {

    private TaskExecutor() {
    }

    public static AsyncTask<Void, Void, Void> execute(Runnable runnable) {
        return executeWithDialog(runnable, null);
    }

    public static AsyncTask<Void, Void, Void> execute(Runnable runnable, AlertDialogBuilder dialog) {
        return executeWithProgress(runnable, dialog);
    }

    public static AsyncTask<Void, Void, Void> executeWithProgress(Runnable runnable, AlertDialogBuilder dialog) {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return executeWithDialog(runnable, dialog.getDialog());
    }

    public static AsyncTask<Void, Void, Void> executeWithDialog(final Runnable runnable, final Dialog dialog) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
