package com.talmelix.ecid.rps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.talmelix.StandIns;
import com.talmelix.ecid.PropertySet;

import stubs.StubServers;

/** The rules the server jobs rest on: failover and retry, the auth hash, reply parsing. */
@RunWith(RobolectricTestRunner.class)
public class RpsRulesTest {
	StubServers servers;
	Application app;
	PropertySet props;
	JobRunner rps;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		servers = StandIns.start();
		props = PropertySet.getInstance();
		rps = new JobRunner(app);
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stop(servers);
	}

	static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** The registration the callback alarm starts (ECIDBroadcastReceiver.handleCallbackRegister). */
	Intent callbackRegistration() {
		return rps.job("RegisterJob").putExtra("actionsource", 10306).putExtra("retry", true).putExtra("persistent", true);
	}

	@Test
	public void failoverTakesTheNextHostAndTheRetryAlarmRunsThePersistedJob() throws Exception {
		rps.register();
		String dead = "cas:" + closedPort();
		props.setString("Ops.Host.DefName", dead + ";cas");
		assertEquals(0, rps.run(callbackRegistration(), "notifycontainer"));
		assertEquals(1, RequestProcessor.getInstance().getFailoverCount());

		// every host down: the job stays queued and saved, and the retry alarm is armed
		props.setString("Ops.Host.DefName", dead);
		RequestProcessor.getInstance().resetFailover();
		assertEquals(-4, rps.run(callbackRegistration()));
		assertTrue(props.getKeys("RPS.RequestList").length > 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
		assertNotNull(retry);

		// after a restart the queue is read back from the properties; the alarm runs it once the host is back
		RequestProcessor.instance = null;
		assertEquals(0, RequestProcessor.getInstance().loadState());
		assertTrue(RequestProcessor.getInstance().isActionPending("RegisterJob"));
		props.setString("Ops.Host.DefName", "cas");
		int before = servers.cas.requests.size();
		retry.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		rps.await(shadowOf(app).getNextStartedService(), null);
		assertTrue(servers.cas.requests.size() > before);
		assertEquals(0, props.getKeys("RPS.RequestList").length);
	}

	@Test
	public void requestsCarryTheAuthHashOfTheHandsetToken() throws Exception {
		Intent lookup = rps.job("LookupJob").putExtra("telno", "2125550187").putExtra("extendedOnly", "true");
		assertEquals(-20, rps.run(lookup));
		assertTrue(servers.cas.requests.isEmpty());
		rps.register();
		String seq = props.getString("Private.st.sq");
		assertEquals(0, rps.run(rps.job("LookupJob").putExtra("telno", "2125550187").putExtra("extendedOnly", "true")));
		assertEquals(0, servers.cas.authMismatches.get());
		assertTrue(props.getString("Private.st.sq").compareTo(seq) > 0);
		props.setString("Private.st.ha", "00112233445566778899aabbccddeeff");
		rps.run(rps.job("LookupJob").putExtra("telno", "2125550187").putExtra("extendedOnly", "true"));
		assertEquals(1, servers.cas.authMismatches.get());
	}

	static String reply(String registration) {
		return "<EcidServerResponse>" + registration + "</EcidServerResponse>";
	}

	@Test
	public void registrationRepliesAreCheckedAndApplied() throws Exception {
		assertEquals(-8, RequestJob.processResponseString(app, reply("<RegistrationResponse result=\"SUCCESS\" nextCallbackDate=\"NEVER\"/>")));
		assertEquals(-13, RequestJob.processResponseString(app, reply("<RegistrationResponse casAccountId=\"A\" result=\"DENIED\" nextCallbackDate=\"NEVER\"/>")));
		assertEquals(-8, RequestJob.processResponseString(app, reply("<RegistrationResponse casAccountId=\"A\" result=\"SUCCESS\" nextCallbackDate=\"someday\"/>")));
		assertNull(props.getString("State.CasAccountID"));
		assertEquals(-8, RequestJob.processResponseString(app, reply("<Business bizOp=\"UPDATEPROPERTIES\" bizId=\"1\"/>")));
		assertEquals(-8, RequestJob.processResponseString(app, reply("<Business bizOp=\"NOSUCHOP\" bizId=\"1\"/>")));

		// AUTHWAIT drops every token before storing the new ones; a future callback date arms the callback alarm
		props.setString("Private.st.pa", "0a0b");
		java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		String nextWeek = utc.format(new java.util.Date(System.currentTimeMillis() + 7 * 86400000L));
		assertEquals(1, RequestJob.processResponseString(app, reply("<RegistrationResponse casAccountId=\"A\" result=\"AUTHWAIT\""
				+ " nextCallbackDate=\"" + nextWeek + "\"><SecurityTokenList><SecurityToken name=\"HSAUTH\" value=\"0c0d\"/>"
				+ "</SecurityTokenList></RegistrationResponse>")));
		assertEquals("A", props.getString("State.CasAccountID"));
		assertEquals("0c0d", props.getString("Private.st.ha"));
		assertNull(props.getString("Private.st.pa"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals("com.talmelix.CALLBACK_REGISTER",
				shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	@Test
	public void aReplyWithAnotherRootElementIsRefused() throws Exception {
		HttpsServer wrong = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		wrong.setHttpsConfigurator(new HttpsConfigurator(StubServers.sslContext(servers.dataDir.resolve("stub-keystore.p12"))));
		wrong.createContext("/", ex -> {
			byte[] body = "<EcidHandsetResponse><RegistrationResponse casAccountId=\"A\" result=\"SUCCESS\" nextCallbackDate=\"NEVER\"/></EcidHandsetResponse>"
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		wrong.start();
		try {
			Intent register = rps.job("RegisterJob").putExtra("urlPort", Integer.toString(wrong.getAddress().getPort()));
			assertEquals(-8, rps.run(register));
			assertNull(props.getString("State.CasAccountID"));
		} finally {
			wrong.stop(0);
		}
	}
}
