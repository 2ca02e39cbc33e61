package com.talmelix.ecid;

import java.net.DatagramPacket;

public class TlvPacket {
	public SocketEventType connection;
	public TTHeader header;
	public byte[] payload;
	public TlvContainer container;

	public TlvPacket (SocketEventType connection) {
		this.connection = connection;
	}

	/**
	 * Copies only the received length, because the datagram buffer may be larger than the packet.
	 */
	public TlvPacket (SocketEventType connection, DatagramPacket packet) {
		this.connection = connection;
		payload = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), 0, payload, 0, payload.length);
	}
}
