/*
 * Checks host resolution. HostConfig parses a "KEY=url,url;KEY=url" string and picks one host per
 * call from a key's list. HostManager resolves each server type for the environment named by the
 * host.env system property.
 */
package com.solnorix.etc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnorix.utils.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HostManagerTest {

    @After
    public void tearDown() {
        // host.env is process-wide, so it is cleared to keep the environment set here out of other
        // tests.
        System.clearProperty("host.env");
    }

    @Test
    public void parsesKeyListsAndPicksAmongAListsHosts() {
        HostConfig config = new HostConfig("HOST=http://a:1,http://b:2;SMS=http://c:3");
        Set<String> seen = new HashSet<>();
        // With a random pick, 200 draws make it practically certain that both hosts of the list
        // turn up.
        for (int i = 0; i < 200; i++) {
            seen.add(config.getHost("HOST"));
        }
        assertEquals(new HashSet<>(Arrays.asList("http://a:1", "http://b:2")), seen);
        assertEquals("http://c:3", config.getHost("SMS"));
        // A key missing from the string, and an empty string, both give null.
        assertNull(config.getHost("ETC"));
        assertNull(new HostConfig("").getHost("HOST"));
    }

    @Test
    public void everyEnvironmentResolvesEveryServerTheTasksUse() {
        LogUtils.setContext(RuntimeEnvironment.getApplication());
        HostManager.HostType[] servers = {HostManager.HostType.hostType, HostManager.HostType.smsType,
                HostManager.HostType.trafficRecordType, ServiceTypes.etcService, ServiceTypes.etccService,
                ServiceTypes.etcMaterialService, ServiceTypes.trafficRecordService};
        for (String env : new String[]{"DEV", "TEST", "PRO"}) {
            System.setProperty("host.env", env);
            for (HostManager.HostType server : servers) {
                String host = HostManager.getHost(server);
                assertTrue(env + " " + server.key + " -> " + host, "http://127.0.0.1:18080".equals(host));
            }
        }
        assertNull(HostManager.getHost(ServiceTypes.oaService));
    }
}
