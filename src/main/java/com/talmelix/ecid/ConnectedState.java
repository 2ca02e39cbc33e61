/*
 * Listening state of the warm-socket service: received datagrams go to the service's packet
 * processing thread, and a receiver end hands control to the shutdown handler.
 */
package com.talmelix.ecid;

/**
 * Handler state that forwards received datagrams for processing
 */
class ConnectedState extends WarmSocketHandler {
	
	final WarmSocketService service;
	
	ConnectedState(WarmSocketService service) {
		super(service);
		this.service = service;
	}
	
	@Override
	public boolean register(WarmSocketHandler handler) {
		this.service.activeHandler = this;
		WarmSocketService.currentState = WarmSocketService.STATE_ACTIVE;
		// Notify that we've switched state
		if (WarmSocketService.sessionManager != null)	WarmSocketService.sessionManager.refresh();
		return true; 
	}
	
	@Override
	public void onMessage(TlvPacket packet) {
		
		switch (packet.event) {
		
		case DATAGRAM_RECEIVED:
			this.service.processPacket(packet);
			break;
		
		case RECEIVER_END:
			// Stop listening
			this.service.shutdownHandler.register(this);
			break;
		}
	}
}
