/*
 * Checks Packet parsing, and how TdwGenPClient2 behaves when its keys are blank. The first test
 * puts a key in the CipherManager singleton and encrypts a JSON body with it. It then builds a
 * frame by hand and reads every field back through Packet, and expects a frame one byte short to
 * be refused. The second test points the client at a loopback ServerSocket, whose side shows which
 * calls connected and whether bytes arrived.
 */
package com.synevik.gpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

public class PacketTest {

	@Test
	public void parsesHeaderAndAesBodyAndRejectsBrokenCipherText() throws Exception {
		CipherManager.getInstance().setSymmetricKey(3, "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII));
		byte[] body = CipherManager.getInstance().encrypt(3, 0,
				"{\"TransCode\":\"TRANS_READ_CARD\",\"Balance\":\"1200\"}".getBytes(StandardCharsets.UTF_8));
		// The encrypted body comes in whole 16-byte blocks, which the shortened frame below relies
		// on.
		assertEquals(0, body.length % 16);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(new byte[]{0x01, 0x01, 3, 0});
		frame.write(("T0000001" + "NODE00000001" + "00000042" + "20260101120000" + "TRANS_RD" + "0A1B2C3D")
				.getBytes(StandardCharsets.US_ASCII));
		// The 4 prefix bytes plus 8+12+8+14+8+8 header characters give 62, so the encrypted body
		// starts at offset 62.
		assertEquals(62, frame.size());
		frame.write(body);

		Packet p = new Packet(frame.toByteArray());
		assertEquals("T0000001", p.getTerminalId());
		assertEquals("NODE00000001", p.getTerminalCode());
		// The eight-character field "00000042" comes back as the int 42.
		assertEquals(42, p.getSequence());
		assertEquals("20260101120000", p.getTransDateTime());
		assertEquals("TRANS_RD", p.getTransCode());
		Map<?, ?> payload = (Map<?, ?>) p.getPayload();
		assertEquals("TRANS_READ_CARD", payload.get("TransCode"));
		assertEquals("1200", payload.get("Balance"));

		// Dropping the last byte leaves a body of 16n−1 bytes, so its length is no longer a whole
		// number of blocks.
		byte[] broken = Arrays.copyOf(frame.toByteArray(), frame.size() - 1);
		try {
			new Packet(broken);
			fail("cipher text that is not whole blocks must be refused");
		} catch (Exception expected) {
			// Only the message text is checked, so any exception whose message holds this text
			// passes.
			assertTrue(expected.getMessage().contains("密文"));
		}
	}

	@Test
	public void blankKeysStopLogonAndRequestsBeforeAnythingIsSent() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		String publicKey = Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded());
		// Port 0 lets the system pick a free port, and the 2-second accept timeout keeps the test
		// from hanging.
		try (ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(2000);
			TdwGenPClient2 client = new TdwGenPClient2();
			client.configure("127.0.0.1", server.getLocalPort(), "T0000001", "NODE00000001", 2000, 5, publicKey);

			// The key-encryption key is blank: logon fails before it opens a socket.
			try {
				client.logon();
				fail("logon needs the key-encryption key");
			} catch (Exception expected) {
			}
			// The DES MAC key is blank: the request fails while packing, after the socket opened.
			try {
				client.logoff();
				fail("packing needs the MAC key");
			} catch (TdwGenPClient2.PackagePrepareException expected) {
			}
			try (Socket s = server.accept()) {
				// read returning -1 means the client closed this connection without writing a
				// byte.
				assertEquals("nothing is sent", -1, s.getInputStream().read());
			}
			// With only a 200 ms wait, a second accept that times out shows that logon opened no
			// connection.
			server.setSoTimeout(200);
			try {
				server.accept().close();
				fail("only logoff connects");
			} catch (SocketTimeoutException expected) {
			}
			// After both failed calls the serial still reads 00000005.
			assertEquals("00000005", client.currentSerial());
		}
	}
}
