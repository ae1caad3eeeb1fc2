/**
 * Outbound communication thread that handles sending client packets to the
 * game server.
 * <p>
 * This thread runs independently from the DownlinkReader (inbound thread)
 * and is responsible for maintaining the connection alive by sending periodic
 * keep-alive packets and transmitting client actions when they occur.
 * <p>
 * Key features:
 * - Sends pending client packets when actions are queued
 * - Implements adaptive polling backoff (20 -> 300 tick intervals)
 * - Monitors connection health via the last exchange tick
 * - Handles graceful shutdown when connection terminates
 * <p>
 * Lifecycle:
 * 1. Started by ServerConnection when initial connection established
 * 2. Runs continuously until connection closes or error occurs
 * 3. Coordinates with ServerConnection.reconnect() for error recovery
 * <p>
 * Thread Safety:
 * - Uses synchronized run method so that wait() can be called
 * - Works in conjunction with DownlinkReader thread
 * - Shared state accessed through static GameMain variables
 */
public final class UplinkWriter extends Thread {
	// Parent ServerConnection instance this thread belongs to
	private final ServerConnection owner;

	/**
	 * Creates the writer for the given connection.
	 *
	 * @param connection Parent ServerConnection instance
	 */
	UplinkWriter(ServerConnection connection) {
		owner = connection;
	}

	/**
	 * Main thread execution loop for outbound communication.
	 * <p>
	 * Runs continuously while connection is active, handling:
	 * - Upload packets when client actions are queued
	 * - Periodic ping/keep-alive packets with adaptive backoff
	 * - Stall detection and recovery
	 * <p>
	 * Execution flow:
	 * 1. Check if connection is valid and sending allowed
	 * 2. Send queued packets when available or heartbeat required
	 * 3. Implement polling backoff (20 -> 20 -> 20 -> 20 -> 20 -> 60 ->
	 * 300 ticks)
	 * 4. Monitor the last exchange tick for timeout conditions
	 * 5. Cleanup resources when connection ends
	 */
	public final synchronized void run() {
		byte[] packet = null;
		try {
			// Polling interval backoff table (in game ticks)
			int backoffIntervals[] = {20, 20, 20, 20, 20, 60, 300};
			int backoffIndex = 0;
			// Main connection loop: continue while connection is valid
			for (; (GameMain.activeConnection == owner && ServerConnection.getOutputStream(owner) != null) && Renderer.running && !Renderer.exiting; ) {
				// Check if we have queued actions or need to send heartbeat
				if (GameMain.outgoingQueue.size() > 0 || GameMain.tick - ServerConnection.getLastActivityTime() > 20) {
					// Build and send upload packet
					packet = ServerConnection.buildUploadPacketFor(owner);
					ServerConnection.uploadBytes += packet.length;
					GameMain.setSetting("uptraffic", ServerConnection.uploadBytes + "");

					ServerConnection.getOutputStream(owner).write(packet);
					ServerConnection.getOutputStream(owner).flush();

					// Reset backoff index if actual data was sent (not just
					// heartbeat)
					if (packet.length > 6) {
						ServerConnection.setLastExchangeTick(GameMain.tick);
						backoffIndex = 0;
					}
				}
				// Check if heartbeat interval has elapsed
				if (GameMain.tick - ServerConnection.getLastActivityTime() >= backoffIntervals[backoffIndex]) {
					// Try to send regular poll/ping packet
					if ((packet = ServerConnection.pollPacketFor(owner)) != null) {
						ServerConnection.getOutputStream(owner).write(packet);
						ServerConnection.getOutputStream(owner).flush();
					}
					ServerConnection.setLastActivityTime(GameMain.tick);
					// Increase backoff interval (up to maximum)
					if (backoffIndex < backoffIntervals.length - 1) backoffIndex++;
				}
				// Check for timeout (200 ticks without exchange)
				if (GameMain.tick - ServerConnection.getLastExchangeTick() > 200) {
					ServerConnection.setLastExchangeTick(GameMain.tick);
					// If still logged in, attempt recovery
					if (GameMain.loginState > 0) {
						if (ServerConnection.getRetryAttempts() < 5) {
							GameMain.pendingCommand = 210;
							GameMain.processCommand();
							ServerConnection.incrementRetryAttempts();
						} else ServerConnection.handleFailure(owner, null);
					}
				}
				// Yield control to other threads and wait before next cycle
				yield();
				wait(10L);
			}
			// Cleanup: close streams and clear references
			if (ServerConnection.getOutputStream(owner) != null) {
				ServerConnection.getOutputStream(owner).close();
				ServerConnection.setOutputStream(owner, null);
			}
			if (ServerConnection.getConnection(owner) != null) {
				ServerConnection.getConnection(owner).close();
				ServerConnection.setConnection(owner, null);
			}
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			// If exception occurred, trigger reconnection logic
			ServerConnection.handleFailure(owner, exception);
		}
	}

}
