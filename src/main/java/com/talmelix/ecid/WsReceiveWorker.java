/*
 * Receives datagrams on the connector's socket on a worker thread and posts each one as a
 * TlvPacket result. Once the socket opens, it moves the connector from STARTING to RUNNING under
 * the connector's lock, posts RECEIVER_LISTENING, then receives in a loop until an exception ends
 * it. It then closes the socket, sets FINISHED and posts RECEIVER_END. This cleanup also runs when
 * openSocket returns false.
 */
package com.talmelix.ecid;

import android.util.Log;

import java.net.DatagramPacket;

class WsReceiveWorker implements Runnable
{
	final WarmSocketConnector connection;

	WsReceiveWorker(WarmSocketConnector source) {
		connection = source;
	}

	@Override
	public void run()
	{
		try {
			if (connection.openSocket()) {
				synchronized (connection) {
					if (connection.state != JobState.STARTING)
						throw new IllegalStateException("WsReceiveWorker expected state STARTING instead of "
								+ String.valueOf(connection.state));
					connection.state = JobState.RUNNING;
				}
				connection.postResult(new TlvPacket(SocketEventType.RECEIVER_LISTENING));
				while (true) {
					final DatagramPacket in = connection.service.obtainPacket();
					connection.socket.receive(in);
					TraceLog.acquireStatic("wlPacketRcv");
					final TlvPacket recv = new TlvPacket(SocketEventType.DATAGRAM_RECEIVED, in);
					// The packet goes back to the service only after the TlvPacket constructor has
					// read it.
					connection.service.recyclePacket(in);
					connection.postResult(recv);
				}
			}
		} catch (Exception exx) {
		}
		// release resources
		try {
			synchronized (connection) {
				if (connection.socket != null)
					connection.socket.close();
				connection.socket = null;
				connection.state = JobState.FINISHED;
			}
		} catch (Exception gdoi) {
			Log.w("WarmSocketService", "Closing worker thread socket " + gdoi);
		}
		connection.postResult(new TlvPacket(SocketEventType.RECEIVER_END));
	}
}
