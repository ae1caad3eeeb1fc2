import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Manages bidirectional network communication with game servers via socket or
 * HTTP protocols.
 * <p>
 * This class runs in a dedicated thread and handles both upstream (client to
 * server) and downstream (server to client) data transmission. It supports two
 * connection modes:
 * <ul>
 * <li>Socket mode (mode 0): Direct socket connection to game server</li>
 * <li>HTTP mode (mode 1 and above): Polling HTTP POST requests to servlet
 * endpoints, mode 1 going through the 10.0.0.172 gateway</li>
 * </ul>
 * The class cycles through the configured server addresses on failure,
 * implements retry logic and manages packet encryption/decryption using
 * seed-based obfuscation.
 * <p>
 * Key responsibilities:
 * <ul>
 * <li>Establishing network connections</li>
 * <li>Sending queued client packets</li>
 * <li>Receiving and parsing server packets</li>
 * <li>Managing connection lifecycle and reconnection attempts</li>
 * <li>Handling packet encryption/decryption</li>
 * <li>Monitoring connection health through heartbeat mechanism</li>
 * </ul>
 *
 */
public final class ServerConnection extends Thread {
	// Primary socket connection (used in mode 0)
	private StreamConnection streamConnection;
	// Input stream for reading server packets
	private InputStream inputStream;
	// Output stream for sending client packets
	private OutputStream outputStream;
	// Temporary buffer for incoming packet data
	private byte[] pendingBuffer;
	// Number of bytes read from current packet
	private int bytesRead = 0;
	// Starting server address index for reconnection attempts
	private int startIndex;
        // Current server address index being used
	private int hostIndex;
        // Timestamp (in game ticks) of last network activity
	private static int lastActivityTime;
	// Request status; values of 10 and above end the HTTP polling loop
	private int status;
	// Outgoing packet buffer
	private byte[] outgoingPacket;
        // Resume parameters for incomplete packet reading (HTTP mode)
	private String resumeQuery;
        // Expected length of incoming packet
	private int expectedLength;
	// Number of reconnection attempts made
	private static int retryAttempts;
	// Number of login attempts for current session
	private static int loginAttempts;
	// Tick of the last data exchange, used to detect a stalled link
	private static int lastExchangeTick;
	// Total bytes uploaded (for statistics)
	public static int uploadBytes = 0;
        // Total bytes downloaded (for statistics)
	public static int downloadBytes = 0;
        // Entries completed by type 125 records
	public static Vector collectedEntries = new Vector();

	/**
	 * Main thread execution method. Determines connection mode and initiates
	 * appropriate communication flow.
	 */
	public final void run() {
		// HTTP servlet mode
		if (GameMain.connectMode >= 1) {
			hostIndex = (int) (System.currentTimeMillis() % GameMain.httpHosts.length);
			startIndex = hostIndex;
			exchangeWithHost();
			return;
		}
		// Socket mode: try connecting to available servers
		hostIndex = (int) (System.currentTimeMillis() % GameMain.socketHosts.length);
		startIndex = hostIndex;
		// Attempt socket connection to each server until one succeeds
		while (!connectSocket()) {
			hostIndex++;
			if (hostIndex > GameMain.socketHosts.length - 1) hostIndex = 0;

			// All servers exhausted - try reconnection
			if (hostIndex == startIndex) {
				retryAttempts = 5;
				reconnect();
				return;
			}
		}

		// Connection successful - start bidirectional threads
		new UplinkWriter(this).start();
		new DownlinkReader(this).start();
	}

