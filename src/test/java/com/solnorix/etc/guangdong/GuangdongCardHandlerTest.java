/*
 * Drives GuangdongCardHandler in Robolectric against a reader that answers every command with the
 * same 64-byte file, while an EtcServer on the default port answers the handler's server calls.
 * setUp reads the card once, so each test starts from a handler that already holds card data.
 * tearDown stops the server so the next test can bind the same port again. One test expects a
 * charge on an unpaid order to be refused at the limit check. The other expects the issue to
 * report, through the progress callback, that the dedicated opening device is needed.
 */
package com.solnorix.etc.guangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.utils.LogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GuangdongCardHandlerTest {

    private EtcServer server;
    private GuangdongCardHandler handler;

    @Before
    public void setUp() throws Exception {
        LogUtils.setContext(RuntimeEnvironment.getApplication());
        server = EtcServer.start(EtcServer.DEFAULT_PORT);
        // a plain reader: every (blank) APDU answers a Guangdong 0015 file, net 4401
        final byte[] file = new byte[64];
        file[10] = 0x44;
        file[11] = 0x01;
        file[19] = 0x09;
        // transmit() is always answered empty; only transmitHex carries the file, whatever command
        // text it is given.
        handler = new GuangdongCardHandler(RuntimeEnvironment.getApplication(), new CardChannel() {
            @Override
            public byte[] transmit() {
                return new byte[0];
            }

            @Override
            public byte[] transmitHex(String hex) {
                // A clone per reply, so a caller that edits the returned bytes leaves the template
                // for later commands untouched.
                return file.clone();
            }
        });
        // Read here so the charge and issue calls below work on a card that has already been read.
        handler.readUserCard();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void chargeStopsAtTheLimitCheckWithoutAPaidOrder() throws Exception {
        try {
            handler.chargeMoney(100, "no-order");
            // fail() throws AssertionError, which neither catch below takes, so a charge that goes
            // through fails the test.
            fail();
        } catch (HcbClient.Apply4LoadException e) {
            fail("gdetc-get-limit did not answer: " + e.getMessage());
        } catch (Exception e) {
            // limit code 41
            assertEquals("", e.getMessage());
        }
    }

    @Test
    public void issueNeedsTheGuangdongOpeningDevice() throws Exception {
        // Room for one message: poll below waits only for the first progress line or card read.
        final BlockingQueue<String> progress = new ArrayBlockingQueue<>(1);
        handler.setCallback(new CardCallback() {
            public void onCardRead(UserCard card) {
                progress.add("read");
            }

            public void onFailure(Exception e) {
            }

            public void onData(Map data) {
            }

            public void onProgress(String info) {
                progress.add(info);
            }
        });
        OpenCardInfo info = new OpenCardInfo();
        info.motorCard = "粤A12345";
        info.color = 1;
        info.capacity = "5";
        info.accountName = "张三";
        info.credentialNo = "440101199001011234";
        handler.issueCard(info);
        // Waits up to 20 seconds for the handler's background work to report.
        String result = progress.poll(20, TimeUnit.SECONDS);
        assertTrue(result, result.contains("请选择粤通开卡专用设备"));
    }
}
