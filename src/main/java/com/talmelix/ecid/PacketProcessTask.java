/*
 * Parses one packet's payload into a new TlvContainer. When parsing and the service's validation
 * both succeed, it routes protocol 4 to dispatchPacket and protocol 6 to handleAck.
 */
package com.talmelix.ecid;

class PacketProcessTask implements Runnable {
	final WarmSocketService service;
	final TlvPacket packet;

	PacketProcessTask(final WarmSocketService service,
			final TlvPacket packet) {
		this.service = service;
		this.packet = packet;
	}

	@Override
	public void run() {
		try {
		packet.container = new TlvContainer();
		boolean result = packet.container.parsePacket(
				packet.payload, 0, packet.payload.length);
		if (result)
			if (service.validatePacket(packet)) {
				switch (packet.header.m_protocol) {
					case 4 :
						service.dispatchPacket(packet);
						break;
					case 6 :
						service.handleAck(packet);
						break;
					default : // other protocols are ignored
						break;
				}
			}
		} finally {
			// Runs even when parsing or handling throws, so the named trace is released on every
			// run.
			TraceLog.releaseStatic("wlPacketProc");
		}
	}

}
