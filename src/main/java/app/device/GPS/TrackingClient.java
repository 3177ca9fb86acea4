package app.device.GPS;

import app.device.DeviceInfo;
import app.device.Settings;
import app.device.Util;
import app.device.IO.HttpClient;

// Socket client that connects to the tracking server and exchanges
// position data with other players.
public final class TrackingClient extends HttpClient implements Runnable {

	// GPS state shared with the rest of the application.
	private Gps model;

	/**
	 * Reused for every packet sent and received, so each packet must fit in these 512 bytes, and a
	 * read overwrites the last packet built.
	 */
	private byte[] streamBuffer = new byte[512];

	private boolean stopRequested;

	// Set by the first resume() and never cleared; the own position is only sent once it is set.
	private boolean resumed;

	// Ends the wait between two connection attempts early.
	private boolean wakeRequested;

	// Keeps the client waiting between connection attempts until it gets
	// resumed by another thread.
	private boolean paused;

	/**
	 * Set by endSession() to end the current session loop; run() clears it at the start of every
	 * connection attempt.
	 */
	private boolean sessionEnded;

	public TrackingClient(Gps model) {
		this.model = model;
	}

	// Begins the client.
	public final void resume() {
		this.paused = false;
		// While resumed is set, run() sends the own position once 10000 units of
		// Util.currentMillis() have passed since the last send.
		this.resumed = true;

		// notify() needs this monitor held; it wakes the wait(500) in run() so the change is seen
		// at once.
		synchronized (this) {
			this.notify();
		}
	}

	// Ends the session and the client's thread.
	public final void stop() {
		this.stopRequested = true;
		endSession();
	}

	// Ends the current session.
	public final void endSession() {
		this.sessionEnded = true;
		// Also clears the pause and skips the remaining retry delay, so the next connection
		// attempt starts right away.
		wakeUp();
	}

	// Reads and handles one command from the server.
	private boolean readCommand() {
		if (readWithTimeout(1000, false, streamBuffer, 1) != 1) {
			return false;
		}

		// Each command has a fixed payload length (0x11: 1, 0x15: 32, 0x16: 9); after an unknown
		// one the stream cannot be followed, hence the abort.
		switch (streamBuffer[0]) {
			case 0x01:
				// Keep-alive (do nothing).
				return true;

			case 0x11:
				// Presence flag.
				if (!readPresence()) {
					return false;
				}
				break;

			case 0x15:
				// Position of the other player.
				if (!readOtherPosition()) {
					return false;
				}
				break;

			case 0x16:
				// Another player has become online/offline.
				if (!readPresenceChange()) {
					return false;
				}
				break;

			default:
				// Unknown command, abort connection.
				return false;
		}

		return true;
	}

	// Reads the position and GPS data of the other player.
	private boolean readOtherPosition() {
		// Only bytes 4 to 22 are used; the scaling mirrors sendPosition().
		if (this.readWithTimeout(1000, false, streamBuffer, 32) != 32) {
			return false;
		}

		Gps gps = this.model;
		GpsData his = gps.otherFix;
		his.position.setLongitude(HttpClient.readInt32LE(streamBuffer, 4));
		his.position.setLatitude(HttpClient.readInt32LE(streamBuffer, 8));
		his.position.recalculate();
		// Altitude travels in units of 100 mm: 123 on the wire gives 12300 mm.
		his.altitude = 100 * HttpClient.readInt16LE(streamBuffer, 12);
		his.heading = HttpClient.readUInt16LE(streamBuffer, 14);
		// Speed travels in units of 10 m/h: 360 on the wire gives 3600 m/h, which is 3.6 kmh.
		his.speed = 10 * HttpClient.readUInt16LE(streamBuffer, 16);
		his.signalLevel = HttpClient.readUnsignedByte(streamBuffer, 18);
		his.verticalAccuracy = HttpClient.readUnsignedByte(streamBuffer, 19);
		his.satellites = HttpClient.readUInt16LE(streamBuffer, 20);
		his.fixQuality = HttpClient.readUnsignedByte(streamBuffer, 22);
		// The remaining bytes are not used.

		System.out.println("his: " + his.position.getLongitude() + " " + his.position.getLatitude() + " " + his.heading);

		++gps.otherSequence;
		gps.changed = true;
		return true;
	}

	private boolean readPresence() {
		// Reads the "present" flag sent by the server.
		if (this.readWithTimeout(1000, false, streamBuffer, 1) != 1) {
			return false;
		}

		// A zero byte means the other player is present.
		this.model.present = streamBuffer[0] == 0;
		this.model.changed = true;
		return true;
	}

