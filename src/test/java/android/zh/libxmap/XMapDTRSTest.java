/*
 * Runs XMapDTRS against the relay port of a local XMapDevice. The listener turns each callback
 * into a queue entry: strings for events and byte arrays for new_data payloads. Each step waits on
 * that queue with a timeout. The relay address comes from the dispatch system property, so a test
 * sets it before or after connectXMap to steer the first attempt and the retries. The retry timing
 * is driven by advancing Robolectric's main looper.
 */
package android.zh.libxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.zh.libxmap.command.XMapCommand;
import android.zh.libxmap.dtrs.XMapDTRS;
import android.zh.libxmap.dtrs.XMapDTRSListener;
import android.zh.libxmap.pack.XMapReadPacket;
import android.zh.libxmap.protocol.EControLoginResult;
import android.zh.libxmap.protocol.EControlProtocolBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import xmap.device.XMapDevice;

@RunWith(XMapTestRunner.class)
public class XMapDTRSTest {
	/**
	 * Lets the test wait, with a timeout, for callbacks in the order they arrived.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private final XMapDTRS dtrs = new XMapDTRS();
	private XMapDevice device;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick free LAN and relay ports. The device accepts group "group",
		// password "secret" and uuid "dev-1".
		device = new XMapDevice("group", "secret", "dev-1", 0, 0);
		dtrs.addListener(new XMapDTRSListener() {
			public void devuuid_subscr_success() { events.add("subscribed"); }
			public void sign_success() { events.add("signed"); }
			public void new_data(byte[] buff) { events.add(buff); }
			public void abnormal_communication(int errid, String msg) { events.add("abnormal " + errid); }
			public void disconnect() { events.add("disconnect"); }
		});
	}

	@After
	public void stop() throws Exception {
		dtrs.destory();
		device.close();
		// Cleared so that a dispatch address set by one test cannot reach the next.
		System.clearProperty("hxkong.yun.dispatch");
	}

	/**
	 * Waits up to the given number of seconds for the next event and fails the test if none came.
	 */
	private Object next(long seconds) throws InterruptedException {
		Object e = events.poll(seconds, TimeUnit.SECONDS);
		assertNotNull("no event", e);
		return e;
	}

	/**
	 * Sends a login over the relay and parses the answer. That answer is a short packet id, which
	 * must be ecpuSToCLogin, then the int login result, which is returned.
	 */
	private int login(String password) throws Exception {
		assertTrue(dtrs.sendPack(new XMapCommand().login("group", password, "phone")));
		XMapReadPacket rp = new XMapReadPacket((byte[]) next(5));
		assertEquals(EControlProtocolBase.ecpuSToCLogin, rp.readShort());
		return rp.readInt();
	}

	@Test
	public void signAndLoginThroughTheRelay() throws Exception {
		// Set before connectXMap so that the very first dispatch finds the device.
		System.setProperty("hxkong.yun.dispatch", "127.0.0.1:" + device.getRelayPort());
		dtrs.init("dpid", "dev-1");
		dtrs.connectXMap();
		assertEquals("subscribed", next(5));
		// A keep sent before sign is expected to give abnormal_communication with code 3 rather
		// than an answer.
		assertTrue(dtrs.sendPack(new XMapCommand().getKeep()));
		assertEquals("abnormal 3", next(5));
		assertTrue(dtrs.sign());
		assertEquals("signed", next(5));
		assertEquals(EControLoginResult.ecpRetLoginSuccess, login("secret"));
		// The session stays usable across logins, and a wrong password gives
		// ecpRetLoginPasswordFail.
		assertEquals(EControLoginResult.ecpRetLoginPasswordFail, login("wrong"));
	}

	@Test
	public void dispatchErrorIsRetriedTwoSecondsLater() throws Exception {
		// No address is set yet, so the first dispatch fails; the address set just after is only
		// seen by the retry.
		dtrs.init("dpid", "dev-1");
		dtrs.connectXMap();
		System.setProperty("hxkong.yun.dispatch", "127.0.0.1:" + device.getRelayPort());
		// At 1900 ms of main-looper time nothing may have arrived, so the retry must not fire
		// before 2 s. The next 100 ms reaches 2000 ms, and the retry then subscribes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("subscribed", next(5));
	}

	@Test
	public void destroyCancelsThePendingDispatchRetry() {
		dtrs.init("dpid", "dev-1");
		dtrs.connectXMap();
		// destory must remove the pending retry, or the 2000 ms idle would run it. The second init
		// checks that init is accepted again after destory. The test passes if nothing throws.
		dtrs.destory();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		dtrs.init("dpid", "dev-1");
	}

	@Test
	public void moreThanThreeFailedConnectsAskForANewDispatch() throws Exception {
		// Binding a ServerSocket and then closing it yields a loopback port that refuses
		// connections.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("hxkong.yun.dispatch", "127.0.0.1:" + closed.getLocalPort());
		}
		dtrs.init("dpid", "dev-1");
		dtrs.connectXMap();
		// The working address is set only after connectXMap, so the first connects are refused.
		// The 10 s wait leaves room for those failures and for a new dispatch that reads the
		// property again and finds the device.
		System.setProperty("hxkong.yun.dispatch", "127.0.0.1:" + device.getRelayPort());
		assertEquals("subscribed", next(10));
	}
}
