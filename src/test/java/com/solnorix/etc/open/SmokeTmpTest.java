package com.solnorix.etc.open;

import android.app.Activity;
import android.content.Intent;

import com.solnorix.etc.activity.plate_number.ChoosePlateNumberActivity;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.utils.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTmpTest {
    @Test
    public void all() {
        LogUtils.setContext(RuntimeEnvironment.getApplication());
        OpenCardInfo info = new OpenCardInfo();
        info.setMotorCard("桂A12345");
        info.setPhone("13800000001");
        info.setCardNetNo("4501");
        info.setAccountName("张三");
        info.setCardNo("45011234567890123456");
        info.isRealPhone = true;
        Class<?>[] cls = {CheckYunZhengCardActivity.class, OpenCardUploadPicActivity.class, OpenCardUserInfoActivity.class,
                OpenCardVehicleInfoActivity.class, VerifyPhoneActivity.class, OpenCardSucceedActivity.class,
                OpenCardVoucherActivity.class, ChoosePlateNumberActivity.class};
        StringBuilder sb = new StringBuilder();
        for (Class<?> c : cls) {
            try {
                Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("openCardInfo", info).putExtra("card_info", info);
                Robolectric.buildActivity((Class<Activity>) c, i).setup().get();
                sb.append("OK ").append(c.getSimpleName()).append('\n');
            } catch (Throwable t) {
                sb.append("FAIL ").append(c.getSimpleName()).append(": ").append(t).append('\n');
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith("com.solnorix")) { sb.append("   at ").append(e).append('\n'); }
                }
                Throwable c2 = t.getCause();
                while (c2 != null) { sb.append("  cause ").append(c2).append('\n');
                    for (StackTraceElement e : c2.getStackTrace()) { if (e.getClassName().startsWith("com.solnorix")) { sb.append("     at ").append(e).append('\n'); } }
                    c2 = c2.getCause(); }
            }
        }
        System.out.println("SMOKE\n" + sb);
    }
}