	private void wakeUp() {
		this.paused = false;
		this.wakeRequested = true;
	}

	private boolean readPresenceChange() {
		// Reads the presence data of the other player.
		if (this.readWithTimeout(1000, false, streamBuffer, 9) != 9) {
			return false;
		}

		// The first byte is zero if the other player is present.
		this.model.present = streamBuffer[0] == 0;
		this.model.changed = true;
		System.out.println("his present: " + this.model.present);
		return true;
	}

	@Override
	public final void run() {
		for (int attempts = 0; !this.stopRequested;) {
			this.sessionEnded = false;

			// Connect if tracking is configured.
			if (this.connectIfEnabled()) {
				// Runs once; break jumps to the cleanup below, so a failed login still clears
				// sessionActive and closes the connection.
				do {
					// Log in and receive acknowledgment.
					if (!this.login()) {
						break;
					}

					this.model.sessionActive = true;
					this.model.changed = true;

					// Send the display name.
					this.sendName();

					// The result of sendName() is ignored, so an empty name does not end the
					// session. A successful login restarts the attempt count.
					attempts = 0;
					// Counting starts at login, so the first position goes out 10000 after it.
					int lastTime = Util.currentMillis();
					// available() stays 0 on a dead link, so 90000 without a byte (the server sends
					// keep-alives) ends the session.
					int heardTime = lastTime;

					do {
						int available = 0;
						boolean positionDue = false;

						// Polls every 500 until bytes arrive, a position is due or the session
						// ends; wait() needs the monitor, and resume() can cut it short.
						while (!this.sessionEnded) {
							positionDue = Util.currentMillis() - lastTime > 10000 && this.resumed;
							available = this.getAvailable();
							// A command and a due position can both be handled in the same pass.
							if (available > 0 || positionDue) {
								break;
							}
							if (Util.currentMillis() - heardTime > 90000) {
								this.sessionEnded = true;
							}

							synchronized (this) {
								try {
									this.wait(500);
								} catch (Throwable ex) {
								}
							}
						}

						// Receive and process a command.
						if (available > 0 && !this.readCommand()) {
							// A failed read or an unknown command ends the session.
							break;
						}
						if (available > 0) {
							heardTime = Util.currentMillis();
						}

						// Send our current position every 10 secs
						// while "resumed" is set.
						if (positionDue) {
							if (!this.sendPosition()) {
								break;
							}

							// Reset only after a successful send.
							lastTime = Util.currentMillis();
						}
					} while (!this.sessionEnded);
				} while (false);

				// Indicate that we've gone offline and close the connection.
				this.model.sessionActive = false;
				this.model.present = false;
				this.model.changed = true;
				this.close();
			}

			// The delay between connection attempts grows after
			// repeated failures.
			attempts++;
			// Consecutive attempts 1 to 9 wait 5000, 10 to 14 wait 10000, later ones 60000.
			int d = attempts < 10 ? 5000 :
					(attempts < 15 ? 10000 : 60000);

			// Wait until the delay has expired or a wake-up was requested,
			// and for as long as the client is paused.
			int timeout = Util.currentMillis() + d;
			// A pause holds the client here even after the delay; a wake request ends the delay
			// but not a pause; stopRequested always leaves.
			while ((timeout - Util.currentMillis() > 0 &&
					!this.wakeRequested) || this.paused) {
				if (this.stopRequested) {
					break;
				}
				Util.sleepMillis(100);
			}
			// Consumed here, so one wake request shortens only one wait.
			this.wakeRequested = false;
		}
	}

	// Keeps the client waiting between connection attempts until
	// resume() or endSession() is called.
	public final void pause() {
		// Only checked in the wait between attempts; a running session goes on.
		this.paused = true;
	}

	// Sends the current position data.
	private boolean sendPosition() {
		GpsData curr = this.model.current;
		if (!curr.isUsable()) {
			return true;
		}
		// 28-byte packet. Altitude and speed are scaled down to match readOtherPosition(): 1299 mm goes
		// out as 12, the remainder is dropped.
		this.streamBuffer[0] = 0x12;
		HttpClient.writeInt32LE(this.streamBuffer, 1, curr.position.getLongitude());
		HttpClient.writeInt32LE(this.streamBuffer, 5, curr.position.getLatitude());
		HttpClient.writeInt16LE(this.streamBuffer, 9, curr.altitude / 100);
		HttpClient.writeInt16LE(this.streamBuffer, 11, curr.heading);
		HttpClient.writeInt16LE(this.streamBuffer, 13, curr.speed / 10);
		HttpClient.writeByte(this.streamBuffer, 15, curr.signalLevel);
		HttpClient.writeByte(this.streamBuffer, 16, curr.verticalAccuracy);
		HttpClient.writeInt16LE(this.streamBuffer, 17, curr.satellites);
		HttpClient.writeByte(this.streamBuffer, 19, curr.fixQuality);
		HttpClient.writeInt32LE(this.streamBuffer, 20, curr.timestamp.toDateInt());
		HttpClient.writeInt32LE(this.streamBuffer, 24, curr.timestamp.toTimeInt());
		System.out.println("me: " + curr.position.getLongitude() + " " + curr.position.getLatitude() + " " +
				curr.heading);

		return this.writeAndFlush(this.streamBuffer, 0, 28);
	}

