package com.talmelix.ecid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.network.DnsLookup;
import com.talmelix.network.MobileHipriConnectionManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps a warm UDP socket to the server: sends pings, handles acks
 * and dispatches pushed packets.
 */
public class WarmSocketService extends Service implements Constants {
    
    private static WarmSocketService instance = null;
    
    public static int STATE_UNKNOWN = -1;
	public static int STATE_IDLE = 0;
	public static int STATE_ACTIVE = 1;
	
	public static int currentState = STATE_UNKNOWN;
	
	static Refreshable sessionManager = null;
	
	// Retry delays in seconds, indexed by the stored retry count
	private static final int[] RETRY_DELAYS = {5, 30, 60, 300, 600, 900};
	
	public static void startWithAction(Context context, String action, String wakeLockName) {
		// The lock is held until onStartCommand has taken the action over
		TraceLog.acquireStatic(wakeLockName);
		context.startService(new Intent(context, WarmSocketService.class).setAction(action).putExtra("wakelock", wakeLockName));
	}
	
	int port;
	WarmSocketConnector socketHolder = null;
	
	// Socket state handlers
	WarmSocketHandler activeHandler = null;			// current active handler 
	WarmSocketHandler idleHandler = new WarmSocketHandler(this);
	private WarmSocketHandler initialHandler = new WarmSocketAttachment(this);	
	WarmSocketHandler startingHandler = new RetryState(this);		
	WarmSocketHandler connectedHandler = new WarmSocketHandler2(this); // socket established
	private WarmSocketHandler listeningHandler = new ConnectedState(this);
	WarmSocketHandler shutdownHandler = new ShutdownHandler(this);
	
	// Server address
	InetAddress address = null;
	
	// Pending nonce, if any
	byte[] nonce = null;
	int sequence = 0;
	
	// Wakelock ID
	String wakeLockTag = null;
	
	Handler handler = new Handler();
	
	// Reusable receive packets
	ArrayList<DatagramPacket> packetPool = new ArrayList<>();
		
	void releaseMobileConnection() {
		MobileHipriConnectionManager nm =
			MobileHipriConnectionManager.getInstance(this);
		
		if (nm == null) {
			Log.e("WarmSocketService", "Could not get MobileHipriConnectionManager");
			return;
		}
			
		DnsLookup lookup = nm.findByHost("WarmSocketService");
		if (lookup != null) {
			// Tell the network manager that it's OK to
			// switch services off
			nm.release(lookup);
		}
	}
	
	public DatagramSocket getSocket() {
		DatagramSocket socket;
		try {
			// A missing holder throws here and is turned into a null socket.
			socket = socketHolder.socket;
		} catch (Exception e) {
			socket = null;
		}
		return socket;
	}
	
