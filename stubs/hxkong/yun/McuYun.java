/*
 * Stand-in for the McuYun cloud SDK, which no registry serves: a small working client of the
 * cloud relay, with only what XMapDTRS and XMapSendDTRS call. The dispatch address comes from the
 * system property hxkong.yun.dispatch (host:port). Its framing with the relay is its own: a type
 * byte, the device uuid (writeUTF), a length and the bytes. Left out of the library's jar.
 */
package hxkong.yun;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

public class McuYun {
	/** Frame types: a subscription (and the relay's yes to it), and data for or from a device. */
	public static final int FRAME_SUBSCR = 1, FRAME_DATA = 2;

	private final String dpid;
	private final CopyOnWriteArrayList<McuYunListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean running;
	private volatile int generation;
	private volatile Socket socket;
	private volatile DataOutputStream out;

	public McuYun(String dpid) {
		this.dpid = dpid;
	}

	public void addListener(McuYunListener l) {
		listeners.add(l);
	}

	public void removeListener(McuYunListener l) {
		listeners.remove(l);
	}

	public void startService() {
		running = true;
	}

	public void stopService() {
		running = false;
		disconnect_not_reconnect();
	}

	public void getIotDispath() {
		String address = System.getProperty("hxkong.yun.dispatch");
		int colon = address == null ? -1 : address.lastIndexOf(':');
		int port;
		try {
			port = Integer.parseInt(address.substring(colon + 1));
		} catch (RuntimeException e) {
			for (McuYunListener l : listeners)
				l.dispatchError(1, "no dispatch address for " + dpid + ": " + address);
			return;
		}
		for (McuYunListener l : listeners)
			l.dispatchServer(address.substring(0, colon), port);
	}

	public synchronized void connect_start(String host, int port) {
		int gen = ++generation;
		Thread t = new Thread(() -> run(host, port, gen), "McuYun");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void disconnect_not_reconnect() {
		generation++;
		close();
	}

	public boolean iotSubscr(String uuid) {
		return write(FRAME_SUBSCR, uuid, new byte[0]);
	}

	public boolean iotSend(String uuid, byte[] buf) {
		return write(FRAME_DATA, uuid, buf);
	}

	private boolean write(int type, String uuid, byte[] buf) {
		DataOutputStream o = out;
		if (o == null)
			return false;
		try {
			synchronized (o) {
				o.writeByte(type);
				o.writeUTF(uuid);
				o.writeInt(buf.length);
				o.write(buf);
				o.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void close() {
		Socket s = socket;
		out = null;
		socket = null;
		try {
			if (s != null)
				s.close();
		} catch (IOException ignored) {
		}
	}

	private void run(String host, int port, int gen) {
		while (running && gen == generation) {
			boolean connected = false;
			try (Socket s = new Socket(host, port)) {
				synchronized (this) {
					if (gen != generation)
						return;
					socket = s;
					out = new DataOutputStream(s.getOutputStream());
				}
				connected = true;
				for (McuYunListener l : listeners)
					l.connect_cb(true);
				for (McuYunListener l : listeners)
					l.connectedDTRS();
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					int type = in.readByte();
					String uuid = in.readUTF();
					byte[] buf = new byte[in.readInt()];
					in.readFully(buf);
					for (McuYunListener l : listeners) {
						if (type == FRAME_SUBSCR)
							l.eventSubscrDev(uuid);
						else if (type == FRAME_DATA)
							l.eventRecvData(uuid, buf);
					}
				}
			} catch (IOException e) {
				if (gen != generation)
					return;
				if (connected) {
					close();
					for (McuYunListener l : listeners)
						l.disconnect();
				} else {
					for (McuYunListener l : listeners)
						l.connect_cb(false);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
