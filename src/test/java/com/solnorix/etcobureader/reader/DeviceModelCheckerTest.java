/*
 * Pins down how DeviceModelChecker classifies the current Build.MODEL against a built-in list and
 * an online list read through the delegate under vef_device_list. assertSupport sets the model and
 * the list, then joins four flags in a fixed order: isSupported, isBuiltinSupported,
 * isRemoteSupported, isAnyModelSupported. In every case shown, the first flag equals the second OR
 * the third. tearDown clears the static force flag and the delegate.
 */
package com.solnorix.etcobureader.reader;

import static org.junit.Assert.assertEquals;

import com.elvelin.gz.hcb.CardChannel;
import com.solnorix.etcobureader.utils.DelegateHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelCheckerTest {

    @After
    public void tearDown() {
        DeviceModelChecker.setForceDisabled(false);
        DelegateHolder.getInstance().setDelegate(null);
    }

    @Test
    public void modelIsMatchedAgainstBuiltinAndOnlineLists() {
        // No online list: only X990 counts as remote.
        assertSupport("SQ27", "", "true true false true");
        assertSupport("X990", "", "true false true true");
        assertSupport("P2", "", "false false false false");
        // Entries are separated by &, and once the list names P2 it counts as remote.
        assertSupport("P2", "A8&P2", "true false true true");
        // Matching is case-sensitive: p2 does not match P2.
        assertSupport("p2", "A8&P2", "false false false false");
        // A non-empty online list replaces the built-in remote default, so X990 drops out.
        assertSupport("X990", "A8&P2", "false false false false");

        DeviceModelChecker.setForceDisabled(true);
        // Forcing turns the first three flags off, while isAnyModelSupported still reports true.
        assertSupport("SQ27", "", "false false false true");
        assertSupport("P2", "A8&P2", "false false false true");
    }

    private static void assertSupport(String model, final String list, String expected) {
        ShadowBuild.setModel(model);
        DelegateHolder.getInstance().setDelegate(new DelegateHolder.Delegate() {
            public void logWithInt(String title, String func, String tag, int i) { }
            public void logWithObject(String title, String func, String tag, Object o) { }
            public void setCardChannel(CardChannel channel) { }
            public String lookup(String key) {
                return "vef_device_list".equals(key) ? list : "";
            }
        });
        assertEquals(model + " / " + list, expected, DeviceModelChecker.isSupported() + " "
                + DeviceModelChecker.isBuiltinSupported() + " " + DeviceModelChecker.isRemoteSupported() + " "
                + DeviceModelChecker.isAnyModelSupported());
    }
}
