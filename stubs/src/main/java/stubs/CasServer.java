/*
 * Stand-in for the caller-ID (CAS/RPS) server; not the real server.
 * The app's RequestJob subclasses POST an <EcidHandsetRequest> to https://<host>.lookup-service.example[:port]/<servlet>
 * (RequestJob.buildUrl/sendRequest); this answers with an <EcidServerResponse> in the form RequestJob.processResponse,
 * handleRegistrationResponse, handleBusiness and each job's handleChildElement read it. Any servlet path is accepted.
 * Replies are built from stubs/data (directory, pictures, client-properties.xml) and per-handset state kept in memory.
 * Licence requests (REQUESTLICENSE, CHECKPOINTLICENSE, TERMINATELICENSE) are always refused, and no ActiveLicenses
 * (nor ActiveLicenseSubstates, ActiveFeatures or BP.*) property is ever sent: such entries are dropped from the file.
 */
package stubs;

import static stubs.StubServers.attr;
import static stubs.StubServers.child;
import static stubs.StubServers.children;
import static stubs.StubServers.esc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;

public final class CasServer implements HttpHandler {
	/** Property roots that carry licence grants or licence state; never sent. */
	static final String[] FORBIDDEN_ROOTS = { "ActiveLicenses", "ActiveLicenseSubstates", "ActiveFeatures", "BP" };
	static volatile boolean verbose = Boolean.getBoolean("stubs.verbose");

	/** One row of a handset's name cache as this server last gave it (the fields CallerIdEntry.computeChecksum covers). */
	public static final class Row {
		final String number, pictureId, name, firstName, lastName, business;
		final boolean inNetwork;

		Row(Directory.Entry e, Directory.Picture p) {
			number = e.number;
			pictureId = p == null ? "" : p.id;
			name = e.cnam15();
			firstName = e.firstName;
			lastName = e.lastName;
			business = e.business;
			inNetwork = e.inNetwork;
		}

		String crc() {
			CRC32 crc = new CRC32();
			for (String s : new String[] { number, pictureId, name, firstName, lastName, business, inNetwork ? "1" : "0" })
				if (s != null && !s.isEmpty()) crc.update(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%08x", crc.getValue());
		}
	}

	/** What the server remembers per handset. */
	public static final class Account {
		public final String id, hsAuth = StubServers.randomHex(16), lease = StubServers.randomHex(16),
				pushAuth = StubServers.randomHex(16), registrationHash = StubServers.randomHex(16);
		public volatile String mdn = "", imsi = "", meid = "";
		public volatile Directory.Picture picture;
		/** Name-cache version (8 hex digits on the wire), the rows the server put in the handset's cache, FnF list. */
		int cacheId = 1;
		final Map<Integer, Row> rows = new TreeMap<>();
		final List<String> fnf = new ArrayList<>();
		/** Hash of the client properties the handset confirmed, and those sent but not yet confirmed by bizId. */
		String propsAcked;
		final Map<String, String> propsPending = new ConcurrentHashMap<>();
		public volatile String uploadedProperties;

		Account(String id) {
			this.id = id;
		}

		public synchronized String cacheIdHex() {
			return String.format("%08x", cacheId);
		}

		/** Puts a directory number into the handset's cache view at a row (null number: delete the row); returns the row. */
		public synchronized int assignRow(int row, Directory.Entry e, Directory.Picture p) {
			if (row < 0) {
				row = 199;
				for (Map.Entry<Integer, Row> r : rows.entrySet())
					if (e != null && r.getValue() != null && e.number.equals(r.getValue().number)) return assignRow(r.getKey(), e, p);
				while (row > 0 && rows.containsKey(row)) row--;
			}
			rows.put(row, e == null ? null : new Row(e, p));
			cacheId++;
			return row;
		}
	}

	private final Directory directory;
	/** The client properties served; the operator may point it at another file while the server runs. */
	public volatile Path propertiesFile;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Account> byHandset = new ConcurrentHashMap<>();
	private final AtomicInteger nextBizId = new AtomicInteger(100);
	/** Each request seen, as "bizOp casAccountId", and the licence requests refused. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	public final List<String> refusedLicenceRequests = Collections.synchronizedList(new ArrayList<>());
	/** Requests whose AUTHHASH did not match the HSAUTH token given to that handset (counted and logged only). */
	public final AtomicInteger authMismatches = new AtomicInteger();

	CasServer(Directory directory, Path propertiesFile) {
		this.directory = directory;
		this.propertiesFile = propertiesFile;
	}

