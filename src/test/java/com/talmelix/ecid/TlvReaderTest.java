package com.talmelix.ecid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The warm-socket packet reader: TLV elements, two-byte lengths and the phone/row element. */
@RunWith(RobolectricTestRunner.class)
public class TlvReaderTest {
	/** A push packet: header, phone/row 0xFFF with BCD phone, a name with a 0xFF two-byte length. */
	static byte[] packet() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] { 1, 16 });
		b.writeBytes(new byte[16]);
		b.writeBytes(new byte[] { 2, 9, 4, 1, 2, 3, 4, 5, 6, 7, 8 });
		b.writeBytes(new byte[] { 7, 8, 0x0F, (byte) 0xFF, 1, 0x20, 0x65, 0x55, 0x01, 0x01 });
		b.writeBytes(new byte[] { 8, (byte) 0xFF, 0, 8 });
		b.writeBytes("DOE JANE".getBytes("US-ASCII"));
		return b.toByteArray();
	}

	/** Signing, long lengths and short frames are tested in TlvFramingTest; here the push's own elements. */
	@Test
	public void readsThePhoneAndRowElementAndDropsIpv6Servers() throws Exception {
		byte[] p = packet();
		TlvContainer c = new TlvContainer();
		assertTrue(c.parsePacket(p, 0, p.length));
		TTPhoneAndRow row = (TTPhoneAndRow) c.findByType(7);
		assertEquals(0xFFF, row.m_cacheRow);
		assertEquals(1, row.m_flags);
		assertEquals("2065550101", row.m_phone);
		assertEquals("DOE JANE", c.getStringValueOf(8));

		byte[] ipv6 = Arrays.copyOf(p, p.length + 3); // an IPv6 server element (tag 5) is not read
		ipv6[p.length] = 5;
		ipv6[p.length + 1] = 1;
		assertFalse(c.parsePacket(ipv6, 0, ipv6.length));
	}
}
