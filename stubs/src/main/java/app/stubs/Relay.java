package app.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the tracking server (none can be had): TCP on loopback, the MIDlet's TrackingClient protocol,
 * little-endian. Accepts any login (10 00 01 + four length bytes + four UTF-8 strings) with 10 00, takes the
 * name (11 L 00 00 00 name), relays each 28-byte position (12 ...) to every other logged-in client as 15 + 4
 * free bytes + bytes 1-27 of the position + 1 pad byte, tells each whether another client is present
 * (11 00 present / 11 01 absent on login, 16 01 + 8 bytes when one leaves) and sends a keep-alive 01 every 30 s.
 */
public final class Relay {

	private final List<Peer> peers = new CopyOnWriteArrayList<>();

	private static final class Peer {
		final Socket socket;
		String account = "", name = "";

		Peer(Socket socket) {
			this.socket = socket;
		}

		// One write per command: the client reads each payload within 1 s of its opcode.
		synchronized void send(byte[] b) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(b);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Starts the relay on 127.0.0.1:port (0: any free port) in daemon threads; returns the bound port. */
	public static int start(int port) throws IOException {
		final Relay relay = new Relay();
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				try {
					final Socket s = ss.accept();
					daemon(() -> relay.serve(new Peer(s)));
				} catch (IOException e) {
					return;
				}
			}
		});
		daemon(() -> {
			while (true) {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					return;
				}
				for (Peer p : relay.peers)
					p.send(new byte[] { 0x01 });
			}
		});
		System.out.println("stand-in server: tracking relay on 127.0.0.1:" + ss.getLocalPort());
		return ss.getLocalPort();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Peer me) {
		try {
			DataInputStream in = new DataInputStream(me.socket.getInputStream());
			for (int op; (op = in.read()) >= 0;) {
				if (op == 0x10 && !peers.contains(me)) {
					byte[] head = new byte[6];
					in.readFully(head);
					String[] s = new String[4];
					for (int i = 0; i < 4; i++) {
						byte[] b = new byte[head[2 + i] & 0xff];
						in.readFully(b);
						s[i] = new String(b, StandardCharsets.UTF_8);
					}
					me.account = s[0];
					me.send(new byte[] { 0x10, 0 });
					for (Peer p : peers)
						p.send(new byte[] { 0x11, 0 });
					me.send(new byte[] { 0x11, (byte) (peers.isEmpty() ? 1 : 0) });
					peers.add(me);
					System.out.println("relay: login " + s[0] + " model " + s[2] + ", " + peers.size() + " online");
				} else if (op == 0x11 && peers.contains(me)) {
					byte[] head = new byte[4];
					in.readFully(head);
					byte[] b = new byte[head[0] & 0xff];
					in.readFully(b);
					me.name = new String(b, StandardCharsets.UTF_8);
					System.out.println("relay: " + me.account + " is named " + me.name);
				} else if (op == 0x12 && peers.contains(me)) {
					byte[] out = new byte[33];
					out[0] = 0x15;
					in.readFully(out, 5, 27);
					for (Peer p : peers)
						if (p != me)
							p.send(out);
					System.out.println("relay: position of " + me.account + " to " + (peers.size() - 1) + " other(s)");
				} else {
					System.out.println("relay: unexpected command " + op + " from " + me.account);
					break;
				}
			}
		} catch (IOException e) {
		}
		me.close();
		if (peers.remove(me)) {
			for (Peer p : peers)
				p.send(new byte[] { 0x16, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
			System.out.println("relay: " + me.account + " left");
		}
	}
}
