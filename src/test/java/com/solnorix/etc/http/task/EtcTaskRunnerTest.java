/*
 * Runs CheckSmsCodeTask against a JDK HttpServer on a free loopback port and checks how each kind
 * of reply becomes a TaskResult or a callback. The single handler records the posted form and
 * answers with the httpCode and body that the last answer() call set, so each step sets its reply
 * before running a task. LocalTask sends requests to that server and counts its onError2 and
 * onFinished calls. The sync test inspects the returned TaskResult; the async test inspects the
 * counters after the background and main-looper work has run.
 */
package com.solnorix.etc.http.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.utils.LogUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Server replies, passed on by the host's WlqqApiService, as EtcTaskRunner hands them to its callers. */
@RunWith(RobolectricTestRunner.class)
public class EtcTaskRunnerTest {

    /**
     * Used both as the server's errorMsg and as the message the result must carry.
     */
    private static final String EXISTS_ORDER_MSG = "该订单已经生成，请查看充值记录";

    private HttpServer server;
    private String host;
    private String form;
    private int httpCode;
    private String body;

    @Before
    public void setUp() throws Exception {
        LogUtils.setContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the system choose a free port; host is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mobile/check-sms-code", exchange -> {
            form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(httpCode, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answer(int code, String text) {
        httpCode = code;
        body = text;
    }

    /**
     * Builds a status-2 reply whose data carries the given errorCode, with EXISTS_ORDER_MSG as
     * errorMsg.
     */
    private static String error(String code) {
        return "{\"status\":2,\"data\":{\"errorCode\":\"" + code + "\",\"errorMsg\":\"" + EXISTS_ORDER_MSG + "\"}}";
    }

    private class LocalTask extends CheckSmsCodeTask {
        final List<ErrorCode> errors = new ArrayList<>();
        int finished;

        LocalTask() {
            super(null);
        }

        @Override
        public String getBaseUrl() {
            return host;
        }

        @Override
        protected void onError2(ErrorCode errorCode) {
            errors.add(errorCode);
            super.onError2(errorCode);
        }

        @Override
        protected void onFinished() {
            finished++;
        }
    }

    /**
     * A fresh task per run, so nothing carries over from one reply to the next.
     */
    private TaskResult<Boolean> runSync() {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", "13800000000");
        LocalTask task = new LocalTask();
        task.setParams(params);
        return task.executeSync();
    }

    @Test
    public void syncRepliesBecomeTaskResults() {
        answer(200, "{\"status\":0,\"data\":true}");
        TaskResult<Boolean> result = runSync();
        assertEquals(TaskResult.Status.OK, result.getStatus());
        assertEquals(Boolean.TRUE, result.getData());
        assertTrue(form, form.contains("phone=13800000000") && form.contains("_pvc_=10000")
                && form.matches(".*trackId=\\d{17}_1.*"));

        answer(200, error(ErrorCode.EXISTS_ORDER.getCode()));
        result = runSync();
        assertEquals(TaskResult.Status.ERROR, result.getStatus());
        assertSame(ErrorCode.EXISTS_ORDER, result.getErrorCode());
        assertEquals(EXISTS_ORDER_MSG, result.message);
        // An errorCode the client does not know maps to UNKNOWN, even when the server sends a
        // message with it.
        answer(200, error("no-such-code"));
        assertSame(ErrorCode.UNKNOWN, runSync().getErrorCode());
        answer(200, "{\"status\":2,\"data\":{\"errorCode\":\"no-such-code\"}}");
        assertEquals("未知错误", runSync().getErrorCode().getMessage());

        answer(200, "not json");
        assertEquals(TaskResult.Status.JSON_ERROR, runSync().getStatus());
        // An HTTP 500 is reported as INTERNAL_ERROR, whatever the body holds.
        answer(500, "{}");
        assertEquals(TaskResult.Status.INTERNAL_ERROR, runSync().getStatus());
        // With the server stopped the connection fails, which the task reports as IO_ERROR.
        server.stop(0);
        assertEquals(TaskResult.Status.IO_ERROR, runSync().getStatus());
    }

    @Test
    public void asyncErrorsReachOnError2ExceptSessionCodes() throws Exception {
        // AsyncTask background work is queued on this executor and runs only when runAll is
        // called.
        PausedExecutorService parser = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(parser);
        for (String code : new String[]{ErrorCode.SESSION_EXPIRED.getCode(), ErrorCode.EXISTS_ORDER.getCode()}) {
            answer(200, error(code));
            LocalTask task = new LocalTask();
            task.executeAsync(new RequestParams(new HashMap<String, Object>()));
            // runAll is retried every 10 ms, for up to about 20 seconds, until it has run at least
            // one queued task.
            for (int i = 0; i < 2000 && parser.runAll() == 0; i++) {
                Thread.sleep(10);
            }
            // Runs the main-looper work the background step posted, before the counters are
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            boolean session = code.equals(ErrorCode.SESSION_EXPIRED.getCode());
            // A session-expired code reaches neither onError2 nor onFinished, while EXISTS_ORDER
            // reaches each once.
            assertEquals(session ? 0 : 1, task.errors.size());
            assertEquals(session ? 0 : 1, task.finished);
        }
    }
}
