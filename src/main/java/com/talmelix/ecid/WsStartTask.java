/*
 * Runnable that, when run, starts a PacketReceiveTask built from this task, passing a null
 * argument array.
 */
package com.talmelix.ecid;

class WsStartTask implements Runnable
{
	final WarmSocketConnector connection;
	final TlvPacket message;

	WsStartTask(WarmSocketConnector owner, TlvPacket param) {
		this.connection = owner;
		this.message = param;
	}

	@Override
	public void run()
	{
		new PacketReceiveTask(this).execute((Void[])null);
	}
}
