/*
 * Runs a whole session against a local XMapDevice and prints each answer. Over the LAN it
 * connects, logs in, fetches the wall list and tries a wrong password. Over the relay it
 * subscribes, signs and logs in. The LAN side is polled: StateThread reports the connection state
 * and ReadData returns null while no packet is ready, so every wait is bounded by a 5 s deadline
 * through check. The relay side is driven by listener callbacks that fill a queue.
 */
package android.zh.libxmap;

import android.zh.libxmap.command.XMapCommand;
import android.zh.libxmap.dtrs.XMapDTRS;
import android.zh.libxmap.dtrs.XMapDTRSListener;
import android.zh.libxmap.lan.EzhNetEvent;
import android.zh.libxmap.lan.EzhPackCacheType;
import android.zh.libxmap.lan.XMapLan;
import android.zh.libxmap.pack.XMapReadPacket;
import android.zh.libxmap.pack.XMapWritePacket;
import android.zh.libxmap.protocol.EControlProtocolBase;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import xmap.device.XMapDevice;

/**
 * The example: a LAN and a relay session against the device stand-in.
 * Run it with: mvn -q test -Dtest=XMapExample
 */
@RunWith(XMapTestRunner.class)
public class XMapExample {
	/** The names of EControLoginResult's codes, 0 to 4. */
	private static final String[] LOGIN_RESULTS = {"ecpRetLoginNone", "ecpRetLoginSuccess",
			"ecpRetLoginPasswordFail", "ecpRetLoginOverload", "ecpRetLoginExistDevice"};
	private final XMapCommand cmd = new XMapCommand();

	@Test
	public void run() throws Exception {
		// try-with-resources closes both device ports at the end, even when a check throws.
		try (XMapDevice device = new XMapDevice("group", "secret", "dev-1", 0, 0)) {
			XMapLan lan = new XMapLan();
			// Init sets the receive size; XMapLanTest shows that a packet larger than this ends
			// the connection.
			lan.Init(EzhPackCacheType.ezhPackCache64K);
			lan.Connect("127.0.0.1", device.getLanPort());
			long end = System.currentTimeMillis() + 5000;
			// Spins on StateThread until the connected event; check throws once 5 s have passed.
			while (lan.StateThread() != EzhNetEvent.ezhNetEventConnected)
				check(System.currentTimeMillis() < end, "LAN connect");
			print("LAN login", lanAsk(lan, cmd.login("group", "secret", "phone")));
			print("LAN getWallList", lanAsk(lan, cmd.getWallList()));
			// The device answers a wrong password with a login result rather than closing, so the
			// same connection carries on.
			print("LAN login, wrong password", lanAsk(lan, cmd.login("group", "wrong", "phone")));
			lan.destory();

			BlockingQueue<Object> events = new LinkedBlockingQueue<>();
			// XMapDTRS finds the relay through this property, so it must be set before
			// connectXMap.
			System.setProperty("hxkong.yun.dispatch", "127.0.0.1:" + device.getRelayPort());
			XMapDTRS dtrs = new XMapDTRS();
			dtrs.addListener(new XMapDTRSListener() {
				public void devuuid_subscr_success() { events.add("subscribed"); }
				public void sign_success() { events.add("signed"); }
				public void new_data(byte[] buff) { events.add(buff); }
				public void abnormal_communication(int errid, String msg) { events.add("abnormal " + errid); }
				public void disconnect() { events.add("disconnect"); }
			});
			dtrs.init("dpid", "dev-1");
			dtrs.connectXMap();
			// Subscription must succeed before sign, and sign must succeed before login is sent,
			// as XMapDTRSTest also requires.
			check("subscribed".equals(events.poll(5, TimeUnit.SECONDS)), "relay subscription");
			dtrs.sign();
			check("signed".equals(events.poll(5, TimeUnit.SECONDS)), "relay sign");
			dtrs.sendPack(cmd.login("group", "secret", "phone"));
			Object answer = events.poll(5, TimeUnit.SECONDS);
			check(answer instanceof byte[], "relay login");
			print("relay login", (byte[]) answer);
			dtrs.destory();
		}
	}

	/**
	 * Sends one packet and busy-polls ReadData for its answer. It fails after 5 s or as soon as
	 * the state is disconnect, and it takes the next packet read to be this request's answer.
	 */
	private static byte[] lanAsk(XMapLan lan, XMapWritePacket pk) throws Exception {
		check(lan.sendPack(pk), "LAN send");
		long end = System.currentTimeMillis() + 5000;
		byte[] answer;
		while ((answer = lan.ReadData()) == null) {
			check(System.currentTimeMillis() < end && lan.StateThread() != EzhNetEvent.ezhNetEventDisconnect, "LAN answer");
		}
		return answer;
	}

	private static void print(String step, byte[] answer) {
		XMapReadPacket rp = new XMapReadPacket(answer);
		short id = rp.readShort();
		// A JSON answer (ecpuSToCJsonCommand) carries a string. Any other answer is read as a
		// login result and named through LOGIN_RESULTS: 2 prints ecpRetLoginPasswordFail, and a
		// code outside 0..4 throws ArrayIndexOutOfBoundsException.
		String rest = id == EControlProtocolBase.ecpuSToCJsonCommand ? rp.readString() : LOGIN_RESULTS[rp.readInt()];
		System.out.println(step + ": " + id + " " + rest);
	}

	/**
	 * Throws AssertionError so that JUnit fails the run and names the step that failed.
	 */
	private static void check(boolean ok, String step) {
		if (!ok)
			throw new AssertionError("no answer in time: " + step);
	}
}
