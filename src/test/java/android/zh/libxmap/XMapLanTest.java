/*
 * Tests XMapLan's framing against a plain loopback ServerSocket. Every packet goes out, and comes
 * in, behind a 4-byte little-endian length. XMapLan is driven by polling StateThread, which gives
 * one event per call and ezhNetNoEvent when there is none. Each test ends with destory.
 */
package android.zh.libxmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.zh.libxmap.command.XMapCommand;
import android.zh.libxmap.lan.EzhNetEvent;
import android.zh.libxmap.lan.XMapLan;
import android.zh.libxmap.pack.XMapWritePacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(XMapTestRunner.class)
public class XMapLanTest {
	private final XMapLan lan = new XMapLan();

	@After
	public void destroy() {
		lan.destory();
	}

	private void await(EzhNetEvent wanted) {
		long end = System.currentTimeMillis() + 8000;
		EzhNetEvent e;
		// Any event other than ezhNetNoEvent or the wanted one fails at once, so an unexpected
		// disconnect is never skipped over. The wait is capped at 8 s.
		while ((e = lan.StateThread()) != wanted)
			assertTrue("waiting for " + wanted + ", got " + e, System.currentTimeMillis() < end && e == EzhNetEvent.ezhNetNoEvent);
	}

	/**
	 * Builds the wire form, the length as 4 little-endian bytes followed by the payload; frame(1,
	 * 2) gives 02 00 00 00 01 02.
	 */
	private static byte[] frame(byte... payload) {
		int n = payload.length;
		// copyOf pads the header with zeros to 4 + n, so the payload can be copied in after it.
		byte[] f = Arrays.copyOf(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)}, 4 + n);
		System.arraycopy(payload, 0, f, 4, n);
		return f;
	}

	@Test
	public void sendsAndReadsFramedPackets() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			lan.Init(1024);
			lan.SetBigSockCache(65536);
			lan.Connect("127.0.0.1", server.getLocalPort());
			await(EzhNetEvent.ezhNetEventConnected);
			try (Socket peer = server.accept()) {
				XMapWritePacket pk = new XMapCommand().login("group", "admin", "phone");
				assertTrue(lan.sendPack(pk));
				DataInputStream in = new DataInputStream(peer.getInputStream());
				// getBuff can be longer than what was written, so only the first getBuffSize bytes
				// are expected on the wire.
				byte[] got = new byte[4 + pk.getBuffSize()];
				in.readFully(got);
				assertArrayEquals(frame(Arrays.copyOf(pk.getBuff(), pk.getBuffSize())), got);

				OutputStream out = peer.getOutputStream();
				// Two frames, of 6 and 5 bytes, are written in one call to check that XMapLan
				// splits the stream. ReadData gives {1, 2}, then {3}, then null.
				byte[] two = Arrays.copyOf(frame((byte) 1, (byte) 2), 6 + 5);
				System.arraycopy(frame((byte) 3), 0, two, 6, 5);
				out.write(two);
				byte[] first;
				long end = System.currentTimeMillis() + 5000;
				while ((first = lan.ReadData()) == null && System.currentTimeMillis() < end)
					lan.StateThread();
				assertArrayEquals(new byte[] {1, 2}, first);
				assertArrayEquals(new byte[] {3}, lan.ReadData());
				assertNull(lan.ReadData());
			}
			// Closing the peer at the end of the try must show up as ezhNetEventDisconnect, after
			// which send returns false.
			await(EzhNetEvent.ezhNetEventDisconnect);
			assertTrue(!lan.send(new byte[] {1}, 1));
		}
	}

	@Test
	public void packetOverTheInitSizeDisconnects() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A size of 4 against a 5-byte payload tests the limit: the client must disconnect and
			// deliver nothing.
			lan.Init(4);
			lan.Connect("127.0.0.1", server.getLocalPort());
			await(EzhNetEvent.ezhNetEventConnected);
			try (Socket peer = server.accept()) {
				peer.getOutputStream().write(frame(new byte[5]));
				await(EzhNetEvent.ezhNetEventDisconnect);
				assertNull(lan.ReadData());
			}
		}
	}

	@Test
	public void refusedConnectGivesConnectTimeout() throws Exception {
		int port;
		// The port is freed before Connect, so the connection is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		lan.Connect("127.0.0.1", port);
		await(EzhNetEvent.ezhNetEventConnectTimeout);
		// The timeout event is reported only once; the next poll finds no event.
		assertEquals(EzhNetEvent.ezhNetNoEvent, lan.StateThread());
	}
}
