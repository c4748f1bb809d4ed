// Stand-in for the maker's crypto library (com.synevik.util.KeyUtils): reads a Base64 X.509 RSA public key.
package com.synevik.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class KeyUtils {

	public static PublicKey parsePublicKey(String base64) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
	}
}
