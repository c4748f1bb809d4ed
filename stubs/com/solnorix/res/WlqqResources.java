// Stand-in for the maker's resource/runtime helper (com.solnorix.res.WlqqResources): only its background runner, which is TaskExecutor's.
package com.solnorix.res;

import android.os.AsyncTask;

import com.solnorix.async.TaskExecutor;

public final class WlqqResources {

    private WlqqResources() {
    }

    public static AsyncTask<Void, Void, Void> runAsync(Runnable runnable) {
        return TaskExecutor.execute(runnable);
    }

    public static AsyncTask<Void, Void, Void> execute(Runnable runnable) {
        return TaskExecutor.execute(runnable);
    }
}
