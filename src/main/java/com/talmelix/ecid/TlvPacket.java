/*
 * Pairs a socket event with packet data. The datagram constructor copies getLength() bytes from
 * the start of the packet's buffer, so later reuse of that buffer leaves payload unchanged.
 */
package com.talmelix.ecid;

import java.net.DatagramPacket;

public class TlvPacket {
	public SocketEventType event;
	public TTHeader header;
	public byte[] payload;
	public TlvContainer container;

	public TlvPacket (SocketEventType event) {
		this.event = event;
	}

	public TlvPacket (SocketEventType event, DatagramPacket packet) {
		this.event = event;
		payload = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), 0, payload, 0, payload.length);
	}
}
