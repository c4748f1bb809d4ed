/*
 * Unit tests for card file parsers and a load-init response holder, each building raw bytes by
 * hand and checking the decoded fields. The 0015 test also round-trips through toBytes and expects
 * a truncated input to fail; the 0016 test checks a byte-for-byte round trip; the 0018 test checks
 * splitting into fixed-size records with a leftover tail; the last test builds an Init4LoadData
 * from a stubbed client.
 */
package com.elvelin.card.gz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.synevik.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CardFilesTest {

	@Test
	public void parses0015AndRefusesShortFile() throws Exception {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write("贵州交通".getBytes("GBK"));
		// Fields after the GBK prefix: type, version, 2-byte net number, 8-byte card number read
		// back as its hex digits, then start and end dates.
		f.write(ByteUtils.hexToBytes("16" + "40" + "5201" + "2401230000001234" + "20250101" + "20350101"));
		// Plate field padded with zero bytes to a fixed 12.
		f.write(Arrays.copyOf("贵A12345".getBytes("GBK"), 12));
		// Card class, plate color and vehicle class, one byte each.
		f.write(ByteUtils.hexToBytes("01" + "00" + "0B"));
		TerminalInfo ti = new TerminalInfo(f.toByteArray());
		assertEquals(0x16, ti.getCardType());
		assertEquals(0x40, ti.getCardVersion());
		assertEquals("5201", ByteUtils.toHex(ti.getNetNoBytes()));
		assertEquals("2401230000001234", ti.getCardNumber());
		assertEquals("20250101", ti.getStartDate());
		assertEquals("20350101", ti.getEndDate());
		assertEquals("贵A12345", ti.getPlateNumber().trim());
		assertEquals(1, ti.getCardClass());
		assertEquals(0, ti.getPlateColor());
		assertEquals("0B", ti.getVehicleClass());
		ti.setCardNumber("12345678");
		// 43 bytes: an 8-byte GBK prefix of four two-byte characters plus 35 bytes of fields.
		assertEquals(43, ti.toBytes().length);
		TerminalInfo back = new TerminalInfo(ti.toBytes());
		// An 8-digit number written back is left-padded with zeros to 16 digits.
		assertEquals("0000000012345678", back.getCardNumber());
		assertEquals("20250101", back.getStartDate());
		assertEquals("20350101", back.getEndDate());
		try {
			// One byte short of the 43 built above.
			new TerminalInfo(Arrays.copyOf(f.toByteArray(), 42));
			fail("a short 0015 must throw");
		} catch (Exception expected) {
		}
	}

	@Test
	public void parses0016Holder() throws Exception {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		// Two leading zero bytes, a 20-byte name field, a 32-byte ASCII id field and a one-byte
		// level make 55 bytes that toBytes must reproduce exactly.
		f.write(new byte[]{0, 0});
		f.write(Arrays.copyOf("张三".getBytes("GBK"), 20));
		f.write(Arrays.copyOf("520102199001011234".getBytes("US-ASCII"), 32));
		f.write(2);
		CardHolder ch = new CardHolder(f.toByteArray());
		assertEquals("张三", ch.getName().trim());
		assertEquals("520102199001011234", ch.getIdNumber().trim());
		assertEquals(2, ch.getLevel());
		assertArrayEquals(f.toByteArray(), ch.toBytes());
	}

	@Test
	public void splits0018RecordsAndStopsAtPartialTail() throws Exception {
		// Each record is 23 bytes: fields of 2 and 3 bytes, a 4-byte amount (0x3E8 = 1000), a type
		// byte, a 6-byte terminal number, a 4-byte date and a 3-byte time.
		String r1 = "0001" + "000000" + "000003E8" + "02" + "010203040506" + "20260102" + "123456";
		String r2 = "0001" + "000000" + "00002710" + "06" + "0A0B0C0D0E0F" + "20260103" + "080000";
		// The 5 trailing bytes are fewer than one record, so only two records come back.
		List<File_0018> list = File_0018.getFile0018List(ByteUtils.hexToBytes(r1 + r2 + "0102030405"));
		assertEquals(2, list.size());
		File_0018 first = list.get(0);
		assertEquals(1000, first.getAmount());
		assertEquals(2, first.getTransactionType());
		assertEquals("010203040506", first.getTerminalNumber());
		assertEquals("20260102", first.getTransactionDate());
		assertEquals("123456", first.getTransactionTime());
		assertEquals(10000, list.get(1).getAmount());
		assertEquals(r2, ByteUtils.toHex(list.get(1).toBytes()));
	}

	@Test
	public void initForLoadGivesBalanceTraceAndMac() {
		// Init4LoadData is an inner class, so an anonymous subclass with stub methods supplies the
		// outer instance.
		HcbClient client = new HcbClient() {
			public void unblockPin() {}
			public boolean isPinBlocked() { return true; }
			public UserCard readUserCard() { return null; }
			public UserCard readUserCard(boolean burst) { return null; }
			public byte[] readTransactionRecords(int count) { return null; }
		};
		// 4-byte balance (0x2710 = 10000), 2-byte trace, version, algorithm, 4-byte random and
		// 4-byte MAC1.
		HcbClient.Init4LoadData d = client.new Init4LoadData(ByteUtils.hexToBytes("00002710" + "0005" + "01" + "02" + "A1A2A3A4" + "B1B2B3B4"));
		assertEquals(Integer.valueOf(10000), d.getBalanceValue());
		assertEquals("0005", ByteUtils.toHex(d.getTrace()));
		assertEquals(1, d.getVersion());
		assertEquals(2, d.getAlgorithm());
		assertEquals("A1A2A3A4", ByteUtils.toHex(d.getRandom()));
		assertEquals("B1B2B3B4", ByteUtils.toHex(d.getMac1()));
	}
}