	/**
	 * Manages bidirectional communication with HTTP servlet server.
	 */
	private void exchangeWithHost() {
		for (; ; ) {
			// Parse relative servlet path from configuration
			String path;
			if ((path = GameMain.serverPath).indexOf('#') >= 0) {
				path = path.substring(0, path.indexOf('#'));
			}
			// Construct full servlet URL
			String baseUrl = "http://" + GameMain.httpHosts[hostIndex] + "/" + path;
			// Host name sent in the X-Online-Host header in gateway mode
			String hostName = GameMain.httpHosts[hostIndex];
			// URL through the 10.0.0.172 gateway
			String gatewayUrl = "http://" + "10.0.0.172" + ":80/" + path;
			HttpConnection connection = null;

			byte keyByte = 0;
			try {
				// Send pending upload or poll for updates
				for (; ; ) {
					if (GameMain.activeConnection != this) break;
					if (resumeQuery != null) {
						// Resume partial packet read (for fragmented packets)
						if (GameMain.connectMode == 1) {
							connection = (HttpConnection) Connector.open(gatewayUrl + "/" + GameMain.sessionKey + ".jsp" + resumeQuery, Connector.READ_WRITE, true);
							connection.setRequestProperty("X-Online-Host", hostName);
						} else connection = (HttpConnection) Connector.open(baseUrl + "/" + GameMain.sessionKey + ".jsp" + resumeQuery, Connector.READ_WRITE, true);
						configureHttpRequest(connection);
						int responseCode;
						if ((responseCode = connection.getResponseCode()) < 300) {
							if (responseCode == 204) {
								// No more data
								status = 204;
								break;
							}
							inputStream = connection.openDataInputStream();
							readPayload(inputStream);
						}
					}
					// Poll when the heartbeat interval has passed, or at once for uploads unless a packet waits to be resent
					else if (GameMain.tick - lastActivityTime >= 13 || outgoingPacket == null && GameMain.outgoingQueue.size() > 0) {
						lastActivityTime = GameMain.tick;
						if (GameMain.connectMode == 1) {
							connection = (HttpConnection) Connector.open(gatewayUrl + "/" + GameMain.sessionKey + ".jsp" + "?sn=" + GameMain.serialNumber, Connector.READ_WRITE, true);
							connection.setRequestProperty("X-Online-Host", hostName);
						} else connection = (HttpConnection) Connector.open(baseUrl + "/" + GameMain.sessionKey + ".jsp" + "?sn=" + GameMain.serialNumber, Connector.READ_WRITE, true);
						configureHttpRequest(connection);
						// Build a new upload packet unless the previous one is being resent
						if (outgoingPacket == null) outgoingPacket = buildUploadPacket();
						uploadBytes += outgoingPacket.length;
						GameMain.setSetting("uptraffic", uploadBytes + "");
						connection.setRequestProperty("Content-Length", "" + outgoingPacket.length);
						outputStream = connection.openDataOutputStream();
						outputStream.write(outgoingPacket);
						outputStream.close();
						outputStream = null;
						int responseCode;
						if ((responseCode = connection.getResponseCode()) == 204) {
							status = 204;
							break;
						}
						if (responseCode >= 300) {
							connection.close();
							continue;
						}

						// Read and decrypt server response
						inputStream = connection.openDataInputStream();
						int keyLow = (keyByte = (byte) inputStream.read()) & 0xff;
						int lengthHigh = (inputStream.read() & 0xff) << 8;
						int packetLength = (lengthHigh + keyLow) ^ GameMain.cipherKey;

						// Handle special conditions
						if (GameMain.cipherKey == 0 && keyByte == '<' && packetLength == 0x3f3c) {
							// Response is markup rather than a packet - resend at once
							lastActivityTime = -100;
							status = 1;
							inputStream.close();
							connection.close();
							continue;
						} else if (packetLength == 0xffff) {
							// End marker - stop polling this host
							status = 11;
							break;
						} else {
							// The server took the packet
							outgoingPacket = null;
							expectedLength = packetLength;
							pendingBuffer = new byte[expectedLength];
							bytesRead = 0;
							readPayload(inputStream);
						}
					}
					// Process received data
					if (pendingBuffer != null && resumeQuery == null) {
						GameMain.decrypt(pendingBuffer, keyByte);
						parseIncoming(pendingBuffer);
						pendingBuffer = null;
						bytesRead = 0;
					}
					// Cleanup resources
					if (outputStream != null) {
						outputStream.close();
						outputStream = null;
					}
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
					if (connection != null) {
						connection.close();
						connection = null;
					}
					status = 0;
					yield();
					Thread.sleep(150L);
				}
				if (GameMain.activeConnection != this) status = 100;
			} catch (IOException IOException) {
				IOException.printStackTrace();
				status++;
			} catch (SecurityException securityexception) {
				securityexception.printStackTrace();
				status += 12;
			} catch (Exception exception) {
				exception.printStackTrace();
				status = 13;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
				} catch (Exception exception1) {
				}
				try {
					if (outputStream != null) {
						outputStream.close();
						outputStream = null;
					}
				} catch (Exception exception1) {
				}
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception exception1) {
				}
			}

