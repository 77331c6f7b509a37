/*
 * Tests NetActive's device-id handling, its saved configuration, its service URL and method
 * setters, and register's result codes, all under Robolectric. setUp gives the fake device a phone
 * permission, a device id, a Wi-Fi MAC address and an account, so the ids checked below come from
 * fixed inputs. The register tests point the static service URL at either the local
 * RegistrationServer stub, which always refuses, or a port with nothing listening. The register
 * helper turns the callback's error code into a return value through a one-slot queue.
 */
package com.gardanex.netactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.server.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class NetActiveTest {
	/**
	 * Name of the account added in setUp; the first test expects it saved as the configuration's
	 * userName.
	 */
	private static final String USER = "user@example.com";
	/**
	 * Four dash-separated groups; the shorter "ABCD-1234" and "" are the forms the PSN test
	 * expects to be rejected.
	 */
	private static final String PSN = "abcd-1234-efgh-567";

	private Context context;

	@Before
	public void setUp()
	{
		final Application application = RuntimeEnvironment.getApplication();
		context = application;
		// The permission, the device id, the MAC address and the account set below are the fixed
		// device state that the expected mainId "2F84BC681C7CBB06" is checked against.
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");

		final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("02:00:00:aa:bb:cc");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		// Robolectric's shadow AccountManager holds this account for the whole test, with type
		// "com.example".
		shadowOf(AccountManager.get(context)).addAccount(new Account(USER, "com.example"));
	}

	@Test
	public void checkRegisterStateFillsAndSavesTheDeviceIdsAndUser()
	{
		final ActiveConfiguration given = new ActiveConfiguration();
		// A fresh configuration is expected to give false, yet the same call fills mainId and
		// secondaryId in the object passed in.
		assertFalse(NetActive.checkRegisterState(context, given));
		assertEquals("2F84BC681C7CBB06", given.mainId);
		assertNotEquals(given.mainId, given.secondaryId);

		// Reading back proves that checkRegisterState saved both ids and the account name, not
		// just set them on the object.
		final ActiveConfiguration loaded = NetActive.loadConfiguration(context);
		assertEquals(USER, loaded.userName);
		assertEquals(given.mainId, loaded.mainId);
		assertEquals(given.secondaryId, loaded.secondaryId);

		// Null context and configuration are expected to give false rather than throw.
		assertFalse(NetActive.checkRegisterState(null, null));
	}

	@Test
	public void aStoredKeyStillHasToPassTheKeyCheck()
	{
		final ActiveConfiguration stored = NetActive.loadConfiguration(context);
		stored.regKey = "ABCD-EFGH-IJKL-MNO";
		NetActive.saveConfiguration(context, stored);
		assertEquals(stored.regKey, NetActive.loadConfiguration(context).regKey);

		// The key survives a save and load round trip, but with a null configuration
		// checkRegisterState still answers false, so a stored key alone does not count as
		// registered.
		assertFalse(NetActive.checkRegisterState(context, null));
	}

	@Test
	public void aBlankServiceUrlOrMethodKeepsThePreviousOne()
	{
		// The URL is static and so shared across tests; setServiceUrl returns it trimmed, and the
		// tests that reach the network set it first.
		assertEquals("http://127.0.0.1:8781/register", NetActive.setServiceUrl(" http://127.0.0.1:8781/register "));
		assertEquals("http://127.0.0.1:8781/register", NetActive.setServiceUrl("  "));

		assertEquals("registerDevice", NetActive.setServiceMethod("registerDevice"));
		// Null, like the blank URL above, leaves the previous value in place and returns it.
		assertEquals("registerDevice", NetActive.setServiceMethod(null));
	}

	@Test
	public void registerIsRefusedByTheRegistrationService() throws Exception
	{
		// Port 0 lets the system pick a free port; this stub answers every call with errorCode -2
		// and an empty keyCode.
		final HttpServer server = RegistrationServer.start(0);
		try {
			NetActive.setServiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/register");
			final ActiveConfiguration configuration = new ActiveConfiguration();
			// Fills in the device ids before register sends the configuration.
			NetActive.checkRegisterState(context, configuration);
			configuration.psn = PSN;

			assertEquals(NetActiveFeedback.ERRCODE_USED_PSN, register(configuration));
			// After the refusal the in-memory regKey stays null, while the saved copy below holds
			// "" for both regKey and psn.
			assertNull(configuration.regKey);
			final ActiveConfiguration saved = NetActive.loadConfiguration(context);
			assertEquals("", saved.regKey);
			assertEquals("", saved.psn);
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	public void registerChecksThePsnBeforeAnyRequest() throws Exception
	{
		// Nothing listens at this URL, so getting ERRCODE_INVALID_PSN rather than ERRCODE_NETWORK
		// shows the PSN is rejected before any request is made.
		NetActive.setServiceUrl(urlWithNothingListening());
		final ActiveConfiguration configuration = new ActiveConfiguration();

		configuration.psn = "";
		assertEquals(NetActiveFeedback.ERRCODE_INVALID_PSN, register(configuration));

		configuration.psn = "ABCD-1234";
		assertEquals(NetActiveFeedback.ERRCODE_INVALID_PSN, register(configuration));
	}

	@Test
	public void registerWithNothingListeningIsANetworkError() throws Exception
	{
		NetActive.setServiceUrl(urlWithNothingListening());
		final ActiveConfiguration configuration = new ActiveConfiguration();
		configuration.psn = PSN;

		assertEquals(NetActiveFeedback.ERRCODE_NETWORK, register(configuration));
	}

	private int register(ActiveConfiguration configuration) throws InterruptedException
	{
		// Capacity 1: add throws IllegalStateException inside the callback if a second code
		// arrives before poll takes the first.
		final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
		NetActive.register(context, NetActive.GARDANEX_TOUCH_PEN, (errCode, answered) -> codes.add(errCode), configuration);

		// Waits at most 30 seconds; a null result then fails the assertNotNull, so a callback that
		// never comes fails the test instead of hanging it.
		final Integer code = codes.poll(30, TimeUnit.SECONDS);
		assertNotNull("no feedback from register", code);
		return code;
	}

	private static String urlWithNothingListening() throws Exception
	{
		// Binds a free loopback port and closes it on return, so nothing listens at that URL
		// unless another process takes the port in the meantime.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/register";
		}
	}
}
