/*
 * Stand-in for the caller-ID service's subscriber directory; not real data and not the real server's store.
 * Read from stubs/data/directory.txt (number|CNAM|first name|last name|business|city|state|picture file|in-network)
 * and stubs/data/pictures/. Pictures uploaded by handsets (SETPICTURE) are kept here in memory.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public final class Directory {
	public static final class Entry {
		public final String number, cnam, firstName, lastName, business, city, state;
		public final Picture picture;
		public final boolean inNetwork;

		Entry(String[] f, Picture picture) {
			number = normalize(f[0]);
			cnam = f[1];
			firstName = f[2];
			lastName = f[3];
			business = f[4];
			city = f[5];
			state = f[6];
			this.picture = picture;
			inNetwork = "1".equals(f[8]) || "true".equalsIgnoreCase(f[8]);
		}

		/** The 15-character caller name: the listed name, else the city and state, as a CNAM gives them. */
		public String cnam15() {
			String n = !cnam.isEmpty() ? cnam : (city + " " + state).trim().toUpperCase();
			return n.length() > 15 ? n.substring(0, 15) : n;
		}

		public boolean hasExtended() {
			return !firstName.isEmpty() || !lastName.isEmpty() || !business.isEmpty();
		}
	}

	public static final class Picture {
		/** 8 lower-case hex digits (CRC32 of the bytes), the form the app keeps picture ids in. */
		public final String id, mime;
		public final byte[] data;

		public Picture(byte[] data, String mime) {
			CRC32 crc = new CRC32();
			crc.update(data);
			this.id = String.format("%08x", crc.getValue());
			this.mime = mime;
			this.data = data;
		}
	}

	private final Map<String, Entry> entries = new LinkedHashMap<>();
	/** Every picture by id: the directory's and the uploaded ones. */
	final Map<String, Picture> pictures = new ConcurrentHashMap<>();
	/** Uploaded pictures by the uploader's 10-digit number. */
	final Map<String, Picture> uploaded = new ConcurrentHashMap<>();

	Directory(Path dataDir) throws IOException {
		for (String line : Files.readAllLines(dataDir.resolve("directory.txt"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = (line + "|||||||||").split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			Picture p = null;
			if (!f[7].isEmpty()) {
				Path file = dataDir.resolve("pictures").resolve(f[7]);
				String name = file.getFileName().toString().toLowerCase();
				p = new Picture(Files.readAllBytes(file), name.endsWith(".png") ? "image/png"
						: name.endsWith(".gif") ? "image/gif" : "image/jpeg");
				pictures.put(p.id, p);
			}
			Entry e = new Entry(f, p);
			entries.put(e.number, e);
		}
	}

	/** The last ten digits of a number (drops +1, 1, 011 and any punctuation). */
	public static String normalize(String number) {
		String d = number == null ? "" : number.replaceAll("[^0-9]", "");
		return d.length() > 10 ? d.substring(d.length() - 10) : d;
	}

	public Entry find(String number) {
		return entries.get(normalize(number));
	}

	/** The picture shown for a number: one its owner uploaded, else the directory's. */
	public Picture pictureFor(String number) {
		Picture p = uploaded.get(normalize(number));
		if (p != null) return p;
		Entry e = find(number);
		return e == null ? null : e.picture;
	}

	void upload(String number, Picture p) {
		pictures.put(p.id, p);
		if (number != null && !number.isEmpty()) uploaded.put(normalize(number), p);
	}

	void removeUpload(String number) {
		if (number != null) uploaded.remove(normalize(number));
	}
}
