/*
 * Runs one UDP receive job on its own thread, moving through JobState under the object's lock.
 * start leaves INIT only once and launches a WsReceiveWorker thread. cancel switches to CANCELLING
 * and closes the socket, which makes a blocked receive throw. Results return through the service
 * handler as WsStartTask runnables.
 */
package com.talmelix.ecid;

import java.net.DatagramSocket;

class WarmSocketConnector
{
	DatagramSocket socket = null;
	JobState state = JobState.INIT;
	WarmSocketService service;
	Thread workerThread = null;
	
	public WarmSocketConnector(WarmSocketService service)
	{
		this.service = service;
	}
	
	final void postResult(TlvPacket result)
	{
		try
		{
			service.handler.post(new WsStartTask(this, result));
		}
		catch (Exception x)
		{
		}
	}
	
	protected void cancel()
	{
		synchronized (this)
		{
			if (state == JobState.RUNNING || state == JobState.STARTING)
			{
				state = JobState.CANCELLING;
				if (socket != null)
				{
					socket.close();
				}
				socket = null;
			}
		}
	}

	public boolean start()
	{
		synchronized (this)
		{
			if (state != JobState.INIT)
			{
				return false;
			}
			state = JobState.STARTING;
		}
		workerThread = new Thread(new WsReceiveWorker(this));
		workerThread.start();
		return true;
	}

	boolean openSocket()
	{
		boolean ret = false;
		try
		{
			// Binds to service.port; any failure, such as the port already being in use, returns
			// false.
			socket = new DatagramSocket(service.port);
			ret = true;
		}
		catch (Exception e)
		{
		}
		return ret;
	}

}