	public Account account(String casAccountId) {
		return casAccountId == null ? null : accounts.get(casAccountId);
	}

	/** The handset's account: by casAccountId, else by its identifiers, else a new one. */
	private Account account(Element handsetId) {
		Element ids = child(handsetId, "HandsetPrimaryIdentifiers");
		String key = attr(ids, "mdn") + "/" + attr(ids, "imsi") + "/" + attr(ids, "meid");
		Account a = accounts.get(attr(handsetId, "casAccountId"));
		if (a == null) a = byHandset.get(key);
		if (a == null) {
			String r = StubServers.randomHex(16);
			a = new Account(r.substring(0, 8) + "-" + r.substring(8, 12) + "-" + r.substring(12, 16) + "-"
					+ r.substring(16, 20) + "-" + r.substring(20));
			accounts.put(a.id, a);
		}
		byHandset.put(key, a);
		if (ids != null) {
			a.mdn = attr(ids, "mdn");
			a.imsi = attr(ids, "imsi");
			a.meid = attr(ids, "meid");
		}
		return a;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				StubServers.send(ex, 405, null, null);
				return;
			}
			Element root = StubServers.parseXml(StubServers.readAll(ex.getRequestBody()));
			if (root == null || !root.getTagName().equals("EcidHandsetRequest") || child(root, "HandsetId") == null) {
				StubServers.send(ex, 400, "text/plain", "not an EcidHandsetRequest".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Account a = account(child(root, "HandsetId"));
			checkAuth(ex, child(root, "HandsetId"), a);
			StringBuilder out = new StringBuilder("<?xml version='1.0' encoding='UTF-8' ?><EcidServerResponse>");
			for (Element e : children(root)) {
				if (e.getTagName().equals("Business")) business(e, a, out);
				else if (e.getTagName().equals("Status")) clientStatus(e, a);
			}
			out.append("</EcidServerResponse>");
			StubServers.send(ex, 200, "text/xml; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			StubServers.send(ex, 500, null, null);
		}
	}

	/** AUTHHASH = MD5 hex of AUTHSALT, AUTHSEQ and the HSAUTH token text (EcidLicenseState.combineWithPropertyValue). */
	private void checkAuth(HttpExchange ex, Element handsetId, Account a) {
		String salt = ex.getRequestHeaders().getFirst("X-Talmelix-AUTHSALT");
		String seq = ex.getRequestHeaders().getFirst("X-Talmelix-AUTHSEQ");
		String hash = ex.getRequestHeaders().getFirst("X-Talmelix-AUTHHASH");
		if (hash == null) return;
		String expected = StubServers.hex(StubServers.md5(((salt == null ? "" : salt) + (seq == null ? "" : seq)
				+ a.hsAuth).getBytes(StandardCharsets.UTF_8)));
		if (!expected.equalsIgnoreCase(hash)) {
			authMismatches.incrementAndGet();
			log("AUTHHASH mismatch for " + a.id);
		}
	}

	private void business(Element biz, Account a, StringBuilder out) {
		String op = attr(biz, "bizOp"), id = attr(biz, "bizId");
		requests.add(op + " " + a.id);
		log(op + " from " + a.id + " (mdn " + a.mdn + ")");
		switch (op) {
			case "REGISTER":
				registration(a, true, out);
				properties(a, out);
				break;
			case "NOBIZ":
				registration(a, false, out);
				break;
			case "LOOKUP":
				lookup(child(biz, "Lookup"), op, id, out);
				break;
			case "UPDATECACHE":
				cacheSync(child(biz, "CacheSyncRequest"), a, op, id, out);
				break;
			case "GETPICTURE":
				picture(child(biz, "PictureRequest"), a, op, id, out);
				break;
			case "SETPICTURE": {
				Element sp = child(biz, "SetPicture");
				byte[] data = new byte[0];
				try {
					data = Base64.getMimeDecoder().decode(child(sp, "Picture") == null ? "" : child(sp, "Picture").getTextContent());
				} catch (IllegalArgumentException e) { }
				if (data.length > 0) {
					a.picture = new Directory.Picture(data, attr(sp, "type").isEmpty() ? "image/jpeg" : attr(sp, "type"));
					directory.upload(a.mdn, a.picture);
				}
				status(out, op, id, data.length > 0 ? "0" : "2", null);
				break;
			}
			case "REMOVEPICTURE":
				a.picture = null;
				directory.removeUpload(a.mdn);
				status(out, op, id, "0", null);
				break;
			case "REPORTABUSE":
			case "CLIENTHIDDEN":
				status(out, op, id, "0", null);
				break;
			case "REQUESTLICENSE":
			case "CHECKPOINTLICENSE":
			case "TERMINATELICENSE": {
				Element lic = children(biz).isEmpty() ? null : child(children(biz).get(0), "LicenseId");
				refusedLicenceRequests.add(op + " " + a.id + " licence " + (lic == null ? "" : lic.getTextContent()));
				status(out, op, id, "2", null);
				break;
			}
			default:
				status(out, op, id, "2", null);
		}
	}

	/** RegistrationResponse: always SUCCESS; the tokens go with REGISTER replies (NoBiz replies carry none). */
	private void registration(Account a, boolean tokens, StringBuilder out) {
		// the handset calls back in 7 days
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String next = f.format(new Date(System.currentTimeMillis() + 7 * 86400000L));
		out.append("<RegistrationResponse casAccountId=\"").append(esc(a.id)).append("\" result=\"SUCCESS\" nextCallbackDate=\"")
				.append(next).append("\" registrationHash=\"").append(a.registrationHash).append("\">");
		if (tokens) {
			out.append("<SecurityTokenList>");
			String[][] t = { { "HSAUTH", a.hsAuth }, { "LEASE", a.lease }, { "PUSHAUTH", a.pushAuth },
					{ "AUTHSEQ", "0000000000000000" } };
			for (String[] kv : t)
				out.append("<SecurityToken name=\"").append(kv[0]).append("\" value=\"").append(kv[1]).append("\"/>");
			out.append("</SecurityTokenList>");
		}
		out.append("</RegistrationResponse>");
	}

	/** INITPROPERTIES until the handset has confirmed a set, then UPDATEPROPERTIES when the file has changed. */
	private void properties(Account a, StringBuilder out) {
		String xml = clientProperties();
		if (xml == null) return;
		String hash = StubServers.hex(StubServers.md5(xml.getBytes(StandardCharsets.UTF_8)));
		if (hash.equals(a.propsAcked)) return;
		String bizId = Integer.toString(nextBizId.getAndIncrement());
		a.propsPending.put(bizId, hash);
		out.append("<Business bizOp=\"").append(a.propsAcked == null ? "INITPROPERTIES" : "UPDATEPROPERTIES")
				.append("\" bizId=\"").append(bizId).append("\">").append(xml).append("</Business>");
	}

	/** The <ClientProperties> element of the properties file, without any licence grant or licence state. */
	String clientProperties() {
		try {
			if (!Files.isRegularFile(propertiesFile)) return null;
			Element root = StubServers.parseXml(Files.readAllBytes(propertiesFile));
			if (root == null || !root.getTagName().equals("ClientProperties")) {
				log(propertiesFile + " is not a <ClientProperties> document");
				return null;
			}
			dropForbidden(root, "");
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(root), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			log("cannot read " + propertiesFile + ": " + e);
			return null;
		}
	}

	private static void dropForbidden(Element parent, String path) {
		for (org.w3c.dom.Node n = parent.getFirstChild(), next; n != null; n = next) {
			next = n.getNextSibling();
			if (n.getNodeType() == org.w3c.dom.Node.COMMENT_NODE) parent.removeChild(n);
		}
		for (Element e : children(parent)) {
			String name = e.getAttribute("name"), root = e.getAttribute("root");
			String p = name.isEmpty() ? path : name.startsWith("[") ? path + name : path.isEmpty() ? name : path + "." + name;
			String first = (root.isEmpty() ? p : root).split("[.\\[]", 2)[0];
			for (String f : FORBIDDEN_ROOTS) {
				if (first.equals(f) && !e.getTagName().equals("Delete")) {
					log("dropped " + e.getTagName() + " " + (root.isEmpty() ? p : root) + " from the client properties");
					parent.removeChild(e);
					e = null;
					break;
				}
			}
			if (e != null) dropForbidden(e, p);
		}
	}

	/** A Status the handset reports in a NoBiz request (ConversationModeJob.writeStatus, UploadPropertiesJob). */
	private void clientStatus(Element s, Account a) {
		String op = attr(s, "bizOp");
		if (op.equals("GETPROPERTIES")) a.uploadedProperties = s.getTextContent();
		String hash = a.propsPending.remove(attr(s, "bizId"));
		if (hash != null && attr(s, "result").equals("0")) a.propsAcked = hash;
		log("status " + op + " " + attr(s, "bizId") + " result " + attr(s, "result") + " from " + a.id);
	}

	private static void status(StringBuilder out, String op, String bizId, String result, String content) {
		out.append("<Status bizOp=\"").append(esc(op)).append("\" bizId=\"").append(esc(bizId)).append("\" result=\"")
				.append(result).append('"');
		if (content == null) out.append("/>");
		else out.append('>').append(content).append("</Status>");
	}

	/** LookupResponse as LookupJob reads it: status and Field CNAM15 / givenname / sn / o. */
	private void lookup(Element l, String op, String bizId, StringBuilder out) {
		Directory.Entry e = directory.find(attr(l, "telno"));
		StringBuilder r = new StringBuilder("<LookupResponse status=\"");
		r.append(e == null ? "ENUMNOTFOUND" : e.hasExtended() ? "SUCCESS" : "ENUMMISSINGEXTENDED").append("\">");
		if (e != null) {
			String[][] fields = { { "CNAM15", e.cnam15() }, { "givenname", e.firstName }, { "sn", e.lastName }, { "o", e.business } };
			for (String[] f : fields)
				if (!f[1].isEmpty()) r.append("<Field name=\"").append(f[0]).append("\">").append(esc(f[1])).append("</Field>");
		}
		status(out, op, bizId, "0", r.append("</LookupResponse>").toString());
	}

	/** CacheSyncResponse as NameCacheSyncJob reads it: rows whose checksum differs from the server's, and the FnF list. */
	private void cacheSync(Element req, Account a, String op, String bizId, StringBuilder out) {
		Map<String, String> crcs = new java.util.HashMap<>();
		for (Element r : children(req)) if (r.getTagName().equals("CacheRow")) crcs.put(attr(r, "id"), attr(r, "crc"));
		StringBuilder r = new StringBuilder();
		synchronized (a) {
			r.append("<CacheSyncResponse newCacheId=\"").append(a.cacheIdHex()).append("\">");
			for (Map.Entry<Integer, Row> e : a.rows.entrySet()) {
				String id = Integer.toString(e.getKey());
				Row row = e.getValue();
				if (row == null) {
					if (crcs.containsKey(id)) r.append("<DeleteCacheRow id=\"").append(id).append("\"/>");
				} else if (!row.crc().equalsIgnoreCase(crcs.getOrDefault(id, ""))) {
					r.append("<UpdateCacheRow id=\"").append(id).append("\"><number>").append(row.number).append("</number><pictureId>")
							.append(row.pictureId).append("</pictureId><name>").append(esc(row.name)).append("</name><firstName>")
							.append(esc(row.firstName)).append("</firstName><lastName>").append(esc(row.lastName))
							.append("</lastName><business>").append(esc(row.business)).append("</business><in-network>")
							.append(row.inNetwork).append("</in-network></UpdateCacheRow>");
				}
			}
			CRC32 fnfCrc = new CRC32();
			for (String n : a.fnf) fnfCrc.update(n.getBytes(StandardCharsets.UTF_8));
			Element fnf = child(req, "FnFCache");
			if (!String.format("%08x", fnfCrc.getValue()).equalsIgnoreCase(attr(fnf, "crc"))) {
				r.append("<UpdateFnFCache size=\"").append(a.fnf.size()).append("\">");
				for (String n : a.fnf) r.append("<number>").append(esc(n)).append("</number>");
				r.append("</UpdateFnFCache>");
			}
		}
		status(out, op, bizId, "0", r.append("</CacheSyncResponse>").toString());
	}

	/** PictureResponse as PictureFetchJob reads it; row -1 is the handset's own picture (empty when it has none). */
	private void picture(Element req, Account a, String op, String bizId, StringBuilder out) {
		Directory.Picture p;
		if (attr(req, "rowId").equals("-1")) {
			p = a.picture;
			if (p == null) {
				status(out, op, bizId, "0", "<PictureResponse pictureId=\"\" mime=\"\"></PictureResponse>");
				return;
			}
		} else {
			p = directory.pictures.get(attr(req, "pictureId").toLowerCase());
			if (p == null) p = directory.pictureFor(attr(req, "mdn"));
		}
		if (p == null) {
			status(out, op, bizId, "2", null);
			return;
		}
		status(out, op, bizId, "0", "<PictureResponse pictureId=\"" + p.id + "\" mime=\"" + esc(p.mime) + "\">"
				+ Base64.getEncoder().encodeToString(p.data) + "</PictureResponse>");
	}

	static void log(String s) {
		if (verbose) System.err.println("[stubs] " + s);
	}
}
