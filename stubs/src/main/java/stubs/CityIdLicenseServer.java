/*
 * Stand-in for the CityID licence server; not the real server.
 * cityid/LicenseRequestService POSTs the device-info text with its request in headers (Operation, SKU, License-ID,
 * Action-Source, ...) to prefs "CityID" LICENSE_URL or CarrierServer.getServerUrl()
 * (https://<carrier>.license.example/CityIdLicenseServer/CityIDServlet). This grants nothing: every request is
 * answered with HS-State 6 (the service's refusal: event 33, CityID disabled), with the SKU and License-ID headers
 * the service requires, and the licence offers (License1..N: id,product,type,price cents,duration) of
 * stubs/data/cityid-licenses.txt. LicenseResetService's GET is refused with 403.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CityIdLicenseServer implements HttpHandler {
	private final Path offersFile;
	/** Each request seen: "Operation=<n> License-ID=<n> SKU=<s> Action-Source=<n>". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	CityIdLicenseServer(Path offersFile) {
		this.offersFile = offersFile;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StubServers.readAll(ex.getRequestBody());
		String op = ex.getRequestHeaders().getFirst("Operation");
		String sku = ex.getRequestHeaders().getFirst("SKU");
		String licenseId = ex.getRequestHeaders().getFirst("License-ID");
		requests.add("Operation=" + op + " License-ID=" + licenseId + " SKU=" + sku + " Action-Source="
				+ ex.getRequestHeaders().getFirst("Action-Source"));
		CasServer.log("CityID licence request refused: operation " + op + ", licence " + licenseId);
		if (!"POST".equals(ex.getRequestMethod())) {
			StubServers.send(ex, 403, null, null);
			return;
		}
		int id = 0;
		try {
			id = Math.max(0, Integer.decode(licenseId.trim()));
		} catch (RuntimeException e) { }
		ex.getResponseHeaders().set("SKU", sku != null && sku.indexOf('-') >= 0 ? sku : "1-0");
		ex.getResponseHeaders().set("HS-State", "6");
		ex.getResponseHeaders().set("License-ID", Integer.toString(id));
		int n = 0;
		if (Files.isRegularFile(offersFile)) {
			for (String line : Files.readAllLines(offersFile, StandardCharsets.UTF_8))
				if (!line.isBlank() && !line.startsWith("#")) ex.getResponseHeaders().set("License" + (++n), line.trim());
		}
		StubServers.send(ex, 200, "text/plain", null);
	}
}