	// Sends the user name to the server if it has been entered by the user.
	private boolean sendName() {
		String str = Settings.displayName;
		// With an empty name nothing is sent.
		if (str.length() == 0) {
			return false;
		}

		int len = Util.stringToUtf8Bytes(str).length;
		// Name packet: command, length, three zero bytes, then the name; the length is the
		// UTF-8 byte count of the name.
		this.streamBuffer[0] = 0x11;
		this.streamBuffer[1] = (byte) len;
		this.streamBuffer[2] = 0;
		this.streamBuffer[3] = 0;
		this.streamBuffer[4] = 0;

		HttpClient.writeString(this.streamBuffer, 5, str, -1);
		return this.writeAndFlush(this.streamBuffer, 0, 5 + len);
	}

	// Logs in to the server, reporting the account ID and device information.
	private boolean login() {
		String email = Settings.accountId;
		String authData = "";
		// Missing device strings are sent as empty, with length 0.
		String model = DeviceInfo.platformName != null ? DeviceInfo.platformName : "";
		String firmware = DeviceInfo.gpsDeviceId != null ? DeviceInfo.gpsDeviceId :
				"";

		int emailLen = Util.stringToUtf8Bytes(email).length;
		int authDataLen = Util.stringToUtf8Bytes(authData).length;
		int modelLen = Util.stringToUtf8Bytes(model).length;
		int firmwareLen = Util.stringToUtf8Bytes(firmware).length;

		// Login packet: command, two fixed bytes, four length bytes, then the four strings back to
		// back. An ID of 5 characters, an empty auth string, a model of 4 and firmware of 3 give
		// 19 bytes.
		this.streamBuffer[0] = 0x10;
		this.streamBuffer[1] = 0;
		this.streamBuffer[2] = 1;
		this.streamBuffer[3] = (byte) emailLen;
		this.streamBuffer[4] = (byte) authDataLen;
		this.streamBuffer[5] = (byte) modelLen;
		this.streamBuffer[6] = (byte) firmwareLen;

		int index = 7;
		HttpClient.writeString(this.streamBuffer, index, email, -1);
		index += emailLen;
		HttpClient.writeString(this.streamBuffer, index, authData, -1);
		index += authDataLen;
		HttpClient.writeString(this.streamBuffer, index, model, -1);
		index += modelLen;
		HttpClient.writeString(this.streamBuffer, index, firmware, -1);
		index += firmwareLen;

		if (!this.writeAndFlush(this.streamBuffer, 0, index)) {
			return false;
		}

		// The reply may take up to 30000, much longer than the 1000 allowed for commands.
		if (this.readWithTimeout(30000, false, this.streamBuffer, 2) != 2) {
			return false;
		}

		// The server answers with the login command and a status byte;
		// zero means success.
		// Any reply other than the login command counts as failure.
		byte success = this.streamBuffer[0] != 0x10 ? 1 : this.streamBuffer[1];
		return success == 0;
	}

	private boolean connectIfEnabled() {
		// Only connect if tracking is enabled, an account ID is set
		// and the server mode is 0.
		if (!Settings.trackingEnabled || Settings.accountId.length() == 0 ||
				Settings.serverMode != 0) {
			return false;
		}

		// Default to localhost if a host name has not yet been entered.
		String host = Settings.serverHost;
		if (host.length() == 0) {
			host = "localhost";
		}

		// Default to port 8500 if no port has been entered.
		if (host.indexOf(':') < 0) {
			// A host with any colon is taken to carry its port already.
			host = host + ":8500";
		}

		try {
			// If the connection succeeds, return true.
			this.connect("socket://" + host);
			return true;
		} catch (Throwable ex) {
			// On failure run() skips the session cleanup and goes straight to the retry wait.
			return false;
		}
	}
}
