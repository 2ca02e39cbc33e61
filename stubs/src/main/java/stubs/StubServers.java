/*
 * Stand-in servers for the servers the app talks to; none of them is the real server. This class starts them.
 * All listen on 127.0.0.1 only, on free ports unless ports are given:
 *  - HTTPS (stubs/data/stub-keystore.p12): CasServer (caller-ID/RPS requests, any path) and
 *    CityIdLicenseServer (/CityIdLicenseServer/...).
 *  - HTTP: CityIdDbServer (GET/HEAD of *.cdl and the files in stubs/data/downloads) and the warm-socket
 *    picture fetch (GET /<push token>?a=<hash>) of WarmSocketServer.
 *  - UDP: WarmSocketServer.
 * Run alone: java stubs.StubServers [--https N] [--http N] [--udp N] [--data DIR]; Ctrl-C stops.
 * From tests: StubServers s = StubServers.start(); ... s.close();
 * Written from the app's callers only (requests the app writes, replies it reads); plain JDK 17.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StubServers implements AutoCloseable {
	/** Password of stub-keystore.p12 and stub-truststore.p12. */
	public static final String PASSWORD = "stubpass";
	/** Host names the app builds; all must resolve to 127.0.0.1 (jdk.net.hosts.file). */
	public static final String[] HOST_NAMES = { "cas.lookup-service.example", "cas.callerid-service.example",
			"cas.ecid.example", "license.lookup-service.example", "download.example" };

	public final Path dataDir;
	public final CasServer cas;
	public final WarmSocketServer warmSocket;
	public final CityIdLicenseServer cityIdLicense;
	public final CityIdDbServer cityIdDb;
	public final int httpsPort, httpPort, udpPort;
	private final HttpsServer https;
	private final HttpServer http;
	private final ExecutorService pool;

	private StubServers(Path dataDir, int httpsPort, int httpPort, int udpPort) throws IOException {
		this.dataDir = dataDir;
		InetAddress lo = InetAddress.getLoopbackAddress();
		Directory directory = new Directory(dataDir);
		pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
		cas = new CasServer(directory, dataDir.resolve("client-properties.xml"));
		cityIdLicense = new CityIdLicenseServer(dataDir.resolve("cityid-licenses.txt"));
		Path cdl = System.getProperty("stubs.cdl") != null ? Paths.get(System.getProperty("stubs.cdl"))
				: dataDir.resolve("../../src/main/assets/cityid.cdl").normalize();
		cityIdDb = new CityIdDbServer(cdl, dataDir.resolve("downloads"));
		https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dataDir.resolve("stub-keystore.p12"))));
		https.createContext("/", cas);
		https.createContext("/CityIdLicenseServer/", cityIdLicense);
		https.setExecutor(pool);
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.setExecutor(pool);
		this.httpsPort = https.getAddress().getPort();
		this.httpPort = http.getAddress().getPort();
		warmSocket = new WarmSocketServer(new InetSocketAddress(lo, udpPort), cas, directory,
				new InetSocketAddress(lo, this.httpPort));
		this.udpPort = warmSocket.port();
		http.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			if (p.endsWith(".cdl") || p.endsWith(".apk") || p.startsWith("/cdldb/")) cityIdDb.handle(ex);
			else warmSocket.handlePictureFetch(ex);
		});
		http.start();
		https.start();
	}

	/** Starts all stand-ins on free ports with the data in stubs/data. */
	public static StubServers start() throws IOException {
		return start(findDataDir(), 0, 0, 0);
	}

	public static StubServers start(Path dataDir, int httpsPort, int httpPort, int udpPort) throws IOException {
		return new StubServers(dataDir, httpsPort, httpPort, udpPort);
	}

	@Override
	public void close() {
		warmSocket.close();
		https.stop(0);
		http.stop(0);
		pool.shutdownNow();
	}

	/** The data directory: system property stubs.data, else stubs/data or data under the working directory. */
	public static Path findDataDir() {
		String p = System.getProperty("stubs.data");
		if (p != null) return Paths.get(p).toAbsolutePath();
		for (String c : new String[] { "stubs/data", "data", "../stubs/data" }) {
			Path d = Paths.get(c).toAbsolutePath().normalize();
			if (Files.isRegularFile(d.resolve("directory.txt"))) return d;
		}
		throw new IllegalStateException("stubs data directory not found (set -Dstubs.data=...)");
	}

	/** One hosts-file line mapping every host name the app builds to 127.0.0.1. */
	public static String hostsLine() {
		return "127.0.0.1 " + String.join(" ", HOST_NAMES);
	}

	/** The app settings that point the app at these stand-ins. */
	public String settings() {
		return String.join("\n",
				"hosts file (-Djdk.net.hosts.file=<file>): " + hostsLine(),
				"trust store: -Djavax.net.ssl.trustStore=" + dataDir.resolve("stub-truststore.p12")
						+ " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12",
				"CAS (HTTPS " + httpsPort + "): Ops.Host.DefName=cas  Ops.Host.DefPort=" + httpsPort
						+ "  (URL https://cas.lookup-service.example:" + httpsPort + "/CASServer/CASServlet)",
				"warm socket (UDP " + udpPort + "): Ops.Host.WsName=cas  Ops.Host.WsPort=" + udpPort
						+ "  (cas.callerid-service.example; leave Ops.Host.Env unset). The app binds its own UDP socket to"
						+ " that same port number, so on one host use another free port P for Ops.Host.WsPort and push with"
						+ " warmSocket.pushRow(account, number, -1, 127.0.0.1:P); pings can be fed to warmSocket.handlePacket",
				"push pictures (HTTP " + httpPort + "): Ops.Servers[0]=127.0.0.0/8 (sent in INITPROPERTIES)",
				"ECID downloads (HTTP " + httpPort + "): Ops.CdlUrl=;cas;" + httpPort + ";cdldb/cityid.cdl  Ops.AppUrl=;cas;"
						+ httpPort + ";ECID.apk",
				"CityID (prefs \"CityID\"): LICENSE_URL=https://license.lookup-service.example:" + httpsPort
						+ "/CityIdLicenseServer/CityIDServlet  DB_URL=http://download.example:" + httpPort + "/cdldb/cityid.cdl");
	}

	public static void main(String[] args) throws Exception {
		int hs = 0, h = 0, u = 0;
		Path data = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--https": hs = Integer.parseInt(args[i + 1]); break;
				case "--http": h = Integer.parseInt(args[i + 1]); break;
				case "--udp": u = Integer.parseInt(args[i + 1]); break;
				case "--data": data = Paths.get(args[i + 1]).toAbsolutePath(); break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		CasServer.verbose = true;
		StubServers s = start(data != null ? data : findDataDir(), hs, h, u);
		CountDownLatch done = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { s.close(); done.countDown(); }));
		System.out.println("Stand-in servers on 127.0.0.1: HTTPS " + s.httpsPort + ", HTTP " + s.httpPort + ", UDP " + s.udpPort);
		System.out.println(s.settings());
		System.out.println("Ctrl-C stops.");
		done.await();
	}

	public static SSLContext sslContext(Path keystore) throws IOException {
		try (InputStream in = Files.newInputStream(keystore)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot load " + keystore, e);
		}
	}

	// ---- small helpers shared by the stand-ins ----

	static final SecureRandom RANDOM = new SecureRandom();

	/** Parses XML without DTDs; null when not well-formed. */
	static Element parseXml(byte[] data) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setExpandEntityReferences(false);
			return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(data)).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	static List<Element> children(Element parent) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) l.add((Element) n);
		return l;
	}

	static Element child(Element parent, String tag) {
		for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
		return null;
	}

	/** Attribute value, "" when absent (as DOM gives it). */
	static String attr(Element e, String name) {
		return e == null ? "" : e.getAttribute(name);
	}

	static String esc(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x & 255));
		return s.toString();
	}

	static byte[] unhex(String s) {
		if (s == null) return new byte[0];
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	static byte[] md5(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] p : parts) md.update(p);
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** Sends a complete reply; a null body sends headers only. */
	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		boolean none = body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, none ? -1 : body.length);
		if (!none) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		ex.close();
	}
}
