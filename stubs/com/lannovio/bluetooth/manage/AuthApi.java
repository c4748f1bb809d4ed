// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): device side of the OBU/server mutual authentication. Verifying the
// server certificate needs the issuer's key, which the project does not have, so step C1 (and thus C2) fails.
package com.lannovio.bluetooth.manage;

import com.solnorix.simcard.SimulatedCard;

import java.security.SecureRandom;

public class AuthApi {
    private static String random1;
    private static boolean serverVerified;

    /** Step C0: opens an authentication session on the linked OBU and draws random1. */
    public static boolean auth_C0() {
        serverVerified = false;
        if (!BleManager.isLinked()) {
            random1 = null;
            return false;
        }
        byte[] r = new byte[16];
        new SecureRandom().nextBytes(r);
        random1 = SimulatedCard.toHex(r);
        return true;
    }

    public static String getRandom1() {
        return random1;
    }

    /** Step C1: the server certificate cannot be verified without the issuer key. */
    public static boolean auth_C1(byte algorithmId, String serverCertificate, String random2) {
        BleTools.log("auth_C1: no issuer key to verify the server certificate");
        serverVerified = false;
        return false;
    }

    public static String getMasterKey() {
        return null;
    }

    public static String getSignRandom() {
        return null;
    }

    public static String getClientCertificate() {
        return null;
    }

    /** Step C2: only possible after C1 verified the server. */
    public static boolean auth_C2(String serverHmac) {
        return serverVerified;
    }

    public static String getClientHmac() {
        return null;
    }
}
