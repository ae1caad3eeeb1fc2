/**
 * Inbound communication thread that reads and dispatches server packets in
 * socket mode.
 */
public final class DownlinkReader extends Thread {
	/**
	 * Shared connection whose stream, pending buffer and byte count this reader reads and updates
	 * through ServerConnection's static accessors.
	 */
	private final ServerConnection owner;

	DownlinkReader(ServerConnection connection) {
		owner = connection;
	}

	/**
	 * Synchronized so that wait(10L) below can be called on this thread's own monitor.
	 */
	public final synchronized void run() {

		try {
			int j = 0;
			byte seed[] = null;
			byte header[] = null;
			ServerConnection.setBytesRead(owner, 0);

			for (; (GameMain.activeConnection == owner && ServerConnection.getInputStream(owner) != null) && Renderer.running && !Renderer.exiting; ) {
				// A null pending buffer means a new 6-byte header must be read first.
				if (ServerConnection.getPendingBuffer(owner) == null) {
					header = new byte[6];
					// The header may come in more than one piece
					for (j = 0; j < header.length; ) {
						int k = ServerConnection.getInputStream(owner).read(header, j, header.length - j);
						if (k == -1) break;
						j += k;
					}
					// A stream end before six header bytes leaves the loop and closes the streams.
					if (j != header.length) break;
					// An all-zero header carries no payload, so the next header is read straight
					// away.
					if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 && header[4] == 0 && header[5] == 0) {
						ServerConnection.setBytesRead(owner, 0);
						continue;
					}
					// Example: header bytes 4 and 5 of 0xA7 and 0xA5 give 0xA5A7, and the XOR with
					// 0xa5a5 leaves a 2-byte payload.
					j = header[4] & 0xff;
					j += (header[5] & 0xff) << 8;
					// payload length
					j ^= 0xa5a5;
					ServerConnection.setPendingBuffer(owner, new byte[j]);
					ServerConnection.setBytesRead(owner, 0);
				}
				if (ServerConnection.getBytesRead(owner) < ServerConnection.getPendingBuffer(owner).length) {
					do {
						int k = ServerConnection.getInputStream(owner).read(ServerConnection.getPendingBuffer(owner), ServerConnection.getBytesRead(owner), ServerConnection.getPendingBuffer(owner).length - ServerConnection.getBytesRead(owner));

						// A -1 leaves the packet short, so the check below skips dispatch and the
						// buffer is dropped.
						if (k == -1) break;
						ServerConnection.addBytesRead(owner, k);
					}
					while (ServerConnection.getBytesRead(owner) < ServerConnection.getPendingBuffer(owner).length);
				}
				if (ServerConnection.getBytesRead(owner) >= ServerConnection.getPendingBuffer(owner).length) {
					// Header byte 4 is the decrypt key, so header must still hold this packet's
					// header here.
					GameMain.decrypt(ServerConnection.getPendingBuffer(owner), header[4]);
					ServerConnection.handleIncoming(owner, ServerConnection.getPendingBuffer(owner));

					// The first four header bytes become the next seed
					seed = new byte[4];
					System.arraycopy(header, 0, seed, 0, seed.length);
					// ServerConnection's poll and upload builders trim this queue to its newest
					// seed.
					GameMain.seedQueue.addElement(seed);
					ServerConnection.setRetryAttemptsTo(0);
					// reset the stall timer after a successful read
					ServerConnection.setLastExchangeTick(GameMain.tick);
				}
				ServerConnection.setPendingBuffer(owner, null);
				yield();
				wait(10L);
			}

			// The normal exit closes input and socket, while exceptions go to handleFailure, which
			// reconnects.
			if (ServerConnection.getInputStream(owner) != null) {
				ServerConnection.getInputStream(owner).close();
				ServerConnection.setInputStream(owner, null);
			}
			if (ServerConnection.getConnection(owner) != null) {
				ServerConnection.getConnection(owner).close();
				ServerConnection.setConnection(owner, null);
			}
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			ServerConnection.handleFailure(owner, exception);
		}
	}

}
