package com.solnorix.etc;

import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.WalletLauncher;
import com.solnorix.phantom.plugin.etcmanager.R;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** The plug-in's process-wide statics that outlive a test, set from tests, and the screen steps that several tests share. */
public final class TestStatics {

    private static final String[] HOST_LISTS = {"devHostConfig", "qaHostConfig", "proHostConfig"};

    private TestStatics() {
    }

    /** Sets a static field, private ones too; returns the value it held. */
    public static Object setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /**
     * The pages' repeat-tap guards (EtcUtils: 2 s, 1 s, 10 s; WalletLauncher: 2 s) are process-wide wall clocks that
     * looper idling doesn't pass: earlier taps must not count.
     */
    public static void resetTapGuards() throws Exception {
        for (String guard : new String[]{"lastShortClickTime", "lastQuickClickTime", "lastSlowClickTime"}) {
            setStatic(EtcUtils.class, guard, 0L);
        }
        setStatic(WalletLauncher.class, "lastPayClickTime", 0L);
    }

    /**
     * The host lists name port 18080, which other runs may hold: points them at a stand-in on another port.
     * Returns the lists they held, for {@link #restoreHosts}.
     */
    public static Object[] pointHostsAt(int port) throws Exception {
        String hosts = RuntimeEnvironment.getApplication().getString(R.string.dev_hosts).replace(":18080", ":" + port);
        Constructor<?> make = Class.forName("com.solnorix.etc.http.HostConfig").getDeclaredConstructor(String.class);
        make.setAccessible(true);
        Object[] saved = new Object[HOST_LISTS.length];
        for (int i = 0; i < HOST_LISTS.length; i++) {
            saved[i] = setStatic(HostManager.class, HOST_LISTS[i], make.newInstance(hosts));
        }
        return saved;
    }

    public static void restoreHosts(Object[] saved) throws Exception {
        for (int i = 0; i < HOST_LISTS.length; i++) {
            setStatic(HostManager.class, HOST_LISTS[i], saved[i]);
        }
    }

    /**
     * Taps the code boxes, then presses keys as the soft keyboard delivers them, through the page to the view that
     * holds focus: four deletes clear what was typed before, then the digits.
     */
    public static void typeCode(Activity page, String code) {
        page.findViewById(R.id.verify_code_linear).performClick();
        StringBuilder keys = new StringBuilder("\b\b\b\b").append(code);
        for (int i = 0; i < keys.length(); i++) {
            int key = keys.charAt(i) == '\b' ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_0 + keys.charAt(i) - '0';
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /** The views showing this text in the dialogs on screen. */
    public static ArrayList<View> inDialogs(String text) {
        ArrayList<View> views = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            }
        }
        return views;
    }
}
