// Stand-in for the host app's "hostService": dispatches hostServiceMethod(service, mode, params,
// callback) to the host's services and answers the envelope {"status","msg","data"}.
// Its services: UserService, UmengOnlineConfigService, RouterService, LocationService,
// PluginManagerService and WlqqApiService (HTTP).
package com.solnorix.host;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solnorix.host.router.RouterService;
import com.solnorix.phantom.communication.IService;
import com.solnorix.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HostService implements IService {

    public interface Callback {
        void onData(String data);
    }

    public enum Response {
        OK(0), ERROR(-1);

        public final int status;

        Response(int status) {
            this.status = status;
        }
    }

    /** One host-side service: answers a request synchronously, later data goes to callback. */
    public interface Handler {
        String handle(int mode, String params, Callback callback);
    }

    /** The signed-in host user handed to plug-ins by UserService. */
    public static long userId = 1L;
    public static String userName = "etc_admin";
    public static long sid = 1L;
    public static String st = "st";
    public static String tk = "tk";

    /** The device location handed out by LocationService. */
    public static double lat = 26.647;
    public static double lon = 106.630;
    public static String province = "贵州省";
    public static String city = "贵阳市";
    public static String formattedAddress = "贵州省贵阳市";

    private static final HostService INSTANCE = new HostService();

    private final Map<String, Handler> handlers = new HashMap<>();

    public static HostService getInstance() {
        return INSTANCE;
    }

    private HostService() {
        handlers.put("UserService", new Handler() {
            @Override
            public String handle(int mode, String params, Callback callback) {
                JSONObject data = new JSONObject();
                try {
                    if (mode == 1) {
                        data.put("sid", sid).put("st", st).put("tk", tk);
                    } else if (mode == 2) {
                        data.put("id", userId).put("userName", userName);
                    } else {
                        return envelope(Response.ERROR.status, "unknown mode " + mode, "");
                    }
                } catch (JSONException e) {
                    return envelope(Response.ERROR.status, e.toString(), "");
                }
                return envelope(Response.OK.status, "", data.toString());
            }
        });
        handlers.put("UmengOnlineConfigService", new Handler() {
            @Override
            public String handle(int mode, String params, Callback callback) {
                // No online values are known, so every key answers the default the plug-in sent.
                try {
                    return envelope(Response.OK.status, "", new JSONObject(params).optString("default", null));
                } catch (JSONException e) {
                    return envelope(Response.ERROR.status, e.toString(), "");
                }
            }
        });
        handlers.put("RouterService", new Handler() {
            @Override
            public String handle(int mode, String params, Callback callback) {
                String target = RouterService.getInstance().lookup(params);
                Context context = LogUtils.getContext();
                if (target == null || context == null || target.indexOf('/') < 0) {
                    return envelope(Response.ERROR.status, "no route " + params, "");
                }
                int slash = target.indexOf('/');
                Intent intent = new Intent().setClassName(target.substring(0, slash), target.substring(slash + 1));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return envelope(Response.OK.status, "", target);
            }
        });
        handlers.put("LocationService", new Handler() {
            @Override
            public String handle(int mode, String params, Callback callback) {
                JSONObject data = new JSONObject();
                try {
                    data.put("lat", lat).put("lon", lon).put("province", province).put("city", city)
                            .put("formattedAddress", formattedAddress);
                } catch (JSONException e) {
                    return envelope(Response.ERROR.status, e.toString(), "");
                }
                String reply = envelope(Response.OK.status, "", data.toString());
                if (mode == 1 && callback != null) {
                    callback.onData(reply);
                }
                return reply;
            }
        });
        handlers.put("WlqqApiService", new WlqqApiService());
        handlers.put("PluginManagerService", new Handler() {
            @Override
            public String handle(int mode, final String params, final Callback callback) {
                // op 0 installAsync: plug-ins count as installed; the outcome follows on the main thread.
                if (mode != 0) {
                    return envelope(Response.ERROR.status, "unknown op " + mode, "");
                }
                if (callback != null) {
                    new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onData(envelope(Response.OK.status, "", params));
                        }
                    });
                }
                return envelope(Response.OK.status, "", "");
            }
        });
    }

    @Override
    public Object call(String method, Object... args) {
        if (!"hostServiceMethod".equals(method) || args.length < 3) {
            return envelope(Response.ERROR.status, "unknown method " + method, "");
        }
        Handler handler = handlers.get((String) args[0]);
        if (handler == null) {
            return envelope(Response.ERROR.status, "no host service " + args[0], "");
        }
        Callback callback = args.length > 3 ? (Callback) args[3] : null;
        return handler.handle((Integer) args[1], (String) args[2], callback);
    }

    public static String envelope(int status, String msg, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status).put("msg", msg).put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
