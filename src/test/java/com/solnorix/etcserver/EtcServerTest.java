package com.solnorix.etcserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


public class EtcServerTest {

    private EtcServer server;

    @Before
    public void setUp() throws Exception {
        server = EtcServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** POSTs the form to the server and returns the whole reply {status, data}. */
    private JsonObject call(String path, String... kv) throws Exception {
        return new JsonParser().parse(server.post(path, kv)).getAsJsonObject();
    }

    private JsonElement data(String path, String... kv) throws Exception {
        JsonObject reply = call(path, kv);
        assertEquals(reply.toString(), 0, reply.get("status").getAsInt());
        return reply.get("data");
    }

    private void assertError(String code, JsonObject reply) {
        assertEquals(2, reply.get("status").getAsInt());
        assertEquals(code, reply.getAsJsonObject("data").get("errorCode").getAsString());
        assertTrue(reply.getAsJsonObject("data").get("errorMsg").getAsString().length() > 0);
    }

    @Test
    public void smsCodeIsIssuedAndChecked() throws Exception {
        assertError("20010006", call("/web/verify4code/get.do", "mobile", "12345"));
        data("/web/verify4code/get.do", "mobile", "13912345678", "type", "VERIFICATION_CODE");
        String code = server.smsCode("13912345678");
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals(false, data("/mobile/check-sms-code", "phone", "13912345678", "code", wrong).getAsBoolean());
        assertError("20010002", call("/mobile/query-user-photo", "mobile", "13912345678", "code", wrong));
        assertEquals(true, data("/mobile/check-sms-code", "phone", "13912345678", "code", code).getAsBoolean());
        assertTrue(data("/mobile/query-user-photo", "mobile", "13912345678", "code", code).getAsJsonObject().has("attachMentUrl"));
    }

    @Test
    public void rechargeOrderMovesFromCheckToDepositSuccess() throws Exception {
        String card = "44011234567890123456";
        String tNo = data("/mobile/get-terminal-number", "fingerPrint", "pos-1").getAsJsonObject().get("tNo").getAsString();
        assertTrue(data("/mobile/check-same-order", "cardNo", card, "amount", "100").getAsJsonObject().get("orderNo").isJsonNull());

        JsonObject trade = data("/mobile/pay-first-check-deposit", "cardNo", card, "price", "100", "blance", "5.00",
                "deviceNo", tNo).getAsJsonObject();
        String orderNo = trade.get("tradeNo").getAsString();
        assertError("20010016", call("/mobile/pay-first-check-deposit", "cardNo", card, "price", "50"));
        JsonObject same = data("/mobile/check-same-order", "cardNo", card, "amount", "100.00").getAsJsonObject();
        assertEquals(orderNo, same.get("orderNo").getAsString());
        assertEquals(1, same.get("status").getAsInt()); // UN_PAY

        data("/mobile/apply-write-pay-first", "orderNo", orderNo, "cardNo", card, "blance", "5.00", "deviceNo", tNo);
        assertEquals(3, data("/mobile/check-same-order", "cardNo", card, "amount", "100").getAsJsonObject().get("status").getAsInt());
        data("/mobile/deposit-success", "orderNo", orderNo, "result", "1", "deviceNo", tNo, "depositTime", "1700000000000");
        assertError("20010004", call("/mobile/apply-write-pay-first", "orderNo", orderNo, "cardNo", card));

        JsonArray records = data("/mobile/query-deposits", "cardNo", card, "pageCount", "10", "preId", "0").getAsJsonArray();
        assertEquals(1, records.size());
        assertEquals(orderNo, records.get(0).getAsJsonObject().get("orderNo").getAsString());
        assertEquals(0, records.get(0).getAsJsonObject().get("status").getAsInt()); // Charged
        assertEquals(0, data("/mobile/query-deposits", "cardNo", "other", "pageCount", "10").getAsJsonArray().size());

        data("/mobile/lock-device", "deviceNo", tNo);
        assertError("20010032", call("/mobile/pay-first-check-deposit", "cardNo", card, "price", "100", "deviceNo", tNo));
    }

    @Test
    public void openCardApplicationMovesThroughItsStates() throws Exception {
        String[] material = {"carMaster", "李四", "credentialType", "1", "credentialNo", "110105194912310021",
                "vanNumber", "粤A12345", "vanPlateColor", "1", "phone", "13912345678", "id", "0", "status", "0"};
        data("/mobile/submit-material", material);
        JsonObject row = data("/mobile/list-by-operator/", "pageCount", "20").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(2, row.get("status").getAsInt()); // refused: bad ID check digit
        String id = row.get("id").getAsString();

        material[5] = "11010519491231002X";
        JsonObject compare = data("/mobile/compare-open-card-info/", material).getAsJsonObject();
        assertEquals("true", compare.get("result").getAsString());
        assertEquals(id, compare.get("openCardInfoId").getAsString());

        data("/mobile/apply-person-open-card", "cardNo", "4401000011112222", "motorCard", "粤A12345", "color", "1",
                "accountName", "李四", "openCardInfoId", id);
        JsonArray list = data("/mobile/list-by-operator/", "pageCount", "20").getAsJsonArray();
        assertEquals(1, list.size());
        assertEquals(3, list.get(0).getAsJsonObject().get("status").getAsInt()); // opened
        assertError("20010004", call("/mobile/cancel-material/", "id", id));
        assertError("20010005", call("/mobile/open-card-check-with-out-cardno", "carPlate", "粤A12345", "color", "1",
                "phone", "13912345678"));
        assertEquals("李四", data("/mobile/query-open-record", "cardNo", "4401000011112222").getAsJsonObject()
                .get("owen").getAsString());
    }
}
