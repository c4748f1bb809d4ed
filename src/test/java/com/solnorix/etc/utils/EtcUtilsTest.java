/*
 * Drives the EtcUtils input checks. Charge amounts must be positive multiples of 100 below 50000,
 * and the id number is validated by its ninth character. Each rejection that raises a toast goes
 * through assertRejected, which idles the main looper so the posted toast is shown before its text
 * is read.
 */
package com.solnorix.etc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solnorix.phantom.plugin.etcmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EtcUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void amountMustBeAHundredMultipleBelowFiftyThousand() {
        // Empty and zero both get the please-input message; 50000 itself is over the limit, and
        // 30050 and 99 fail the multiple-of-100 rule.
        assertRejected("", R.string.please_input_charge_amount);
        assertRejected("0", R.string.please_input_charge_amount);
        assertRejected("50000", R.string.charge_amount_exceed_max_value);
        assertRejected("30050", R.string.please_input_charge_amount_integer_multiple);
        assertRejected("99", R.string.please_input_charge_amount_integer_multiple);
        // A decimal and a value past the int range are rejected too; only the false result is
        // checked, not a toast.
        assertFalse("100.5", EtcUtils.checkChargeAmount(context, "100.5"));
        assertFalse("10000000000", EtcUtils.checkChargeAmount(context, "10000000000"));
        assertTrue(EtcUtils.checkChargeAmount(context, "100"));
        assertTrue(EtcUtils.checkChargeAmount(context, "49900"));
    }

    @Test
    public void vinCheckDigitIsTheNinthCharacter() {
        assertTrue(EtcUtils.isValidIdCardNo("1M8GDM9AXKP042788"));
        // Lower case also passes; changing the check character X to 1, or dropping the last
        // character, fails.
        assertTrue(EtcUtils.isValidIdCardNo("1m8gdm9axkp042788"));
        assertFalse(EtcUtils.isValidIdCardNo("1M8GDM9A1KP042788"));
        assertFalse(EtcUtils.isValidIdCardNo("1M8GDM9AXKP04278"));
    }

    private void assertRejected(String amount, int message) {
        assertFalse(amount, EtcUtils.checkChargeAmount(context, amount));
        // The toast is posted to the main looper, so it only appears once pending tasks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(amount, context.getString(message), ShadowToast.getTextOfLatestToast());
    }
}
