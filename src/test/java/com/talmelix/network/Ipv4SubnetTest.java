package com.talmelix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ipv4SubnetTest {

	@Test
	public void parsesCidrAndCombinesHostPart() {
		Ipv4Subnet subnet = new Ipv4Subnet();
		assertEquals(true, subnet.parseCidr("10.20.30.40/24"));
		assertEquals(0x0A141E00, subnet.address);
		assertEquals(0xFFFFFF00, subnet.mask);
		Ipv4Subnet host = new Ipv4Subnet();
		host.parseAddress("0.0.0.7");
		host.combine(subnet);
		assertEquals("10.20.30.7", host.toInetAddress().getHostAddress());
	}

	@Test
	public void rejectsMaskOutOfRange() {
		assertFalse(new Ipv4Subnet().parseCidr("10.0.0.0/33"));
	}
}
