// Stand-in for the VFJ card server (Guizhou) that com.synevik.gpc.TdwGenPClient2 calls over TCP: one message per
// connection, a 4-byte length then a Packet (62-byte header: msgCode(2), keyType, keyIndex, termId(8), termCode(12),
// seq(8), datetime(14), transCode(8), MAC(8); then the body); the answer goes back the same way on that connection.
// It holds no keys: it reads plain bodies (key type 0), takes an RSA body (key type 4, sent only by TRANS_TERM_LOGON)
// as a logon, and answers "96" to an AES session body (key type 3) it cannot open. Answers are plain JSON (key type 0,
// MAC 00000000); a load (TRANS_LOAD_APP) gets the card's credit-for-load APDU with a zero MAC2 (no load key), a PIN
// unblock a blank APDU. Start: main([port]) (default 18081, vfj.port in assets/property.properties); tests: start/stop.
package com.solnorix.vfjserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VfjServer {

    public static final int DEFAULT_PORT = 18081;
    static final int HEADER = 62;
    static final String OK = "00000000";

    private final Gson gson = new Gson();
    private final AtomicInteger trace = new AtomicInteger(1);
    private ServerSocket socket;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    public static VfjServer start(int port) throws IOException {
        final VfjServer server = new VfjServer();
        server.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(server::acceptLoop, "vfj-server").start();
        System.out.println("VFJ card server stand-in listening on 127.0.0.1:" + server.socket.getLocalPort());
        return server;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                new Thread(() -> serve(s), "vfj-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(c.getInputStream());
            byte[] request;
            try {
                request = new byte[in.readInt()];
                in.readFully(request);
            } catch (EOFException closedWithoutMessage) {
                return;
            }
            if (request.length < HEADER) {
                return;
            }
            byte[] reply = answer(request);
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            out.writeInt(reply.length);
            out.write(reply);
            out.flush();
        } catch (IOException e) {
            System.out.println("VFJ stand-in: " + e);
        }
    }

    byte[] answer(byte[] request) {
        int keyType = request[2];
        Map<String, String> body = new HashMap<>();
        String transCode;
        if (keyType == 0) {
            body = gson.fromJson(new String(request, HEADER, request.length - HEADER, StandardCharsets.UTF_8),
                    new TypeToken<HashMap<String, String>>() {}.getType());
            transCode = body.get("TransCode");
        } else if (keyType == 4) {
            transCode = "TRANS_TERM_LOGON";
        } else {
            transCode = null;
        }
        Map<String, String> payload = new HashMap<>();
        String code = OK;
        if ("TRANS_LOAD_APP".equals(transCode)) {
            String serial = String.format("%08d", trace.getAndIncrement());
            payload.put("Apdu", "805200000B" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "00000000");
            payload.put("ChargeTrace", serial);
            payload.put("SystemTrace", serial);
        } else if ("TRANS_CARD_PIN_UNBLOCK".equals(transCode)) {
            payload.put("Apdu", "");
        } else if (!"TRANS_TERM_LOGON".equals(transCode) && !"TRANS_TERM_LOGOFF".equals(transCode)
                && !"TRANS_READ_CARD".equals(transCode) && !"TRANS_LOAD_CFM".equals(transCode)) {
            code = "96      ";
        }
        System.out.println("VFJ stand-in: " + transCode + " " + body + " -> " + code.trim() + " " + payload);
        byte[] json = gson.toJson(payload).getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[HEADER + json.length];
        System.arraycopy(request, 0, reply, 0, 2);
        // keyType and keyIndex 0: a plain body
        System.arraycopy(request, 4, reply, 4, 28);
        byte[] tail = (new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + code + "00000000")
                .getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(tail, 0, reply, 32, 30);
        System.arraycopy(json, 0, reply, HEADER, json.length);
        return reply;
    }
}
