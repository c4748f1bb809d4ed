// Stand-in for the host app's "WlqqApiService": makes the plug-in's HTTP calls. A request
// {host, serviceAPIUrl, paramString, ...} is POSTed to host + serviceAPIUrl with the params form-encoded;
// the server's {"status":0,"data":..} or {"status":2,"data":{"errorCode","errorMsg"}} comes back to the
// plug-in as the envelope {"status","msg","data"} (status 3: msg names the failure). Op 0 runs in the
// background and answers the task id, op 1 cancels a task, op 2 runs before returning.
package com.solnorix.host;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class WlqqApiService implements HostService.Handler {

    private static final int TIMEOUT_MS = 15000;

    private final AtomicLong taskIds = new AtomicLong();
    private final Set<Long> cancelled = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public String handle(int mode, final String params, final HostService.Callback callback) {
        if (mode == 1) {
            cancelled.add(Long.parseLong(params));
            return HostService.envelope(HostService.Response.OK.status, "", "");
        }
        if (mode != 0 && mode != 2) {
            return HostService.envelope(HostService.Response.ERROR.status, "unknown op " + mode, "");
        }
        final long taskId = taskIds.incrementAndGet();
        Runnable call = new Runnable() {
            @Override
            public void run() {
                String reply = request(params);
                if (!cancelled.remove(taskId) && callback != null) {
                    callback.onData(reply);
                }
            }
        };
        if (mode == 2) {
            call.run();
        } else {
            executor.execute(call);
        }
        return HostService.envelope(HostService.Response.OK.status, "", String.valueOf(taskId));
    }

    private static String request(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject params = request.optJSONObject("paramString");
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
                }
            }
            URL url = new URL(request.optString("host") + request.optString("serviceAPIUrl"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            JSONObject headers = request.optJSONObject("headerString");
            if (headers != null) {
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    connection.setRequestProperty(key, headers.getString(key));
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return failure(code >= 500 ? "INTERNAL_ERROR" : "UNKNOWN_ERROR");
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = read(in);
            }
            JSONObject reply = new JSONObject(body);
            Object data = reply.opt("data");
            String dataText = data == null || data == JSONObject.NULL ? null
                    : data instanceof String ? JSONObject.quote((String) data) : data.toString();
            int status = reply.getInt("status");
            if (status == 0) {
                return HostService.envelope(0, "", dataText);
            }
            if (status == 2) {
                return HostService.envelope(2, dataText, "");
            }
            return failure("UNKNOWN_ERROR");
        } catch (SocketTimeoutException e) {
            return failure("TIMEOUT_ERROR");
        } catch (UnknownHostException e) {
            return failure("DNS_ERROR");
        } catch (IOException e) {
            return failure("IO_ERROR");
        } catch (JSONException e) {
            return failure("JSON_ERROR");
        }
    }

    private static String failure(String statusName) {
        return HostService.envelope(3, statusName, "");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
