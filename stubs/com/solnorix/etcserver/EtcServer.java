// Stand-in for the ETC back-end servers (host keys HOST, SMS, ETC, ETCC, ETCMATERIAL, TRAFFIC_RECORD) that the host's
// WlqqApiService calls for the plug-in: one JDK HTTP server answering every endpoint the tasks use from in-memory state.
// Wire format: POST (or GET) <path>; params as application/x-www-form-urlencoded body and/or query string (merged);
// a value "" or "null" counts as absent; a picture is sent as its "file://<path>" text (served back under /images/<id>).
// Reply: HTTP 200 with a JSON body {"status":0,"data":<JSON value or null>} on success and
// {"status":2,"data":{"errorCode":"<code>","errorMsg":"<text>"}} on a business error; an unknown path gets HTTP 404.
// A trailing "/" on a path is ignored. Reviews (open-card material, company, company car) are decided at once by plain
// rules (ID check digit, plate, phone, photos). No card keys exist here: cryptograms (MACs, keys, card APDUs) are
// answered blank. OCR recognises nothing (blank text). Start: main([port]) or -Detc.server.port; tests: start(0)/stop().
package com.solnorix.etcserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solnorix.utils.validator.MobileValidator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.synevik.util.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class EtcServer {

    public static final int DEFAULT_PORT = 18080;

    // Charge order states, numbered as ChargeRecord.OrderState; check-same-order answers CheckOrder.Status numbers.
    static final int CHARGED = 0, NEW_ORDER = 2, PAYED = 3, WRITE_CARD = 4, CANCEL = 5, CHARGE_FAILURE = 6;
    // Open-card application and enterprise audit states.
    static final int REVIEWING = 0, PASSED = 1, REFUSED = 2, OPENED = 3, CANCELLED = 4;
    static final String[] APPLICATION_TEXT = {"审核中", "待写卡", "审核未通过", "已开卡", "已取消"};
    static final String FEE_RATE = "0.003";
    static final int CID_CARD_LIMIT = 3;
    static final List<String> NETS = Arrays.asList("4401", "4501", "3201", "3701", "3702", "6101", "6201", "2101", "5201");

    interface Handler {
        Object handle(Map<String, String> p);
    }

    static class BizException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        BizException(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, Handler> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private long seq = 1000;

    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final List<Map<String, Object>> applications = new ArrayList<>();
    private final Map<String, Map<String, Object>> openRecords = new LinkedHashMap<>();
    private final Set<String> repliedApplications = new HashSet<>();
    private final List<Map<String, Object>> enterprises = new ArrayList<>();
    private final Map<String, Map<String, Object>> companies = new LinkedHashMap<>();
    private final List<Map<String, Object>> companyCars = new ArrayList<>();
    private final List<Map<String, Object>> applicants = new ArrayList<>();
    private final List<Map<String, Object>> creditCars = new ArrayList<>();
    private final Map<String, Map<String, Object>> bankAuths = new HashMap<>();
    private final Map<String, Map<String, Object>> images = new HashMap<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    private final Set<String> lockedDevices = new HashSet<>();
    private final Map<String, String> paramConfig = new HashMap<>();
    private final Map<String, String> gdTokens = new HashMap<>();
    private final Set<String> gdOpened = new HashSet<>();
    private final Map<String, Map<String, Object>> gdSessions = new HashMap<>();
    private final Map<String, Map<String, Object>> gdBills = new HashMap<>();
    private final Map<String, String> gxLevelRequests = new HashMap<>();
    private final Set<String> gxChanged = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("etc.server.port", DEFAULT_PORT);
        start(port);
    }

    public static EtcServer start(int port) throws IOException {
        EtcServer server = new EtcServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::exchange);
        server.http.start();
        log("ETC back-end stand-in listening on http://127.0.0.1:" + server.getPort());
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The last SMS code sent to a mobile (what the phone would receive), for tests. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** POSTs the form (name, value, name, value...) to this server as a client would; returns the reply text, for tests. */
    public String post(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=')
                    .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + getPort() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    EtcServer() {
        // The platform's enterprise accounts (another system's users): one sample account to search for.
        enterprises.add(row("id", 9001L, "fullName", "示例物流有限公司", "email", "fleet@example.com",
                "mobile", "13800000000", "legalPerson", "张三"));
        sms();
        openCard();
        enterprise();
        charge();
        guangdong();
        guangxi();
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            serveImage(ex, path.substring(8));
            return;
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        Handler handler = routes.get(path);
        Map<String, Object> reply = new LinkedHashMap<>();
        int httpStatus = 200;
        if (handler == null) {
            httpStatus = 404;
            reply.put("status", 2);
            reply.put("data", row("errorCode", "404", "errorMsg", "no such path " + path));
        } else {
            try {
                Object data;
                synchronized (this) {
                    data = handler.handle(params);
                }
                reply.put("status", 0);
                reply.put("data", data);
            } catch (BizException e) {
                reply.put("status", 2);
                reply.put("data", row("errorCode", e.code, "errorMsg", e.getMessage()));
            } catch (RuntimeException e) {
                reply.put("status", 2);
                reply.put("data", row("errorCode", "20010001", "errorMsg", "参数错误 " + e.getMessage()));
            }
        }
        log(path + " " + params + " -> " + gson.toJson(reply));
        send(ex, httpStatus, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim();
            if (!value.isEmpty() && !"null".equals(value)) {
                into.put(key, value);
            }
        }
    }

    private void serveImage(HttpExchange ex, String storeId) throws IOException {
        Map<String, Object> image;
        synchronized (this) {
            image = images.get(storeId);
        }
        File file = image == null ? null : new File(String.valueOf(image.get("path")));
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String text) {
        System.out.println("[etc-server] " + text);
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The request's own fields, without the host's tracking params. */
    private static Map<String, Object> fields(Map<String, String> p) {
        Map<String, Object> m = new LinkedHashMap<>(p);
        m.keySet().removeAll(Arrays.asList("trackId", "_ppn_", "_pvn_", "_pvc_"));
        return m;
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) {
            throw new BizException("20010001", "缺少参数 " + key);
        }
        return v;
    }

    private static String first(Map<String, ?> p, String... keys) {
        for (String k : keys) {
            if (p.get(k) != null) {
                return String.valueOf(p.get(k));
            }
        }
        return null;
    }

    private static boolean eq(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private long nextId() {
        return ++seq;
    }

    private String nextNo() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nextId();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return ByteUtils.toHex(b);
    }

    private static Map<String, Object> byId(List<Map<String, Object>> list, String id) {
        for (Map<String, Object> m : list) {
            if (eq(m.get("id"), id)) {
                return m;
            }
        }
        throw new BizException("20010003", "记录不存在 " + id);
    }

    /** Newest first; a page starts after preId (ids below it) and holds at most count rows. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> list, Predicate<Map<String, Object>> filter,
                                                  String preId, String count) {
        long pre = preId == null ? 0 : Long.parseLong(preId);
        int max = count == null ? 20 : Integer.parseInt(count);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0 && out.size() < max; i--) {
            Map<String, Object> m = list.get(i);
            if (filter.test(m) && (pre <= 0 || ((Number) m.get("id")).longValue() < pre)) {
                out.add(m);
            }
        }
        return out;
    }

    /** GB 11643 check of an 18-character resident ID number. */
    /** An 18-character resident ID number with a right check character. */
    static boolean validIdNumber(String id) {
        return id != null && id.length() == 18 && MobileValidator.isValidIdCard(id);
    }

    static boolean validMobile(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    static boolean validPlate(String plate) {
        return plate != null && (plate.length() == 7 || plate.length() == 8);
    }

    /** Luhn check of a bank card number. */
    static boolean validBankCard(String no) {
        if (no == null || !no.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < no.length(); i++) {
            int d = no.charAt(no.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private Map<String, Object> storeImage(String fileParam) {
        String storeId = String.valueOf(nextId());
        String path = fileParam.startsWith("file://") ? fileParam.substring(7) : fileParam;
        Map<String, Object> image = row("id", Long.parseLong(storeId), "addTime", System.currentTimeMillis(),
                "storeId", storeId, "imageUrl", "http://127.0.0.1:" + getPort() + "/images/" + storeId, "path", path);
        images.put(storeId, image);
        return image;
    }

    private String imageUrl(Map<String, String> p, String key) {
        return p.get(key) == null ? null : (String) storeImage(p.get(key)).get("imageUrl");
    }

    // ---------------------------------------------------------------- SMS codes

    private void issueCode(String mobile) {
        if (!validMobile(mobile)) {
            throw new BizException("20010006", "手机号码格式错误");
        }
        String code = String.format("%04d", random.nextInt(10000));  // the code box (VerificationCodeView) takes 4 digits
        smsCodes.put(mobile, code);
        log("SMS to " + mobile + ": verification code " + code);
    }

    private void checkCode(String mobile, String code) {
        if (code == null || !code.equals(smsCodes.get(mobile))) {
            throw new BizException("20010002", "验证码错误");
        }
    }

    private void sms() {
        Handler send = p -> {
            issueCode(need(p, "mobile"));
            return "验证码已发送";
        };
        routes.put("/verifycode/get.do", send);
        routes.put("/web/verify4code/get.do", send);
        routes.put("/mobile/send-voide-sms", send);
        routes.put("/mobile/check-sms-code", p -> p.get("code") != null && p.get("code").equals(smsCodes.get(need(p, "phone"))));
    }

    // ---------------------------------------------------------------- personal open card

    private String reviewApplication(Map<String, Object> a) {
        List<String> faults = new ArrayList<>();
        if (a.get("carMaster") == null) {
            faults.add("车主姓名为空");
        }
        if ("1".equals(a.get("credentialType")) && !validIdNumber((String) a.get("credentialNo"))) {
            faults.add("身份证号码有误");
        }
        if (!validPlate((String) a.get("vanNumber"))) {
            faults.add("车牌号码有误");
        }
        if (!validMobile((String) a.get("phone"))) {
            faults.add("手机号码有误");
        }
        if (isPlateOpened(a.get("vanNumber"), a.get("vanPlateColor"))) {
            faults.add("该车牌已开通ETC");
        }
        return String.join("；", faults);
    }

    private boolean isPlateOpened(Object plate, Object color) {
        for (Map<String, Object> r : openRecords.values()) {
            if (eq(r.get("motorCard"), plate) && eq(r.get("color"), color)) {
                return true;
            }
        }
        return false;
    }

    private void setState(Map<String, Object> a, int status, String reason) {
        a.put("status", status);
        a.put("statusStr", APPLICATION_TEXT[status]);
        a.put("reason", reason);
    }

    /** Saves the material over the plate's pending application, or as a new one ("id" is the OCR record's). */
    private Map<String, Object> saveApplication(Map<String, String> p) {
        Map<String, Object> material = fields(p);
        material.remove("id");
        material.putIfAbsent("cardNetNo", p.get("cardName"));  // the pages send the net number as cardName
        for (Map<String, Object> a : applications) {
            int s = (int) a.get("status");
            if (s != OPENED && s != CANCELLED && eq(a.get("vanNumber"), p.get("vanNumber"))
                    && eq(a.get("vanPlateColor"), p.get("vanPlateColor"))) {
                a.putAll(material);
                return a;
            }
        }
        material.put("id", nextId());
        material.put("status", REVIEWING);
        applications.add(material);
        return material;
    }

    private void openCard() {
        routes.put("/mobile/query-user-open-card-type", p -> NETS);
        routes.put("/mobile/check-id-card", p -> p.get("n") != null && validIdNumber(p.get("icn")));
        routes.put("/mobile/get-user-info", p -> {
            String phone = need(p, "phone");
            users.computeIfAbsent(phone, k -> String.valueOf(nextId()));
            return Collections.singletonList(row("userId", users.get(phone)));
        });
        routes.put("/mobile/carplate-list-on-this-user", p -> {
            String plate = need(p, "carPlate");
            Set<String> colors = new HashSet<>();
            for (Map<String, Object> r : openRecords.values()) {
                if (eq(r.get("motorCard"), plate) && !eq(r.get("color"), p.get("color"))) {
                    colors.add(String.valueOf(r.get("color")));
                }
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (String c : colors) {
                out.add(row("vanNumber", plate, "vanPlateColor", Integer.parseInt(c)));
            }
            return out;
        });
        routes.put("/mobile/open-card-check-with-out-cardno", p -> {
            if (!validPlate(need(p, "carPlate")) || !validMobile(need(p, "phone"))) {
                throw new BizException("20010006", "车牌或手机号码格式错误");
            }
            if (isPlateOpened(p.get("carPlate"), p.get("color"))) {
                throw new BizException("20010005", "该车牌已开通ETC");
            }
            return null;
        });
        routes.put("/mobile/query-user-photo", p -> {
            String mobile = need(p, "mobile");
            checkCode(mobile, p.get("code"));
            Map<String, Object> urls = row("identity_CARD", null, "driving_LICENSE", null, "transportation_CERTIFICATE", null);
            for (Map<String, Object> a : applications) {
                if (eq(a.get("phone"), mobile)) {
                    urls = row("identity_CARD", a.get("icFrontUrl"), "driving_LICENSE", a.get("driverLicenseUrl"),
                            "transportation_CERTIFICATE", a.get("vehicleFrontUrl"));
                }
            }
            return row("attachMentUrl", urls);
        });
        routes.put("/mobile/open-card-cid-limit", p -> {
            String cid = need(p, "cid");
            int cards = 0;
            for (Map<String, Object> r : openRecords.values()) {
                cards += eq(r.get("credentialNo"), cid) ? 1 : 0;
            }
            return String.valueOf(cards >= CID_CARD_LIMIT);
        });
        routes.put("/mobile/compare-open-card-info", p -> {
            Map<String, Object> material = fields(p);
            String faults = reviewApplication(material);
            if (!faults.isEmpty()) {
                return row("result", "false", "reason", faults, "systemFailReason", faults, "needReplyMsg", "0",
                        "openCardInfoId", null);
            }
            Map<String, Object> a = saveApplication(p);
            setState(a, PASSED, null);
            return row("result", "true", "reason", null, "systemFailReason", null, "needReplyMsg", "0",
                    "openCardInfoId", String.valueOf(a.get("id")));
        });
        // Manual review: the stand-in's reviewer decides at once by the same rules.
        routes.put("/mobile/submit-material", p -> {
            Map<String, Object> a = saveApplication(p);
            String faults = reviewApplication(a);
            setState(a, faults.isEmpty() ? PASSED : REFUSED, faults.isEmpty() ? null : faults);
            return null;
        });
        routes.put("/mobile/list-by-operator", p -> page(applications,
                a -> (int) a.get("status") != CANCELLED, p.get("preId"), p.get("pageCount")));
        routes.put("/mobile/cancel-material", p -> {
            Map<String, Object> a = byId(applications, need(p, "id"));
            if ((int) a.get("status") == OPENED) {
                throw new BizException("20010004", "该申请已开卡，不能取消");
            }
            setState(a, CANCELLED, null);
            return null;
        });
        routes.put("/mobile/send-reply-sms", p -> {
            Map<String, Object> a = byId(applications, need(p, "id"));
            log("SMS to the owner of " + p.get("vanNum") + ": reply to confirm phone " + p.get("phone"));
            repliedApplications.add(String.valueOf(a.get("id")));  // the stand-in's owner replies at once
            return true;
        });
        routes.put("/mobile/is-reply-sms", p -> repliedApplications.contains(need(p, "id")));
        Handler checkOpen = p -> {
            String cardNo = need(p, "cardNo");
            if (openRecords.containsKey(cardNo)) {
                throw new BizException("20010005", "该卡已开通");
            }
            // The new process checked the code already (needValidMsg=false); batch opens check the company's.
            if (!"false".equals(p.get("needValidMsg")) && !"true".equals(p.get("isBatch"))) {
                checkCode(p.get("phone"), p.get("verifyCode"));
            }
            return null;
        };
        routes.put("/mobile/check-open", checkOpen);
        routes.put("/mobile/check-open-sxetc", checkOpen);
        Handler applyOpen = p -> {
            String cardNo = need(p, "cardNo");
            if (openRecords.containsKey(cardNo)) {
                throw new BizException("20010005", "该卡已开通");
            }
            String plate = first(p, "motorCard", "vanNumber");
            Map<String, Object> r = row("cardNo", cardNo, "motorCard", plate, "color", p.get("color"),
                    "orderNo", nextNo(), "owen", first(p, "accountName", "userName"),
                    "creater", first(p, "userName", "userId"), "creatCompany", first(p, "companyName", "openApp"),
                    "time", System.currentTimeMillis(), "credentialNo", p.get("credentialNo"));
            openRecords.put(cardNo, r);
            for (Map<String, Object> a : applications) {
                if (eq(a.get("id"), p.get("openCardInfoId"))
                        || ((int) a.get("status") == PASSED && eq(a.get("vanNumber"), plate))) {
                    setState(a, OPENED, null);
                    a.put("cardNo", cardNo);
                }
            }
            return null;
        };
        routes.put("/mobile/apply-person-open-card", applyOpen);
        routes.put("/mobile/apply-enterprise-open-card", applyOpen);
        routes.put("/mobile/query-open-record", p -> {
            Map<String, Object> r = openRecords.get(need(p, "cardNo"));
            if (r == null) {
                throw new BizException("20010003", "没有该卡的开卡记录");
            }
            return r;
        });
        routes.put("/mobile/open-card-upload-url", p -> {
            Map<String, Object> r = openRecords.get(need(p, "cardNo"));
            if (r == null) {
                throw new BizException("20010003", "没有该卡的开卡记录");
            }
            r.put("annex" + need(p, "annexType"), need(p, "url"));
            return "true";
        });
        routes.put("/mobile/check-suyz-card", p -> {
            Map<String, Object> r = openRecords.get(need(p, "cardNo"));
            return r == null ? 0 : eq(r.get("motorCard"), p.get("vanNumber")) ? 1 : 2;
        });
        // OCR: nothing is recognised, the picture is kept and its URL answered under the slot's name.
        routes.put("/mobile/image-distinguish", p -> {
            Map<String, Object> info = p.get("id") != null && images.containsKey("ocr" + p.get("id"))
                    ? images.get("ocr" + p.get("id")) : row("id", nextId(), "addTime", System.currentTimeMillis());
            images.put("ocr" + info.get("id"), info);
            String[] slots = {null, "icFrontUrl", "icBackUrl", "vehicleFrontUrl", "driverLicenseFrontUrl", "ownerLisUrl", "headPhotoUrl"};
            int type = Integer.parseInt(need(p, "imageType"));
            info.put(type < slots.length && slots[type] != null ? slots[type] : "imageUrl", imageUrl(p, "image"));
            return info;
        });
        routes.put("/mobile/image-distinguish-single", p -> {
            Map<String, Object> image = storeImage(need(p, "image"));
            return row("id", image.get("id"), "addTime", image.get("addTime"), "storeId", image.get("storeId"),
                    "vehicleFrontUrl", image.get("imageUrl"));
        });
        routes.put("/mobile/image/upload", p -> {
            Map<String, Object> image = new LinkedHashMap<>(storeImage(need(p, "file")));
            image.remove("path");
            return image;
        });
    }

    // ---------------------------------------------------------------- enterprise debit and bill

    private void reviewCompany(Map<String, Object> c) {
        List<String> faults = new ArrayList<>();
        if (!validIdNumber((String) c.get("companyMasterCid"))) {
            faults.add("法人身份证号码有误");
        }
        if (c.get("companyLicense") == null || c.get("licensePhoto") == null) {
            faults.add("营业执照缺失");
        }
        if (c.get("cidPhoto") == null) {
            faults.add("法人身份证照片缺失");
        }
        c.put("status", faults.isEmpty() ? PASSED : REFUSED);
        c.put("refuseReasons", faults);
    }

    private void reviewCar(Map<String, Object> car) {
        List<String> faults = new ArrayList<>();
        if (!validPlate((String) car.get("vanNumber"))) {
            faults.add("车牌号码有误");
        }
        if (car.get("drivingLicensePhoto") == null) {
            faults.add("行驶证照片缺失");
        }
        car.put("status", faults.isEmpty() ? PASSED : REFUSED);
        car.put("refuseReasons", faults);
    }

    private void enterprise() {
        routes.put("/mobile/query-company-info", p -> {
            String text = need(p, "email");
            for (Map<String, Object> e : enterprises) {
                if (text.equalsIgnoreCase((String) e.get("email")) || text.equals(e.get("fullName"))) {
                    return row("admin", row("id", e.get("id")), "company", row("mobile", e.get("mobile"),
                            "legalPerson", e.get("legalPerson"), "adminId", e.get("id"), "email", e.get("email"),
                            "fullName", e.get("fullName")));
                }
            }
            throw new BizException("20010003", "未找到该企业");
        });
        routes.put("/mobile/get-company-info", p -> {
            Map<String, Object> c = companies.get(need(p, "companyUid"));
            for (Map<String, Object> e : enterprises) {
                if (c != null && eq(e.get("id"), p.get("companyUid"))) {
                    c.put("companyPhone", e.get("mobile"));  // the company's account mobile
                }
            }
            return c != null ? c : row("companyUid", p.get("companyUid"), "status", -1);
        });
        routes.put("/mobile/save-company-info", p -> {
            String uid = need(p, "companyUid");
            need(p, "companyName");
            if (companies.containsKey(uid)) {
                throw new BizException("20010004", "企业资料已存在");
            }
            Map<String, Object> c = fields(p);
            c.put("id", nextId());
            c.put("status", REVIEWING);
            companies.put(uid, c);
            return String.valueOf(c.get("id"));
        });
        routes.put("/mobile/modify-company-info", p -> {
            Map<String, Object> c = byId(new ArrayList<>(companies.values()), need(p, "id"));
            c.putAll(fields(p));
            c.put("id", Long.parseLong(p.get("id")));
            c.put("status", REVIEWING);
            return p.get("id");
        });
        routes.put("/mobile/upload-company-pic", p -> {
            Map<String, Object> c = byId(new ArrayList<>(companies.values()), need(p, "id"));
            if (p.get("cid") != null) {
                c.put("cidPhoto", imageUrl(p, "cid"));
            }
            String license = p.get("license") != null ? imageUrl(p, "license") : p.get("licenseUrl");
            if (license != null) {
                c.put("licensePhoto", license);
            }
            reviewCompany(c);
            return p.get("id");
        });
        routes.put("/mobile/query-company-car", p -> {
            String uid = need(p, "companyUid");
            String status = p.get("status");
            return row("list", page(companyCars, car -> eq(car.get("companyUid"), uid)
                            && (status == null || "-1".equals(status) || eq(car.get("status"), status)),
                    p.get("preId"), p.get("pageSize")));
        });
        routes.put("/mobile/save-company-car", p -> {
            String uid = need(p, "companyUid");
            String plate = need(p, "vanNumber");
            for (Map<String, Object> car : companyCars) {
                if (eq(car.get("companyUid"), uid) && eq(car.get("vanNumber"), plate)
                        && eq(car.get("vanPlateColor"), p.get("vanPlateColor"))) {
                    throw new BizException("20010004", "该车辆已添加");
                }
            }
            Map<String, Object> car = fields(p);
            car.put("id", nextId());
            reviewCar(car);
            companyCars.add(car);
            return String.valueOf(car.get("id"));
        });
        routes.put("/mobile/modify-company-car", p -> {
            Map<String, Object> car = byId(companyCars, need(p, "id"));
            car.putAll(fields(p));
            car.put("id", Long.parseLong(p.get("id")));
            reviewCar(car);
            return p.get("id");
        });
        routes.put("/mobile/open-card-success", p -> {
            Map<String, Object> car = byId(companyCars, need(p, "id"));
            car.put("cardNo", need(p, "cardNo"));
            car.put("status", OPENED);
            return p.get("id");
        });
        routes.put("/mobile/upload-opencard-pic", p -> {
            Map<String, Object> info = row("id", nextId(), "addTime", System.currentTimeMillis());
            return row("drivingPhoto", imageUrl(p, "drivingPhoto"), "proofDataPhoto", imageUrl(p, "proofDataPhoto"),
                    "vehicleRespVo", null, "openCardImageInfo", info);
        });
        routes.put("/mobile/check-carplate-number", p -> {
            String plate = need(p, "carPlate");
            boolean taken = isPlateOpened(plate, p.get("color"));
            for (Map<String, Object> car : companyCars) {
                taken |= eq(car.get("vanNumber"), plate) && eq(car.get("vanPlateColor"), p.get("color"));
            }
            if (taken) {
                throw new BizException("20010005", "该车牌已申请或已开通ETC");
            }
            return null;
        });
        routes.put("/mobile/add-credit-applicant", p -> {
            String company = need(p, "companyId");
            if (!validIdNumber(p.get("applyIdCard"))) {
                throw new BizException("20010006", "身份证号码有误");
            }
            for (Map<String, Object> a : applicants) {
                if (eq(a.get("companyId"), company) && eq(a.get("applyIdCard"), p.get("applyIdCard"))) {
                    throw new BizException("20010004", "该申请人已添加");
                }
            }
            Map<String, Object> a = fields(p);
            a.put("id", nextId());
            a.put("needAddMaterial", 0);
            applicants.add(a);
            return row("creditApplicantId", String.valueOf(a.get("id")));
        });
        routes.put("/mobile/list-credit-applicant", p -> {
            List<Map<String, Object>> out = page(applicants, a -> eq(a.get("companyId"), need(p, "companyId")), null, "1000");
            for (Map<String, Object> a : out) {
                a.put("carNum", page(creditCars, c -> eq(c.get("creditApplicantId"), a.get("id")), null, "1000").size());
            }
            return out;
        });
        routes.put("/mobile/add-credit-car-info", p -> {
            byId(applicants, need(p, "creditApplicantId"));
            need(p, "vanNumber");
            Map<String, Object> car = fields(p);
            car.put("id", nextId());
            car.put("status", "0");
            creditCars.add(car);
            return null;
        });
        routes.put("/mobile/modify-credit-car-info", p -> {
            Map<String, Object> car = byId(creditCars, need(p, "id"));
            car.putAll(fields(p));
            car.put("id", Long.parseLong(p.get("id")));
            car.put("status", "0");
            return null;
        });
        routes.put("/mobile/list-credit-car", p -> page(creditCars,
                c -> eq(c.get("creditApplicantId"), need(p, "creditApplicantId")), p.get("preId"), p.get("pageCount")));
        routes.put("/mobile/bank-card-sms-auth-apply", p -> {
            byId(applicants, need(p, "creditApplicantId"));
            if (!validBankCard(need(p, "bankCardNo"))) {
                throw new BizException("20010006", "银行卡号有误");
            }
            issueCode(need(p, "mobile"));
            String tradeNo = nextNo();
            bankAuths.put(tradeNo, fields(p));
            return row("tradeNo", tradeNo);
        });
        routes.put("/mobile/bank-card-sms-auth-confirm", p -> {
            Map<String, Object> auth = bankAuths.get(need(p, "tradeNo"));
            if (auth == null) {
                throw new BizException("20010003", "交易不存在");
            }
            checkCode((String) auth.get("mobile"), p.get("smsCode"));
            Map<String, Object> a = byId(applicants, (String) auth.get("creditApplicantId"));
            a.put("bankName", auth.get("bankName"));
            a.put("bankCardNo", auth.get("bankCardNo"));
            return row("tradeNo", p.get("tradeNo"));
        });
    }

    // ---------------------------------------------------------------- devices and recharge orders

    private Map<String, Object> order(String orderNo) {
        for (Map<String, Object> o : orders) {
            if (eq(o.get("orderNo"), orderNo)) {
                return o;
            }
        }
        throw new BizException("20010003", "订单不存在 " + orderNo);
    }

    private Map<String, Object> openOrder(String cardNo) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Map<String, Object> o = orders.get(i);
            int s = (int) o.get("status");
            if (eq(o.get("cardNo"), cardNo) && (s == NEW_ORDER || s == PAYED || s == WRITE_CARD || s == CHARGE_FAILURE)) {
                return o;
            }
        }
        return null;
    }

    private void checkDevice(String deviceNo) {
        if (deviceNo != null && lockedDevices.contains(deviceNo)) {
            throw new BizException("20010032", "ETC设备已经锁定");
        }
    }

    private String terminalNumber() {
        return String.format("%012d", nextId());
    }

    private void charge() {
        routes.put("/mobile/get-unionpay-rate", p -> FEE_RATE);
        routes.put("/mobile/get-terminal-number", p -> {
            Map<String, Object> d = devices.computeIfAbsent(need(p, "fingerPrint"), k -> row("tNo", terminalNumber(),
                    "nNo", String.format("%08d", nextId()), "serialNo", String.valueOf(nextId()), "version", 1));
            checkDevice((String) d.get("tNo"));
            return d;
        });
        routes.put("/mobile/lock-device", p -> {
            lockedDevices.add(need(p, "deviceNo"));
            return null;
        });
        routes.put("/mobile/query-param-config", p -> {
            String key = need(p, "key");
            if ("ln.deposit.device.no".equals(key)) {
                paramConfig.computeIfAbsent(key, k -> terminalNumber());
            }
            if (!paramConfig.containsKey(key)) {
                throw new BizException("20010003", "没有该配置 " + key);
            }
            return paramConfig.get(key);
        });
        routes.put("/mobile/check-same-order", p -> {
            Map<String, Object> o = openOrder(need(p, "cardNo"));
            if (o == null || new BigDecimal(need(p, "amount")).compareTo(new BigDecimal((String) o.get("amount"))) != 0) {
                return row("orderNo", null, "status", 0);
            }
            int s = (int) o.get("status");
            return row("orderNo", o.get("orderNo"), "rated", o.get("rated"), "payIdentifyCode", o.get("payIdentifyCode"),
                    "sourceId", o.get("sourceId"), "status", s == NEW_ORDER ? 1 : s == PAYED ? 2 : 3);
        });
        routes.put("/mobile/pay-first-check-deposit", p -> {
            String cardNo = need(p, "cardNo");
            checkDevice(p.get("deviceNo"));
            BigDecimal price;
            try {
                price = new BigDecimal(need(p, "price"));
            } catch (NumberFormatException e) {
                price = BigDecimal.ZERO;
            }
            if (price.signum() <= 0) {
                throw new BizException("20010006", "充值金额有误");
            }
            if (openOrder(cardNo) != null) {
                throw new BizException("20010016", "该订单已经生成，请查看充值记录");
            }
            String no = nextNo();
            Map<String, Object> o = fields(p);
            String fee = price.multiply(new BigDecimal(FEE_RATE)).setScale(2, RoundingMode.HALF_UP).toPlainString(); // yuan
            o.putAll(row("id", nextId(), "orderNo", no, "tradeNo", no, "amount", price.toPlainString(), "rated", fee,
                    "sourceId", "ETC", "createTime", System.currentTimeMillis(), "status", NEW_ORDER));
            o.put("time", o.get("createTime"));
            orders.add(o);
            return row("orderNo", no, "tradeNo", no, "amount", o.get("amount"), "rated", fee,
                    "sourceId", o.get("sourceId"), "seller", null, "createTime", o.get("createTime"));
        });
        routes.put("/mobile/submit-ficode", p -> {
            order(need(p, "orderNo")).put("payIdentifyCode", need(p, "payIdentifyCode"));
            return null;
        });
        routes.put("/mobile/apply-write-pay-first", p -> {
            Map<String, Object> o = order(need(p, "orderNo"));
            checkDevice(p.get("deviceNo"));
            if (p.get("cardNo") != null && !eq(o.get("cardNo"), p.get("cardNo"))) {
                throw new BizException("20010004", "订单与卡号不符");
            }
            int s = (int) o.get("status");
            if (s == CHARGED || s == CANCEL) {
                throw new BizException("20010004", "订单已完成，不能再写卡");
            }
            o.putAll(fields(p));
            o.put("status", WRITE_CARD);
            return null;
        });
        routes.put("/mobile/deposit-success", p -> {
            Map<String, Object> o = order(need(p, "orderNo"));
            int s = (int) o.get("status");
            if (s != WRITE_CARD && s != PAYED && s != CHARGE_FAILURE) {
                throw new BizException("20010004", "订单状态不能圈存");
            }
            o.putAll(fields(p));
            o.put("status", "1".equals(p.get("result")) ? CHARGED : CHARGE_FAILURE);
            if (p.get("depositTime") != null) {
                o.put("time", Long.parseLong(p.get("depositTime")));
            }
            return null;
        });
        routes.put("/mobile/query-deposits", p -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> o : page(orders, o -> eq(o.get("cardNo"), need(p, "cardNo")), p.get("preId"), p.get("pageCount"))) {
                out.add(row("id", o.get("id"), "orderNo", o.get("orderNo"), "amount", o.get("amount"), "time", o.get("time"),
                        "status", o.get("status"), "payIdentifyCode", o.get("payIdentifyCode"), "deviceNo", o.get("deviceNo"),
                        "rated", o.get("rated"), "sourceId", o.get("sourceId")));
            }
            return out;
        });
        // Card-key cryptograms for the Jiangsu/Shandong/Liaoning/Gansu loads: no keys here, answered blank.
        Handler cipher = p -> "";
        routes.put("/mobile/deposit-cipher-suetc", cipher);
        routes.put("/mobile/open-card-cipher-suetc", cipher);
        routes.put("/mobile/deposit-cipher-gsetc", cipher);
    }

    // ---------------------------------------------------------------- Guangdong (4401)

    private Map<String, Object> gdSession(Map<String, String> p, boolean authenticated) {
        Map<String, Object> s = gdSessions.get(need(p, "sessionId"));
        if (s == null || (authenticated && !Boolean.TRUE.equals(s.get("auth")))) {
            throw new BizException("20010007", "会话无效");
        }
        return s;
    }

    private Map<String, Object> gdBill(Map<String, String> p) {
        Map<String, Object> b = gdBills.get(need(p, "billno"));
        if (b == null) {
            throw new BizException("20010003", "圈存单不存在");
        }
        return b;
    }

    private void guangdong() {
        routes.put("/mobile/gdetc-open-get-token", p -> {
            String cardNo = need(p, "cardNo");
            String token = hex(8);
            gdTokens.put(token, cardNo);
            return row("status", "true", "respCode", "0000", "tokenCode", token, "listNo", nextNo(),
                    "serverRandom", hex(8), "signData", "", "macKey", "", "macKeyMac", "", "workKey", "", "workKeyMac", "",
                    "systemTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "validityTime", "600",
                    "check0314", gdOpened.contains(cardNo));
        });
        routes.put("/mobile/gdetc-open-cipher", p -> {
            String cardNo = gdTokens.get(need(p, "tokenCode"));
            if (cardNo == null || !cardNo.equals(p.get("cardNo"))) {
                return row("respCode", "9001", "respMsg", "令牌无效", "msgType", p.get("msgType"));
            }
            gdOpened.add(cardNo);  // no card APDUs to send: the issue ends here
            Map<?, ?> domain = gson.fromJson(need(p, "unEncryptDomain"), Map.class);
            return row("status", "true", "respCode", "0000", "respMsg", "成功", "msgType", p.get("msgType"),
                    "tokenCode", p.get("tokenCode"), "unEncryptDomain",
                    row("listNo", domain.get("listNo"), "instructions", "", "mac", "", "nextOrder", ""));
        });
        routes.put("/mobile/gdetc-query-opened", p -> row("status", String.valueOf(gdOpened.contains(need(p, "cardNo")))));
        routes.put("/mobile/gdetc-step1", p -> {
            need(p, "random1");
            String id = hex(8);
            gdSessions.put(id, row("auth", false));
            // no issuer key: the certificate is unsigned random bytes, which the OBU cannot verify
            return row("sessionId", id, "serverCertificate", "01" + hex(64), "random2", hex(8), "code", "00");
        });
        routes.put("/mobile/gdetc-step2", p -> {
            gdSession(p, false);
            return row("serverHMAC", "", "code", "00");
        });
        routes.put("/mobile/gdetc-step3", p -> {
            gdSession(p, false).put("auth", true);
            return row("code", "00");
        });
        routes.put("/mobile/gdetc-get-limit", p -> {
            Map<String, Object> o = openOrder(need(p, "cardNo"));
            for (Map<String, Object> b : gdBills.values()) {
                if (eq(b.get("cardNo"), p.get("cardNo")) && !Boolean.TRUE.equals(b.get("done"))) {
                    return row("code", "51", "billno", b.get("billno"), "amount", b.get("money"));
                }
            }
            long balance = Long.parseLong(need(p, "balance"));
            return row("code", o == null ? "41" : "00", "billno", null, "amount", 0,
                    "rechargeUpperLimit", Math.max(0, 500000 - balance), "rechargeDownLimit", 1);
        });
        routes.put("/mobile/gdetc-get-bill", p -> {
            Map<String, Object> o = openOrder(need(p, "cardNo"));
            if (o == null || !eq(o.get("orderNo"), p.get("orderNo"))) {
                return row("code", "41", "billno", null);
            }
            String billno = nextNo();
            gdBills.put(billno, row("billno", billno, "cardNo", p.get("cardNo"), "money", need(p, "money"),
                    "orderNo", p.get("orderNo"), "done", false));
            return row("code", "00", "billno", billno);
        });
        Handler instruction = p -> {
            gdSession(p, true);
            if (p.get("billno") != null) {
                gdBill(p);
            }
            return row("instructions", "", "code", "00");
        };
        routes.put("/mobile/gdetc-get15", instruction);
        routes.put("/mobile/gdetc-init", instruction);
        routes.put("/mobile/gdetc-cipher", instruction);
        routes.put("/mobile/gdetc-check-ins", instruction);
        Handler finish = p -> {
            gdSession(p, true);
            gdBill(p).put("done", true);
            return row("code", "00", "instructions", "");
        };
        routes.put("/mobile/gdetc-confirm", finish);
        routes.put("/mobile/gdetc-upload", finish);
    }

    // ---------------------------------------------------------------- Guangxi (4501) level change

    private void guangxi() {
        routes.put("/mobile/gx-change-level", p -> gxLevelRequests.computeIfAbsent(need(p, "cardNo"), k -> nextNo()));
        routes.put("/mobile/gx-can-change-level", p -> {
            String reqId = gxLevelRequests.get(need(p, "cardNo"));
            return row("status", reqId == null ? "0" : "2", "reqId", reqId);
        });
        Handler write = p -> {
            if (!eq(gxLevelRequests.get(need(p, "cardNo")), p.get("reqId"))) {
                throw new BizException("20010003", "升级申请不存在");
            }
            return null;
        };
        // Card-key cryptograms (MAC2, file data, APDU) are answered blank.
        routes.put("/mobile/gx-change-level-write-001b", p -> {
            write.handle(p);
            return row("mac2", "", "fileData", "");
        });
        routes.put("/mobile/gx-change-level-write-0015", p -> {
            write.handle(p);
            return "";
        });
        routes.put("/mobile/gx-change-level-confirm", p -> {
            write.handle(p);
            gxChanged.add(p.get("cardNo"));
            return null;
        });
        routes.put("/mobile/query-first-order-info", p -> {
            String cardNo = need(p, "cardNo");
            Map<String, Object> firstOrder = null;
            for (Map<String, Object> o : orders) {
                if (firstOrder == null && eq(o.get("cardNo"), cardNo) && (int) o.get("status") == CHARGED) {
                    firstOrder = row("orderNo", o.get("orderNo"),
                            "firstDepositAmount", new BigDecimal((String) o.get("amount")).toBigInteger().toString());
                }
            }
            return row("firstOrder", firstOrder, "haveFirst", String.valueOf(firstOrder != null),
                    "isHcbCard", String.valueOf(cardNo.startsWith("4501")),
                    "gxChangeSuccess", String.valueOf(gxChanged.contains(cardNo)));
        });
    }
}
