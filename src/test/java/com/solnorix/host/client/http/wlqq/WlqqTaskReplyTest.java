package com.solnorix.host.client.http.wlqq;

import static org.junit.Assert.assertEquals;

import com.solnorix.utils.LogUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Server replies through the host's WlqqApiService as a SyncWlqqTask's listener sees them. */
@RunWith(RobolectricTestRunner.class)
public class WlqqTaskReplyTest {

    public static class Item {
        public String name;
    }

    private HttpServer server;
    private String lastQuery;
    private String outcome;

    @Before
    public void setUp() throws Exception {
        LogUtils.setContext(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        reply("/mobile/item", "{\"status\":0,\"data\":{\"name\":\"card\"}}");
        reply("/mobile/refused", "{\"status\":2,\"data\":{\"errorCode\":\"E100\",\"errorMsg\":\"refused\"}}");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void reply(String path, final String body) {
        server.createContext(path, exchange -> {
            lastQuery = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private void run(String host, String path) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", 7);
        new SyncWlqqTask<Item>(host, "ETC", path, params, true, true, true, WlqqTask.API_URL_PLATFORM_DISPATCH,
                false, false, new WlqqTaskListener<Item>() {
            @Override
            public void onSuccess(Item result) {
                outcome = "ok:" + result.name;
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                outcome = "error:" + errorCode + ":" + errorMsg;
            }

            @Override
            public void onFailure(WlqqTaskResult.Status status, String message) {
                outcome = "failure:" + status + ":" + message;
            }
        }, Item.class) {
            @Override
            public String getPluginApplicationId() {
                return "com.solnorix.phantom.plugin.etcmanager";
            }

            @Override
            public String getPluginVersionName() {
                return "1.0.0";
            }

            @Override
            public int getPluginVersionCode() {
                return 10000;
            }
        }.execute();
    }

    @Test
    public void repliesReachTheListener() throws Exception {
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        run(host, "/mobile/item");
        assertEquals("ok:card", outcome);
        assertEquals(true, lastQuery.contains("id=7") && lastQuery.contains("_pvc_=10000"));

        run(host, "/mobile/refused");
        assertEquals("error:E100:refused", outcome);

        server.stop(0);
        run(host, "/mobile/item");
        assertEquals("failure:IO_ERROR:无法连接服务器", outcome);
    }
}
