/*
 * Stand-in for the file download servers; not the real servers:
 *  - the CityID city-database server of cityid/DbDownloader (prefs "CityID" DB_URL or CarrierServer.getDownloadUrl(),
 *    http://download.example/cdldb/<carrier>/cityid.cdl): HEAD with If-Modified-Since -> 304 when the file is not
 *    newer, else 200; GET -> 200 with the file and Last-Modified; 404 when there is no file;
 *  - the ECID downloads of UpdateDBJob (Ops.CdlUrl) and UpdateAppJob (Ops.AppUrl): plain GET.
 * Any *.cdl path serves the app's own database (src/main/assets/cityid.cdl, read at run time, or -Dstubs.cdl);
 * other names are served from stubs/data/downloads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class CityIdDbServer implements HttpHandler {
	private final Path cdl, downloads;

	CityIdDbServer(Path cdl, Path downloads) {
		this.cdl = cdl;
		this.downloads = downloads;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Path file = name.endsWith(".cdl") ? cdl : downloads.resolve(name);
		if (!method.equals("GET") && !method.equals("HEAD")) {
			StubServers.send(ex, 405, null, null);
			return;
		}
		if (name.isEmpty() || name.startsWith(".") || !Files.isRegularFile(file)) {
			StubServers.send(ex, 404, null, null);
			return;
		}
		long modified = Files.getLastModifiedTime(file).toMillis() / 1000;
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (modified <= ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
					StubServers.send(ex, 304, null, null);
					return;
				}
			} catch (RuntimeException e) { }
		}
		ex.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(modified).atZone(ZoneOffset.UTC)));
		CasServer.log(method + " " + path + " -> " + file);
		StubServers.send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
	}
}
