// Stand-in for the maker's WlqqResources task helper: background work through TaskExecutor.
package com.solnorix.res;

import android.os.AsyncTask;

import com.solnorix.async.TaskExecutor;

public final class WlqqResources {

    private WlqqResources() {
    }

    public static AsyncTask<Void, Void, Void> execute(Runnable runnable) {
        return TaskExecutor.execute(runnable);
    }

    public static AsyncTask<Void, Void, Void> runAsync(Runnable runnable) {
        return TaskExecutor.execute(runnable);
    }
}
