/*
 * Registers a route name against a "package/class" component and checks that RouterService returns
 * it. It then checks that dispatching the route starts that activity, while an unregistered route
 * starts none. getNextStartedActivity removes each intent it returns, so the final null shows that
 * nothing new was started.
 */
package com.solnorix.plugin.admin.commons.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.solnorix.host.router.RouterService;
import com.solnorix.utils.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HostServiceClientRouteTest {

    @Test
    public void registeredRouteIsLookedUpAndDispatched() {
        Application app = RuntimeEnvironment.getApplication();
        LogUtils.setContext(app);
        String target = "com.solnorix.phantom.plugin.etcmanager/com.solnorix.etc.activity.EtcPluginHomeActivity";
        HostServiceClient.getInstance().registerRouter("pl_etc_home", target);

        assertEquals(target, RouterService.getInstance().lookup("pl_etc_home"));

        HostServiceClient.getInstance().dispatchRouterEvent("pl_etc_home");
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        // Only the class part after the slash becomes the component's class name.
        assertEquals("com.solnorix.etc.activity.EtcPluginHomeActivity", started.getComponent().getClassName());

        // A route nobody registered starts nothing.
        HostServiceClient.getInstance().dispatchRouterEvent("wlqq://activity/plugin_update");
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
