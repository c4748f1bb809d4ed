/*
 * Checks that PropertyReader takes vfj settings from the asset of the current FlagHolder mode and
 * returns the given default otherwise. tearDown turns the static flag back off for later tests.
 */
package com.solnorix.etc.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solnorix.etc.http.FlagHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertyReaderTest {

    @After
    public void tearDown() {
        FlagHolder.setEnabled(false);
    }

    @Test
    public void vfjSettingsComeFromTheAssetOfTheCurrentMode() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("18081", PropertyReader.readProperty(context, "vfj.port", null));
        assertEquals("5", PropertyReader.readProperty(context, "vfj.retries", "5"));
        // The switch takes effect for the very next read, with no new reader or context.
        FlagHolder.setEnabled(true);
        assertEquals("127.0.0.1", PropertyReader.readProperty(context, "vfj.host", null));
    }
}