	protected void scheduleAlarm(int seconds, String tag) {
		
		// Seconds are multiplied in int before widening, so this stays exact only below about 2.1
		// million seconds.
		long interval = seconds * 1000;
		long trigger = System.currentTimeMillis() + interval;
		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent i = new Intent(this, WarmSocketReceiver.class);
		i.setAction(tag);
		// Request code 0 with the tag as the action makes one pending intent per tag, so a new
		// alarm for the same tag replaces the old one.
		mgr.set(AlarmManager.RTC_WAKEUP, trigger, PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_ONE_SHOT));
		
	}
	
	protected void cancelAlarm(String tag) {
		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent i = new Intent(this, WarmSocketReceiver.class);
		i.setAction(tag);
		// This must build the same action, class and request code as scheduleAlarm, or cancel will
		// not match the pending alarm.
		mgr.cancel(PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_ONE_SHOT));
	}
	
	final boolean validatePacket(TlvPacket packet) {
		boolean accept;
		PropertySet props = PropertySet.getInstance();
		
		byte[] pushAuthKey = EcidUtils.hexToBytes(props.getString("Private.st.pa"));
		if (!packet.container.verifySignature(pushAuthKey, "VALIDATE PACKET")) {
			accept = false;
		} else {
			// The header is read only after the signature passes, and a signed packet without a
			// type 2 element is still rejected.
			packet.header = (TTHeader) packet.container.findByType(2);
			accept = (packet.header != null);
		}
		
		return accept;
	}
	
	final void handleAck(TlvPacket packet) {
    	TTHeader header = (TTHeader) packet.container.findByType(2);
    	// The ack only counts if it echoes the nonce of the ping now pending; stale or foreign
    	// acks are dropped here.
    	if (!Arrays.equals(header.m_nonce, this.nonce)) return;
    	TTAckStatus status = (TTAckStatus) packet.container.findByType(14);
    	
    	// Status 0 means the ping was accepted, and status 2 asks for a fresh ping with a server
    	// nonce; any other status is ignored.
    	switch (status.m_status) {
    		case 0:
    			cancelAlarm("com.talmelix.ws.Timeout");
    			scheduleHeartbeat();
    			
    			// If we're renewing a wakelock
    			// we release the old one
    			if (this.wakeLockTag != null) {
    				// Release the timeout wakelock
    				TraceLog.releaseStatic(this.wakeLockTag);
    			}
    			    
    			// We were connected, now registered to listen
    			synchronized (this) {
    				// The move to the listening state happens only from the connected handler, so
    				// a repeat ack in any other state changes nothing.
    				if (this.activeHandler == this.connectedHandler) {
    					this.listeningHandler.register(this.activeHandler);
    				}
    			}
			break;
			
    		case 2:
    			// Ping again with the nonce the server returned
    			if (status.m_nonce != null) {
    				cancelAlarm("com.talmelix.ws.Timeout");
    				// This reuses the same timeout tag, so the new ping gets its own timeout alarm
    				// once the old one is cancelled.
    				sendPing(status.m_nonce, header.m_routingAddr, "com.talmelix.ws.Timeout");	
    			}
			break;	
    	}
	}
	
	protected void releaseWakeLock(Intent intent) {
		String id = (intent == null) ? null : intent.getStringExtra("wakelock");
		if (!TextUtils.isEmpty(id)) {
			TraceLog.releaseStatic(id);
		}
	}
	
	public void processPacket(TlvPacket packet) {
		// The wakelock is taken before the thread starts, so the device stays awake until
		// processing runs.
		TraceLog.acquireStatic("wlPacketProc");
		Thread svc = new Thread(new PacketProcessTask(this, packet));
    	svc.start();
	}

	final void dispatchPacket(TlvPacket packet) {
		
    	TTHeader header = (TTHeader) packet.container.findByType(2);
    	// Send push ack, if needed
    	if (!header.isRoutingEmpty()) {
    		sendPushAck(packet, header.m_routingAddr);
    	}

    	RowPushHandler prh = new RowPushHandler();
    	prh.applyTlv(this, packet);
	}
	
	void sendPushAck(TlvPacket packet, byte[] replyTo) {
		TlvContainer container;
		try {
			TaggedByteArray msgRow;
			
			msgRow = (TaggedByteArray)
				packet.container.findByType(3);
			// Pushes without a type 3 row are not acked; the ack echoes that row so the server can
			// match it.
			if (msgRow == null) return;
			container = new TlvContainer();
			container.addByteArray(1);
			TTHeader header = (TTHeader) 
				container.addElement(2);
			container.addByteArray(3).m_value = msgRow.m_value;
			header.m_nonce = EcidLicenseState.randomUuidBytes();
			header.m_routingAddr = replyTo;
			header.m_protocol = 7;
		    PropertySet props = PropertySet.getInstance();
		    sendContainer(
		    	container, props.getString("Private.st.la"),
		    	"SENDING WS_PUSH_ACK", 0, null
		    );
		} catch (Exception ex) {
			// We just ignore any error here
		}
	}
		
	boolean sendContainer(TlvContainer container,
		String listener, String xref, int delay, String tag) {
		byte[] packet;
		boolean okay;
		DatagramPacket outbound;
		
		
	    // Build the packet with the listener key and send it to the server
		packet = container.buildPacket(EcidUtils.hexToBytes(listener));
		okay = (packet != null);
		if (okay) {
			// Send packet, and set for a timeout
			outbound = new DatagramPacket(packet, packet.length, address, port);
			try {
				
				// The alarm is set before sending, so a send that throws still leaves the timeout
				// in place.
				if (delay != 0)		scheduleAlarm(delay, tag);
				DatagramSocket socket = getSocket();
				// Send errors are swallowed, and okay only reports that the packet could be built.
				if (socket != null) socket.send(outbound);
			}
			catch (Exception ex) {

			}
		}
		
		return okay;
	}

	void recyclePacket(DatagramPacket packet) {
		packetPool.add(packet);
	}

	boolean setDestination(String url, int port) {
		boolean okay = false;
		
		// The old address is cleared first, so a failed lookup never leaves a stale destination.
		this.address = null;
		if (url != null) {
			
			okay = true;
			// Port 0 falls back to 4074; the port is stored even when the host lookup fails, and
			// the address stays null then.
			if (port == 0)	port = 4074;
			
			try {
				address = InetAddress.getByName(url);
			}
			catch (UnknownHostException e) {
				
				okay = false;
			}
			
			this.port = port;	
		}
		
		return okay;
	}
	
	boolean sendPing(byte[] nonce, byte[] replyTo, String tag) {
		boolean okay;
		PropertySet props = PropertySet.getInstance();
		int timeout = props.getIntOr("Ops.PingTimeout", 10);
    	
		try {
	    	// The nonce is recorded before any check, so a later ack is matched against this ping
	    	// even if sending fails.
	    	this.nonce = nonce;
	    	
			// Need to send out packet and record
			TlvContainer container = new TlvContainer();
		    container.addByteArray(1);
		    TTHeader header = (TTHeader) 
		    	container.addElement(2);
		    TaggedString casAccountId = container.addString(13);
		    
		    String guid = EcidLicenseState.getCasAccountId(props);
		    String password = props.getString("Private.st.la");
		    okay = (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(password));
		    if (okay) {
			    header.m_nonce = nonce;
			    header.m_routingAddr = replyTo;
			    header.m_protocol = 5;
				casAccountId.m_value = guid;
			    okay = sendContainer(container, password, "SENDING WS_PING", timeout, tag);
		    }
		    else {
		    	// Without an account id or key no ping goes out, but the alarm still fires so the
		    	// state machine tries again later.
		    	scheduleAlarm(timeout, tag);
		    	okay = false;
		    }
		} catch (Exception ex) {
    		okay = false;
    	}
    	return okay;
	}
	
	// Every received datagram shows the link works, so the retry backoff starts over
	void onDatagram() {
		resetRetryCount();
	}
	
	public void resetRetryCount() {
		PropertySet props = PropertySet.getInstance();
		synchronized (props) {
			props.hasKey("State.WsRetryCount");
			props.validate();
		}
	}
	
	public void scheduleRetry() {
		PropertySet props = PropertySet.getInstance();
		synchronized (props) {
			int retryCount = props.getIntOr("State.WsRetryCount", 0);
			// A count that is negative or past the table is clamped to the last slot, so a bad
			// stored value still gives the longest delay.
			if (retryCount >= RETRY_DELAYS.length || retryCount < 0) {
				retryCount = RETRY_DELAYS.length - 1;
			}
			int delay = RETRY_DELAYS[retryCount];
			retryCount++;
			// The count stops growing at the last delay
			if (retryCount < RETRY_DELAYS.length) {
				props.setInt("State.WsRetryCount", retryCount);
				props.validate();
			}
			scheduleAlarm(delay, "com.talmelix.ws.Heartbeat");
		}
	}
	
	protected void scheduleHeartbeat() {
	    PropertySet props = PropertySet.getInstance();
	    int timeout = props.getIntOr("Ops.HeartbeatInterval", 1500);
    	scheduleAlarm(timeout, "com.talmelix.ws.Heartbeat");
	}
	
	DatagramPacket obtainPacket() {
		int last = packetPool.size() - 1;
		DatagramPacket packet;
		if (last >= 0) {
			packet = packetPool.remove(last);
			// Recycled packets have their length cut by earlier receives, so it is reset to the
			// full 1500 bytes.
			packet.setLength(1500);
		} else {
			byte[] buffer = new byte[1500];
			packet = new DatagramPacket(buffer, buffer.length);
		}
		return packet;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Always release android wakelock
		releaseWakeLock(intent);
		// We process all data and messages asynchronously; alarms and connectivity changes only
		// move the state machine, and ServiceShutdownTask stops the service once it is idle
		String action = (intent == null) ? null : intent.getAction();
		synchronized (this) {
			boolean idle = (activeHandler == null || activeHandler == idleHandler);
			if ("com.talmelix.ws.ConnGained".equals(action)) {
				if (idle || activeHandler == shutdownHandler) initialHandler.register(activeHandler);
			} else if ("com.talmelix.ws.ConnLost".equals(action) || "com.talmelix.ws.Timeout".equals(action)) {
				if (!idle && activeHandler != shutdownHandler) shutdownHandler.register(activeHandler);
			} else if ("com.talmelix.ws.Heartbeat".equals(action)) {
				// A heartbeat pings again while listening, or retries the connection when idle
				if (activeHandler == listeningHandler) connectedHandler.register(activeHandler);
				else if (idle) initialHandler.register(activeHandler);
			}
		}
		// A start that left nothing running does not keep the service alive
		if (activeHandler == null || activeHandler == idleHandler) stopSelf();
		return START_NOT_STICKY;
	}
	
	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Called by the system when the service is destroyed.  Do not call this method directly.
	 */	
	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
    /*
     * Detaches the current socket holder and cancels it
     */
    synchronized WarmSocketConnector detachSocket() {
    	WarmSocketConnector detached;
    	
    	detached = socketHolder;
    	// The field is cleared before cancel, so no other caller picks up a holder that is being
    	// shut down.
    	if (socketHolder != null) {
    		socketHolder = null;
        	detached.cancel();
    	}
    	
    	return detached;
    }
    
}
