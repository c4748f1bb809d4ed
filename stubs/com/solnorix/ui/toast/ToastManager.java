// Stand-in for the maker's toast helper (ToastManager): shows toasts with the plug-in context
// (LogUtils.getContext()) on the main thread.
package com.solnorix.ui.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.solnorix.utils.LogUtils;

public final class ToastManager {

    private static final ToastManager INSTANCE = new ToastManager();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ToastManager() {
    }

    public static ToastManager getInstance() {
        return INSTANCE;
    }

    public static ToastManager getDefault() {
        return INSTANCE;
    }

    public static ToastManager getContextual() {
        return INSTANCE;
    }

    public Toast makeText(int resId) {
        return Toast.makeText(LogUtils.getContext(), resId, Toast.LENGTH_SHORT);
    }

    public Toast makeToast(int resId) {
        return makeText(resId);
    }

    public void show(int resId) {
        showMessage(LogUtils.getContext(), resId);
    }

    public void show(final CharSequence text) {
        if (text == null) {
            return;
        }
        final Context context = LogUtils.getContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showMessage(Context context, int resId) {
        show(context.getString(resId));
    }

    public void showRes(int resId) {
        show(resId);
    }

    public void showToast(int resId) {
        show(resId);
    }

    public void showToast(CharSequence text) {
        show(text);
    }

    public void showText(CharSequence text) {
        show(text);
    }
}
