/*
 * Stand-in for the warm-socket UDP push server that the app's WarmSocketService pings
 * (<Ops.Host.WsName>.callerid-service.example, port Ops.Host.WsPort); not the real server.
 * Packets are TLV as the app's TlvContainer / TlvTaggedType read and write them: tag and length one byte each
 * (255 = two more bytes, big-endian), the first element tag 1 = 16-byte MD5 over bytes 18..end followed by the key.
 * Client packets are signed with the LEASE token, server packets with the PUSHAUTH token (WarmSocketService).
 *  - PING (header protocol 5, tag 13 = casAccountId) -> ACK (protocol 6, same nonce, tag 14 status 0).
 *  - pushRow(...) sends a PUSH (protocol 4) of a directory row: tags 3 token, 7 row/flags/BCD phone,
 *    6 old/new name-cache id, 4+12 picture server and id when the entry has a picture, 8-11 names.
 *  - PUSH_ACK (protocol 7) needs no answer.
 *  - The picture fetch a push leads to (RowPushHandler.fetchPicture: GET /<token>?a=<hex MD5(token + HSAUTH bytes)>,
 *    HTTP/1.0 over a raw socket) is answered by handlePictureFetch on the stand-ins' plain HTTP server.
 * The app binds its UDP socket to the server's port number (WarmSocketConnector.openSocket), so app and server cannot
 * share one host's port: on one host, push to the app's own port, and feed its packets to handlePacket.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WarmSocketServer implements AutoCloseable {
	static final int PING = 5, ACK = 6, PUSH = 4;

	private static final class Push {
		final CasServer.Account account;
		final Directory.Picture picture;

		Push(CasServer.Account account, Directory.Picture picture) {
			this.account = account;
			this.picture = picture;
		}
	}

	private final DatagramSocket socket;
	private final CasServer cas;
	private final Directory directory;
	private final InetSocketAddress pictureServer;
	private final Map<String, Push> pushes = new ConcurrentHashMap<>();

	WarmSocketServer(InetSocketAddress bind, CasServer cas, Directory directory, InetSocketAddress pictureServer)
			throws SocketException {
		this.socket = new DatagramSocket(bind);
		this.cas = cas;
		this.directory = directory;
		this.pictureServer = pictureServer;
		Thread t = new Thread(this::receiveLoop, "stub-warm-socket");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	@Override
	public void close() {
		socket.close();
	}

	private void receiveLoop() {
		byte[] buf = new byte[1500];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] reply = handlePacket(Arrays.copyOf(p.getData(), p.getLength()), (InetSocketAddress) p.getSocketAddress());
				if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!socket.isClosed()) CasServer.log("warm socket: " + e);
			}
		}
	}

	/** Handles one client packet from an address; returns the reply to send back, or null. Usable without UDP. */
	public byte[] handlePacket(byte[] data, InetSocketAddress from) {
		Map<Integer, byte[]> tlv = parse(data);
		byte[] header = tlv == null ? null : tlv.get(2);
		if (header == null || header.length < 9) return null;
		byte[] nonce = Arrays.copyOfRange(header, 1, 9);
		int protocol = header[0] & 255;
		if (protocol == PING && tlv.containsKey(13)) {
			CasServer.Account a = cas.account(new String(tlv.get(13), StandardCharsets.UTF_8));
			if (a == null || !verify(data, a.lease)) {
				CasServer.log("warm socket: ping not accepted (unknown account or bad signature)");
				return null;
			}
			CasServer.log("warm socket: ping from " + a.id + " at " + from);
			return build(a.pushAuth, 2, concat(new byte[] { ACK }, nonce), 14, new byte[] { 0 });
		}
		return null;
	}

	/**
	 * Pushes the directory row of a number to a handset at an address; row -1 picks the row the number already has
	 * in that handset's cache view, else a free one. The row also goes into the view, so a later UPDATECACHE agrees.
	 */
	public String pushRow(CasServer.Account a, String number, int row, InetSocketAddress to) throws IOException {
		Directory.Entry e = directory.find(number);
		if (e == null) throw new IllegalArgumentException("number not in the directory: " + number);
		Directory.Picture pic = directory.pictureFor(e.number);
		String oldId, newId;
		synchronized (a) {
			oldId = a.cacheIdHex();
			row = a.assignRow(row, e, pic);
			newId = a.cacheIdHex();
		}
		String token = StubServers.randomHex(8);
		pushes.put(token, new Push(a, pic));
		byte[] routing = new byte[6];
		if (to.getAddress() instanceof Inet4Address) System.arraycopy(to.getAddress().getAddress(), 0, routing, 0, 4);
		routing[4] = (byte) (to.getPort() >> 8);
		routing[5] = (byte) to.getPort();
		byte[] nonce = StubServers.unhex(StubServers.randomHex(8));
		ByteArrayOutputStream phone = new ByteArrayOutputStream();
		phone.write(row >> 8);
		phone.write(row);
		phone.write(e.inNetwork ? 1 : 0);
		phone.writeBytes(bcd(e.number));
		Object[] parts = { 2, concat(new byte[] { PUSH }, nonce, routing), 3, token.getBytes(StandardCharsets.US_ASCII),
				7, phone.toByteArray(), 6, concat(StubServers.unhex(oldId), StubServers.unhex(newId)) };
		if (pic != null) {
			byte[] server = concat(new byte[] { 0 }, pictureServer.getAddress().getAddress(),
					new byte[] { (byte) (pictureServer.getPort() >> 8), (byte) pictureServer.getPort() });
			parts = concat(parts, new Object[] { 4, server, 12, StubServers.unhex(pic.id) });
		}
		String[] names = { e.cnam15(), e.firstName, e.lastName, e.business };
		for (int i = 0; i < 4; i++)
			if (!names[i].isEmpty()) parts = concat(parts, new Object[] { 8 + i, names[i].getBytes(StandardCharsets.UTF_8) });
		byte[] packet = build(a.pushAuth, parts);
		socket.send(new DatagramPacket(packet, packet.length, to));
		CasServer.log("warm socket: pushed " + e.number + " row " + row + " token " + token + " to " + to);
		return token;
	}

	/** GET /<token>?a=<hex MD5(token bytes + HSAUTH bytes)>: the pushed picture. */
	void handlePictureFetch(HttpExchange ex) throws IOException {
		String token = ex.getRequestURI().getPath().substring(1);
		String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		Push p = pushes.get(token);
		if (!"GET".equals(ex.getRequestMethod()) || p == null || p.picture == null) {
			StubServers.send(ex, 404, null, null);
			return;
		}
		String expected = StubServers.hex(StubServers.md5(token.getBytes(StandardCharsets.US_ASCII),
				StubServers.unhex(p.account.hsAuth)));
		if (!query.equalsIgnoreCase("a=" + expected)) {
			StubServers.send(ex, 403, null, null);
			return;
		}
		StubServers.send(ex, 200, p.picture.mime, p.picture.data);
	}

	/** TLV elements by tag (first of each); null when the packet is malformed. */
	static Map<Integer, byte[]> parse(byte[] d) {
		Map<Integer, byte[]> m = new HashMap<>();
		try {
			int[] pos = { 0 };
			while (pos[0] < d.length) {
				int tag = readTl(d, pos), len = readTl(d, pos);
				if (pos[0] + len > d.length) return null;
				m.putIfAbsent(tag, Arrays.copyOfRange(d, pos[0], pos[0] + len));
				pos[0] += len;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return m;
	}

	private static int readTl(byte[] d, int[] pos) {
		int v = d[pos[0]++] & 255;
		if (v == 255) {
			v = ((d[pos[0]] & 255) << 8) | (d[pos[0] + 1] & 255);
			pos[0] += 2;
		}
		return v;
	}

	/** The first element must be the 16-byte signature: MD5(bytes 18..end + key). */
	static boolean verify(byte[] d, String keyHex) {
		return d.length >= 29 && d[0] == 1 && d[1] == 16 && Arrays.equals(Arrays.copyOfRange(d, 2, 18),
				StubServers.md5(Arrays.copyOfRange(d, 18, d.length), StubServers.unhex(keyHex)));
	}

	/** Builds a signed packet from (tag, value) pairs. */
	static byte[] build(String keyHex, Object... tagValues) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(16);
		out.writeBytes(new byte[16]);
		for (int i = 0; i < tagValues.length; i += 2) {
			byte[] v = (byte[]) tagValues[i + 1];
			writeTl(out, (Integer) tagValues[i]);
			writeTl(out, v.length);
			out.writeBytes(v);
		}
		byte[] d = out.toByteArray();
		System.arraycopy(StubServers.md5(Arrays.copyOfRange(d, 18, d.length), StubServers.unhex(keyHex)), 0, d, 2, 16);
		return d;
	}

	private static void writeTl(ByteArrayOutputStream out, int v) {
		if (v < 255) out.write(v);
		else {
			out.write(255);
			out.write(v >> 8);
			out.write(v);
		}
	}

	/** Packed digits, high nibble first, F pads an odd count (alphabet 0123456789*#+). */
	static byte[] bcd(String digits) {
		byte[] b = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < digits.length(); i++) {
			int n = "0123456789*#+".indexOf(digits.charAt(i));
			b[i / 2] |= (i % 2 == 0) ? n << 4 : n;
		}
		if (digits.length() % 2 == 1) b[b.length - 1] |= 15;
		return b;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.writeBytes(p);
		return out.toByteArray();
	}

	static Object[] concat(Object[] a, Object[] b) {
		Object[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
