package com.talmelix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.ecid.PropertySet;

import stubs.StubServers;

/**
 * Test support: starts the stand-in servers of stubs/ on this machine and points the app's settings at them
 * (the host names are mapped to 127.0.0.1 by the hosts file in the surefire argLine). Close it after the test.
 */
public final class StandIns {

	private StandIns() {
	}

	public static StubServers start() throws IOException {
		return pointAt(StubServers.start());
	}

	/**
	 * As start(), with the stand-ins' data copied to a temporary directory whose client-properties.xml also holds the
	 * given <ClientProperties> children (a server that offers more, e.g. an app update).
	 */
	public static StubServers start(String moreClientProperties) throws IOException {
		Path data = StubServers.findDataDir(), copy = Files.createTempDirectory("stubs-data");
		copy.toFile().deleteOnExit();
		try (java.util.stream.Stream<Path> files = Files.walk(data)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = copy.resolve(data.relativize(f).toString());
				if (!Files.isDirectory(to)) Files.copy(f, to);
				to.toFile().deleteOnExit();
			}
		}
		Path props = copy.resolve("client-properties.xml");
		Files.writeString(props, Files.readString(props).replace("</ClientProperties>", moreClientProperties + "</ClientProperties>"));
		System.setProperty("stubs.cdl", data.resolve("../../src/main/assets/cityid.cdl").normalize().toString());
		return pointAt(StubServers.start(copy, 0, 0, 0));
	}

	private static StubServers pointAt(StubServers servers) {
		PropertySet props = PropertySet.getInstance();
		props.setInt("Ops.Host.DefPort", servers.httpsPort);
		props.setString("Ops.CdlUrl", ";cas;" + servers.httpPort + ";cdldb/cityid.cdl");
		props.setString("Ops.AppUrl", ";cas;" + servers.httpPort + ";ECID.apk");
		CityIdApplication.setAppString("LICENSE_URL", "https://license.lookup-service.example:" + servers.httpsPort
				+ "/CityIdLicenseServer/CityIDServlet");
		CityIdApplication.setAppString("DB_URL", "http://download.example:" + servers.httpPort + "/cdldb/cityid.cdl");
		return servers;
	}

	/**
	 * Gives the app's warm socket a free UDP port of its own (Ops.Host.WsPort) and returns it. The app binds its socket
	 * to the port number it pings (WarmSocketConnector.openSocket), so on one machine it cannot use the stand-in's port:
	 * push to 127.0.0.1 at this port with warmSocket.pushRow(account, number, -1, address).
	 */
	public static int appWarmSocketPort() throws IOException {
		int port;
		try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		PropertySet.getInstance().setInt("Ops.Host.WsPort", port);
		return port;
	}

	/**
	 * Stops the stand-ins and drops the app singletons that keep the finished test's context, so the next test's App
	 * starts from its own files (Robolectric keeps static fields between tests).
	 */
	public static void stop(StubServers servers) throws Exception {
		servers.close();
		reset();
	}

	/** Drops the app singletons that keep a finished test's context (as stop does, for tests without stand-ins). */
	public static void reset() throws Exception {
		String[][] singletons = { { "com.talmelix.ecid.PropertySet", "instance" },
				{ "com.talmelix.ecid.rps.RequestProcessor", "instance" }, { "com.talmelix.ecid.EcidCache", "instance" },
				{ "com.talmelix.network.MobileHipriConnectionManager", "instance" } };
		for (String[] s : singletons) {
			java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