			hostIndex++;
			if (hostIndex == GameMain.httpHosts.length) hostIndex = 0;
			if (status < 10) continue;
			break;
		}
		reconnect();
	}

	/**
	 * Builds a packet for uploading client actions to HTTP servlet server.
	 *
	 * @return Array of bytes containing the upload packet
	 * @throws Exception If packet building fails
	 */
	private static byte[] buildUploadPacket() throws Exception {
		ByteArrayOutputStream packetBuffer;
		(packetBuffer = new ByteArrayOutputStream()).write(0);
		packetBuffer.write(0);
		// Append queued action packets
		int queueSizeFinal = GameMain.outgoingQueue.size();
		while (queueSizeFinal > 0 && GameMain.outgoingQueue.size() > 0) {
			byte[] actionBytes = ((String) GameMain.outgoingQueue.elementAt(0)).getBytes("UTF-8");
			// Limit upload size to 512 bytes
			if (packetBuffer.size() + actionBytes.length > 512) break;
			packetBuffer.write(actionBytes);
			packetBuffer.write(10);
			GameMain.outgoingQueue.removeElementAt(0);

			queueSizeFinal--;
		}
		byte[] packetData = packetBuffer.toByteArray();
		packetBuffer.close();
		// Encrypt packet with seed-based obfuscation
		int encryptedSeed = packetData.length - 2 ^ GameMain.cipherKey + (int) GameMain.serialNumber;
		packetData[0] = (byte) (encryptedSeed & 0xff);
		packetData[1] = (byte) ((encryptedSeed >> 8) & 0xff);
		byte xorByte = packetData[0];
		for (int i = 2; i < packetData.length; i++) {
			packetData[i] ^= xorByte;
			xorByte = packetData[i];
		}
		lastActivityTime = GameMain.tick;
		return packetData;
	}

	/**
	 * Reads packet payload from input stream.
	 *
	 * @param stream Input stream to read from
	 * @return Total bytes read
	 * @throws IOException If reading fails
	 */
	private int readPayload(InputStream stream) throws IOException {
		while (bytesRead < expectedLength) {
			int bytesToRead = expectedLength - bytesRead > 128 ? 128 : expectedLength - bytesRead;
			int read;
			if ((read = stream.read(pendingBuffer, bytesRead, bytesToRead)) < 0) {
				resumeQuery = "?pos=" + bytesRead;
				break;
			}
			bytesRead += read;
		}
		if (bytesRead >= pendingBuffer.length) resumeQuery = null;
		return bytesRead;
	}

	/**
	 * Configures HTTP connection with standard headers.
	 *
	 * @param con HTTP connection to configure
	 * @throws IOException If configuration fails
	 */
	private static void configureHttpRequest(HttpConnection con) throws IOException {
		con.setRequestMethod("POST");
		con.setRequestProperty("Connection", "close");
		con.setRequestProperty("Pragma", "no-cache");
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setRequestProperty("accept", "*/*");
	}

	/**
	 * Opens socket connection to game server.
	 *
	 * @return true if connection successful
	 */
	private boolean connectSocket() {
		try {
			if ("105".equals(GameMain.getSetting("servertype")))
				streamConnection = (StreamConnection) Connector.open(GameMain.getSetting("105"));
			else
				streamConnection = (StreamConnection) Connector.open("socket://" + GameMain.socketHosts[hostIndex]);
			outputStream = streamConnection.openOutputStream();
			inputStream = streamConnection.openInputStream();
			String s;
			if ((s = GameMain.serverPath).indexOf('#') >= 0) {
				s = s.substring(0, s.indexOf('#'));
			}
			// Send a CONNECT line unless the server type is 105
			if (!"105".equals(GameMain.getSetting("servertype"))) {
				String s1 = "CONNECT " + s + "\n";
				outputStream.write(s1.getBytes());
				outputStream.flush();
				Thread.sleep(1000L);
			}
			GameMain.randomSeed = 0;
			outputStream.write(buildHelloPacket());
			outputStream.flush();

			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			closeStreams();
		}
		return false;
	}

	/**
	 * Builds initial handshake packet for socket connection.
	 *
	 * @return Handshake packet bytes
	 * @throws IOException If building fails
	 */
	private static byte[] buildHelloPacket() throws IOException {
		if (GameMain.seedQueue.size() == 0) {
			byte[] initialSeed = {0, 0, 0, 0};
			GameMain.seedQueue.addElement(initialSeed);
		}
		while (GameMain.seedQueue.size() > 1) GameMain.seedQueue.removeElementAt(0);
		ByteArrayOutputStream helloBuffer;
		(helloBuffer = new ByteArrayOutputStream()).write(128);
		helloBuffer.write(94);
		if (GameMain.sessionKey.length() < 2) {
			helloBuffer.write(120);
			helloBuffer.write(120);
		} else {
			helloBuffer.write(114);
			helloBuffer.write(114);
		}
		helloBuffer.write(-128);
		helloBuffer.write("kawa".getBytes());
		helloBuffer.write(10);
		if (GameMain.sessionKey.length() > 1) {
			helloBuffer.write(GameMain.sessionKey.getBytes());
			helloBuffer.write(10);
			helloBuffer.write((byte[]) GameMain.seedQueue.firstElement());
		}
		byte[] helloPacket = helloBuffer.toByteArray();
		helloBuffer.close();
		return helloPacket;
	}

	/**
	 * Handles connection failure and triggers reconnection sequence.
	 */
	private void reconnect() {
		GameMain.instance.online = false;
		closeStreams();
		if (GameMain.activeConnection != this) return;
		// Attempt automatic reconnection
		if (retryAttempts < 5 && GameMain.connectMode == 0) {
			retryAttempts++;
			GameMain.activeConnection = new ServerConnection();
			GameMain.activeConnection.start();
		}
		// Prompt user for manual reconnection
		else if (GameMain.instance.reconnectParams != null) {
			GameMain.messages.addElement("<pmg(c:[]确定|[\u001b<quitgame]退出)>准备启动自动连接");

			handleLoginLimit();
		}
		// Exit game if no reconnection parameters
		else {
			GameMain.loginState = -1;
			GameMain.activeConnection = null;
			GameMain.messages.addElement("<pmg(c:[\u001b<quitgame]确定|)>连接中断，退出程序。");
		}
	}

	/**
	 * Checks login attempt limits and determines if reconnection should
	 * continue.
	 */
	private static boolean handleLoginLimit() {
		int maxLogins = Integer.parseInt(GameMain.instance.reconnectParams[2]);
		// Check if max login attempts exceeded
		if (loginAttempts >= maxLogins) {
			GameMain.outgoingQueue.removeAllElements();
			GameMain.messages.addElement("<pmg>登录次数已满，请电话联系客服，确认当前此服此线是否正在维护，或者确认本机的网络连接是否正常。");
			return true;
		}
		try {
			int waitTicks;
			for (waitTicks = Integer.parseInt(GameMain.instance.reconnectParams[1]) * 1000 / 150; GameMain.tick - lastActivityTime < waitTicks; )
				Thread.sleep(150L);
		} catch (Exception E) {
		}
		GameMain.activeConnection = null;
		GameMain.autoLogin(GameMain.instance.reconnectParams[0]);
		loginAttempts++;
		return false;
	}

	/**
	 * Closes all socket I/O streams.
	 */
	private void closeStreams() {
		try {
			if (streamConnection != null) {
				streamConnection.close();
				streamConnection = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception E) {
		}
	}

	/**
	 * Builds ping/keep-alive packet for socket mode.
	 *
	 * @return Ping packet bytes, or null if no data to send
	 * @throws IOException If packet building fails
	 */
	private static byte[] buildPollPacket() throws IOException {
		ByteArrayOutputStream pingBuffer = new ByteArrayOutputStream();
		while (GameMain.seedQueue.size() > 1) GameMain.seedQueue.removeElementAt(0);
		byte[] seed = (byte[]) GameMain.seedQueue.firstElement();
		pingBuffer.write(seed);
		pingBuffer.write(0);
		pingBuffer.write(0);
		// Append queued action packets
		int queueSize = GameMain.outgoingQueue.size();
		while (queueSize > 0 && GameMain.outgoingQueue.size() > 0) {
			byte[] actionBytes = ((String) GameMain.outgoingQueue.elementAt(0)).getBytes("UTF-8");
			if (pingBuffer.size() + actionBytes.length > 512) break;
			pingBuffer.write(actionBytes);
			pingBuffer.write(10);
			GameMain.outgoingQueue.removeElementAt(0);
			queueSize--;
		}
		byte[] pingData = pingBuffer.toByteArray();
		pingBuffer.close();
		// Check if packet is empty (keep-alive ping)
		if (pingData.length == 6 && pingData[0] == 0 && pingData[1] == 0 && pingData[2] == 0 && pingData[3] == 0 && pingData[4] == 0 && pingData[5] == 0) {
			lastActivityTime = GameMain.tick;
			return null;
		}
		// Encrypt packet with seed-based obfuscation
		GameMain.randomSeed = GameMain.randomSeed * 0x343FD + 0x269EC3;
		int shift = ((GameMain.randomSeed & 0xf0000) >>> 16) + seed[0] & 0xf;
		int length = pingData.length - 6;
		int encrypted = length >>> shift | length << 16 - shift;
		pingData[4] = (byte) (encrypted & 0xff);
		pingData[5] = (byte) ((encrypted >> 8) & 0xff);
		// Encrypt remaining bytes with XOR cipher
		byte xorByte = pingData[4];
		for (int i = 6; i < pingData.length; i++) {
			pingData[i] ^= xorByte;
			xorByte = pingData[i];
		}
		lastActivityTime = GameMain.tick;
		return pingData;
	}

	/**
	 * Parses and processes all packets in received buffer.
	 *
	 * @param buffer Buffer containing received packet data
	 */
	private void parseIncoming(byte[] buffer) {
		downloadBytes += buffer.length;
		GameMain.setSetting("downtraffic", downloadBytes + "");
		int i = 0;

		while (i < buffer.length - 2) {
			// A lead byte outside 0..8 starts a text line
			if (buffer[i] < 0 || buffer[i] > 8) {
				int j;
				for (j = i; j < buffer.length; j++) {
					if (buffer[j] != 10)
						continue;
					if (buffer[i] <= -17 && buffer[i] >= -64 || buffer[i] > 8) {
						// Extract text message
						byte[] stringBuffer = new byte[j - i];
						System.arraycopy(buffer, i, stringBuffer, 0, stringBuffer.length);
						String message;
						try {
							message = new String(stringBuffer, "UTF-8");
						} catch (Exception ue) {
							message = new String(stringBuffer);
						}
						// Remove control characters
						StringBuffer cleaned = new StringBuffer(message);
						int k = 0;
						while (k < cleaned.length()) {
							if (cleaned.charAt(k) < '\n') cleaned.deleteCharAt(k);
							else k++;
						}
						String cleanedMessage = cleaned.toString();
						GameMain.messages.addElement(cleanedMessage.trim());
					}
					i = j + 1;
					break;
				}
				if (j >= buffer.length) break;
			}
			// Handle special packet types
			else if (buffer[i + 2] == 127) {
				// String storage packet
				i = parseStringRecord(buffer, i + 3);
			} else if (buffer[i + 2] == 126) {
				// Image packet
				i = parseImageRecord(buffer, i + 3);
			} else if (buffer[i + 2] == 125) {
				// Unit data packet
				i = parseEntryRecord(buffer, i + 3);
			} else if (buffer[i + 2] == 124) {
				// Type 124 is not handled
				i += ((buffer[i] * 256) + (buffer[i + 1] & 0xff)) + 2;
			}
			// Generic binary packet
			else {
				int packetSize = ((buffer[i] * 256) + (buffer[i + 1] & 0xff)) + 2;
				if (i + packetSize > buffer.length) break;
				byte[] packetData = new byte[packetSize];
				System.arraycopy(buffer, i, packetData, 0, packetData.length);
				GameMain.messages.addElement(packetData);

				i += packetSize;
			}
		}
		GameMain.serialNumber += 1L;
	}

	/**
	 * Parses image data packet and stores in image cache.
	 *
	 * @param data   Packet data buffer
	 * @param offset Current offset in buffer
	 * @return New offset after parsing
	 */
	private static int parseImageRecord(byte[] data, int offset) {
		// Find null terminator (image name)
		int nullPos = offset;
		while (nullPos < data.length && data[nullPos] != 0) nullPos++;

		if (nullPos == offset + 1) {
			// One-byte name = clear all images
			GameMain.imageCache.clear();
			return nullPos;
		}
		// Extract image name
		byte[] nameBuffer = new byte[nullPos - offset];
		System.arraycopy(data, offset, nameBuffer, 0, nameBuffer.length);
		String imageName = new String(nameBuffer);
		offset = nullPos + 1;
		if (offset + 2 > data.length) return data.length;
		// Read image data length
		int imageSize = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
		offset += 2;
		if (imageSize > data.length - offset) return data.length;
		// Create and cache image
		GameMain.imageCache.put(imageName, Image.createImage(data, offset, imageSize));
		return offset + imageSize;
	}

	/**
	 * Parses string storage packet for game configuration data.
	 *
	 * @param data   Packet data buffer
	 * @param offset Current offset in buffer
	 * @return New offset after parsing
	 */
	private static int parseStringRecord(byte[] data, int offset) {
		// Find null terminator (config name)
		int nullPos = offset;
		while (nullPos < data.length && data[nullPos] != 0) nullPos++;
		// Extract config name
		byte[] nameBuffer = new byte[nullPos - offset];
		System.arraycopy(data, offset, nameBuffer, 0, nameBuffer.length);
		GameMain.resourceName = new String(nameBuffer);
		offset = nullPos + 1;
		if (offset + 2 > data.length) return data.length;
		// Read string data length
		int dataSize = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
		offset += 2;
		if (dataSize > data.length - offset) return data.length;
		// Extract and store data
		byte[] stringData = new byte[dataSize];
		System.arraycopy(data, offset, stringData, 0, dataSize);
		GameMain.resourceData = stringData;

		return offset + dataSize;
	}

	/**
	 * Parses unit data packet.
	 *
	 * @param data   Packet data buffer
	 * @param offset Current offset in buffer
	 * @return New offset after parsing
	 */
	private static int parseEntryRecord(byte[] data, int offset) {
		if (offset >= data.length) return data.length;
		byte recordCount;
		if ((recordCount = data[offset]) == 0) {
			// No records - finalize current unit
			collectedEntries.addElement(BattleUnit.current);
			BattleUnit.current = null;
			return offset;
		}
		offset++;
		// Parse multiple data records
		for (int i = 0; i < recordCount; i++) {
			if (offset + 4 > data.length) {
				offset = data.length;
				break;
			}
			int dataLength = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
			if (dataLength > data.length - offset - 4) {
				offset = data.length;
				break;
			}
			int recordId = (data[offset + 2] & 0xff) + ((data[offset + 3] & 0xff) << 8);
			String recordType = "" + recordId;
			byte[] recordData = new byte[dataLength];
			System.arraycopy(data, offset + 4, recordData, 0, dataLength);
			offset += dataLength + 4;
			BattleUnit.putRecord(recordType, recordData);
		}
		return offset;
	}

	/**
	 * Generates next ping packet for socket mode.
	 *
	 * @return Ping packet bytes, or null if no data to send
	 */
	private static byte[] nextServerPacket() {
		// Limit server seed queue
		while (GameMain.seedQueue.size() > 1) GameMain.seedQueue.removeElementAt(0);
		byte[] packetBuffer = new byte[6];
		byte[] seed;
		System.arraycopy(seed = (byte[]) GameMain.seedQueue.firstElement(), 0, packetBuffer, 0, seed.length);
		// Check if packet is empty
		if (packetBuffer.length == 6 && packetBuffer[0] == 0 && packetBuffer[1] == 0 && packetBuffer[2] == 0 && packetBuffer[3] == 0 && packetBuffer[4] == 0 && packetBuffer[5] == 0) return null;
		// Encrypt packet
		GameMain.randomSeed = GameMain.randomSeed * 0x343FD + 0x269EC3;
		int shift = ((GameMain.randomSeed & 0xf0000) >>> 16) + seed[0] & 0xf;
		int length = packetBuffer.length - 6;
		int encrypted = length >>> shift | length << 16 - shift;
		packetBuffer[4] = (byte) (encrypted & 0xff);
		packetBuffer[5] = (byte) ((encrypted >> 8) & 0xff);

		return packetBuffer;
	}

	public static OutputStream getOutputStream(ServerConnection connection) {
		return connection.outputStream;
	}

	public static int getLastActivityTime() {
		return lastActivityTime;
	}

	public static byte[] buildUploadPacketFor(ServerConnection connection) throws IOException {
		return buildPollPacket();
	}

	public static int setLastExchangeTick(int value) {
		return lastExchangeTick = value;
	}

	public static byte[] pollPacketFor(ServerConnection connection) {
		return nextServerPacket();
	}

	public static int setLastActivityTime(int value) {
		return lastActivityTime = value;
	}

	public static int getLastExchangeTick() {
		return lastExchangeTick;
	}

	public static int getRetryAttempts() {
		return retryAttempts;
	}

	public static int incrementRetryAttempts() {
		return retryAttempts++;
	}

	public static void handleFailure(ServerConnection connection, Exception exception) {
		connection.reconnect();
	}

	public static OutputStream setOutputStream(ServerConnection connection, OutputStream stream) {
		return connection.outputStream = stream;
	}

	public static StreamConnection getConnection(ServerConnection connection) {
		return connection.streamConnection;
	}

	public static StreamConnection setConnection(ServerConnection connection, StreamConnection connectionObj) {
		return connection.streamConnection = connectionObj;
	}

	public static int setBytesRead(ServerConnection connection, int value) {
		return connection.bytesRead = value;
	}

	public static InputStream getInputStream(ServerConnection connection) {
		return connection.inputStream;
	}

	public static byte[] getPendingBuffer(ServerConnection connection) {
		return connection.pendingBuffer;
	}

	public static byte[] setPendingBuffer(ServerConnection connection, byte[] buffer) {
		return connection.pendingBuffer = buffer;
	}

	public static int getBytesRead(ServerConnection connection) {
		return connection.bytesRead;
	}

	public static int addBytesRead(ServerConnection connection, int value) {
		return connection.bytesRead += value;
	}

	public static void handleIncoming(ServerConnection connection, byte[] buffer) {
		connection.parseIncoming(buffer);
	}

	public static int setRetryAttemptsTo(int value) {
		return retryAttempts = value;
	}

	public static InputStream setInputStream(ServerConnection connection, InputStream stream) {
		return connection.inputStream = stream;
	}

}
