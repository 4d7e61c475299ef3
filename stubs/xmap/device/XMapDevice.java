/*
 * Stand-in for an XMap control device, and for the McuYun cloud relay that reaches it: it serves
 * XMapLan on a LAN port (a 4-byte little-endian length, then the packet) and the McuYun
 * replacement on a relay port (its own framing), and answers keep, login and JSON commands on
 * both. Through the relay it also plays the sign and encrypted data frames of XMapSendDTRS and
 * XMapRecvDTRS. Left out of the library's jar; the example and tests start it in their own JVM.
 */
package xmap.device;

import android.zh.libxmap.ext.XMapMd5;
import android.zh.libxmap.ext.XMapTransCrypt;
import android.zh.libxmap.pack.XMapReadPacket;
import android.zh.libxmap.pack.XMapWritePacket;
import android.zh.libxmap.protocol.EControLoginResult;
import android.zh.libxmap.protocol.EControlProtocolBase;

import hxkong.yun.McuYun;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class XMapDevice implements AutoCloseable {
	private final String groupName, password, uuid;
	private final ServerSocket lan, relay;
	private final Map<Integer, String> keys = new ConcurrentHashMap<>();
	private final AtomicInteger lastKeyID = new AtomicInteger();
	private final XMapTransCrypt crypt = new XMapTransCrypt();

	/** Listens on both ports of the loopback address; 0 picks a free port. */
	public XMapDevice(String groupName, String password, String uuid, int lanPort, int relayPort) throws IOException {
		this.groupName = groupName;
		this.password = password;
		this.uuid = uuid;
		lan = new ServerSocket(lanPort, 50, InetAddress.getLoopbackAddress());
		relay = new ServerSocket(relayPort, 50, InetAddress.getLoopbackAddress());
		accept(lan, false);
		accept(relay, true);
	}

	public int getLanPort() {
		return lan.getLocalPort();
	}

	public int getRelayPort() {
		return relay.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		lan.close();
		relay.close();
	}

	private void accept(ServerSocket server, boolean isRelay) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s, isRelay), "XMapDevice client");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "XMapDevice");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s, boolean isRelay) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				if (isRelay) {
					int type = in.readByte();
					String to = in.readUTF();
					byte[] buf = new byte[in.readInt()];
					in.readFully(buf);
					byte[] answer = !to.equals(uuid) ? null : type == McuYun.FRAME_DATA ? relayFrame(buf) : new byte[0];
					if (answer != null) {
						out.writeByte(type);
						out.writeUTF(uuid);
						out.writeInt(answer.length);
						out.write(answer);
					}
				} else {
					byte[] buf = new byte[Integer.reverseBytes(in.readInt())];
					in.readFully(buf);
					byte[] answer = control(buf);
					if (answer != null) {
						out.writeInt(Integer.reverseBytes(answer.length));
						out.write(answer);
					}
				}
				out.flush();
			}
		} catch (Exception e) {
			// the peer went away
		}
	}

	/** A relay frame of XMapSendDTRS; gives the frame XMapRecvDTRS reads, or null for none. */
	byte[] relayFrame(byte[] buf) throws Exception {
		XMapReadPacket rp = new XMapReadPacket(buf);
		XMapWritePacket wp = new XMapWritePacket(9);
		byte type = rp.readUnsignedChar();
		if (type == 0) {
			int requestID = rp.readInt();
			int keyID = lastKeyID.incrementAndGet();
			keys.put(keyID, new String(rp.readByte(32), "US-ASCII"));
			wp.writeUnsignedChar((byte) 0x10);
			wp.writeInt(requestID);
			wp.writeInt(keyID);
		} else if (type == 1) {
			int keyID = rp.readInt();
			String key = keys.get(keyID);
			byte[] plain = key == null ? null : crypt.decrypt(key, Arrays.copyOfRange(buf, 5, buf.length));
			if (key == null || plain == null || plain.length < 4 || new XMapReadPacket(plain).readInt() != keyID) {
				wp.writeUnsignedChar((byte) (key == null ? 0xFF : 0xFE));
				wp.writeInt(keyID);
			} else {
				byte[] answer = control(Arrays.copyOfRange(plain, 4, plain.length));
				if (answer == null)
					return null;
				XMapWritePacket inner = new XMapWritePacket(answer.length + 4);
				inner.writeInt(keyID);
				inner.writeByte(answer);
				byte[] sealed = crypt.encrypt(key, inner.getBuff());
				wp.writeInit(sealed.length + 5);
				wp.writeUnsignedChar((byte) 0x11);
				wp.writeInt(keyID);
				wp.writeByte(sealed);
			}
		} else
			return null;
		return Arrays.copyOf(wp.getBuff(), wp.getBuffSize());
	}

	/** A control packet; gives the answer, or null for none. */
	byte[] control(byte[] buf) throws Exception {
		XMapReadPacket rp = new XMapReadPacket(buf);
		short id = rp.readShort();
		XMapWritePacket wp;
		if (id == EControlProtocolBase.ecpnCToSKeep) {
			wp = new XMapWritePacket(2);
			wp.writeShort(EControlProtocolBase.ecpnSToCKeep);
		} else if (id == EControlProtocolBase.ecpuCToSLogin) {
			boolean ok = rp.readString().equals(groupName)
					&& rp.readString().equals(password.isEmpty() ? "" : XMapMd5.getMD5String(password));
			wp = new XMapWritePacket(6);
			wp.writeShort(EControlProtocolBase.ecpuSToCLogin);
			wp.writeInt(ok ? EControLoginResult.ecpRetLoginSuccess : EControLoginResult.ecpRetLoginPasswordFail);
		} else if (id == EControlProtocolBase.ecpuCToSJsonCommand) {
			String json = new JSONObject(rp.readString()).put("ret", 0).toString();
			wp = new XMapWritePacket(json.getBytes().length + 3);
			wp.writeShort(EControlProtocolBase.ecpuSToCJsonCommand);
			wp.writeString(json);
		} else
			return null;
		return Arrays.copyOf(wp.getBuff(), wp.getBuffSize());
	}
}
