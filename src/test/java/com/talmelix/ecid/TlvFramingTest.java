package com.talmelix.ecid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The warm socket's TLV packets as TlvContainer writes, reads and signs them. */
@RunWith(RobolectricTestRunner.class)
public class TlvFramingTest {
	static final byte[] KEY = { 0x0a, 0x0b, 0x0c, 0x0d };
	static final byte[] NONCE = { 1, 2, 3, 4, 5, 6, 7, 8 };

	@Test
	public void pingIsSignedOverTheBytesAfterTheSignatureAndReadsBack() throws Exception {
		TlvContainer ping = new TlvContainer();
		ping.addByteArray(1);
		TTHeader header = (TTHeader) ping.addElement(2);
		header.m_protocol = 5;
		header.m_nonce = NONCE;
		ping.addString(13).m_value = "acct-1";
		byte[] p = ping.buildPacket(KEY);

		assertArrayEquals(new byte[] { 1, 16 }, Arrays.copyOf(p, 2));
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(p, 18, p.length - 18);
		md5.update(KEY);
		assertArrayEquals(md5.digest(), Arrays.copyOfRange(p, 2, 18));
		assertArrayEquals(new byte[] { 2, 9, 5, 1, 2, 3, 4, 5, 6, 7, 8, 13, 6 }, Arrays.copyOfRange(p, 18, 31));

		TlvContainer read = new TlvContainer();
		assertTrue(read.parsePacket(p, 0, p.length));
		assertTrue(read.verifySignature(KEY, "test"));
		assertFalse(read.verifySignature(new byte[] { 1 }, "test"));
		assertEquals("acct-1", read.getStringValueOf(13));
		assertEquals(5, ((TTHeader) read.findByType(2)).m_protocol);
	}

	@Test
	public void readerSkipsUnknownTagsAndRefusesShortOrCutFrames() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 1, 16 });
		out.write(new byte[16]);
		out.write(new byte[] { 2, 9, 4, 1, 2, 3, 4, 5, 6, 7, 8 });
		out.write(new byte[] { 99, 2, 0, 0 }); // no element has tag 99
		out.write(new byte[] { 13, 4, 'a', 'c', 'c', 't' });
		byte[] p = out.toByteArray();

		TlvContainer read = new TlvContainer();
		assertTrue(read.parsePacket(p, 0, p.length));
		assertEquals("acct", read.getStringValueOf(13));
		assertEquals(4, ((TTHeader) read.findByType(2)).m_protocol);

		assertFalse(new TlvContainer().parsePacket(Arrays.copyOf(p, 28), 0, 28)); // shorter than the minimum
		byte[] cut = Arrays.copyOf(p, p.length - 1); // last element runs past the end
		assertFalse(new TlvContainer().parsePacket(cut, 0, cut.length));
	}
}
