package unnamed;

import java.io.InterruptedIOException;

final class SynergyConnectTask implements Runnable {
	final SynergyClient.SynergySession session;

	SynergyConnectTask(SynergyClient.SynergySession session) {
		this.session = session;
	}

	/**
	 * Retries the connection until it yields a trusted server fingerprint or the thread is
	 * interrupted, rereading address, fingerprint and encryption preferences on each attempt.
	 */
	public final void run() {
		String serverFingerprint = null;
		boolean useEncryption = true;
		String trustedFingerprint = "";
		while (!Thread.currentThread().isInterrupted() && serverFingerprint == null) {
			int serverPort = 24800;
			String serverName = AppPreferences.getInstance().getString("PREF_KEY_SYNERGY_SERVER_IP");
			// "host:port" overrides the default port 24800; an unparsable port is logged and the
			// default kept.
			if (serverName.contains(":")) {
				// Parse separate port if embedded in IP
				String[] parts = serverName.split(":", 2);
				serverName = parts[0];
				try {
					serverPort = Integer.parseInt(parts[1]);
				} catch (Exception e) {
					Log.info(this, "Could not parse Synergy port: " + e);
				}
			}
			trustedFingerprint = AppPreferences.getInstance().getString("PREF_KEY_SYNERGY_FINGERPRINT");
			useEncryption = AppPreferences.getInstance().getBoolean("PREF_KEY_SYNERGY_ENCRYPTED");
			try {
				serverFingerprint = session.connection.start(useEncryption, serverPort, serverName);
			} catch (InterruptedIOException e) {
				// retried unless the thread was interrupted
			} catch (Exception e) {
				// Other failures wait 5 s before retrying; an interrupt during that wait ends the
				// task without starting the worker.
				Log.info(this, "Synergy client handshake error for connection " + session.endpoint.getName() + ": " + e.getMessage());
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ignored) {
					return;
				}
			}
		}

		if (serverFingerprint == null)
			return;

		// Fingerprints are compared case-insensitively and only when encryption is on. A match
		// clears fingerprintPrompted, so a later mismatch prompts again.
		if (useEncryption && !(serverFingerprint.toUpperCase().equals(trustedFingerprint.toUpperCase()))) {
			// Only show the dialog once per instance of the client and don't show
			// it if we have reconnected to the same server again
			if (!session.client.fingerprintPrompted) {
				session.client.fingerprintPrompted = true;
				// The dialog waits on its own thread while this one goes on retrying.
				new FingerprintMismatchTask(this, serverFingerprint).start();
			}
			// An unverified server is not used: the link closes, and a new attempt 5 s later
			// rereads the fingerprint, which the user may have trusted meanwhile.
			session.connection.close();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ignored) {
				return;
			}
			synchronized (session) {
				if (session.isCurrentConnector()) {
					session.reconnectThread = new Thread(new SynergyConnectTask(session));
					session.reconnectThread.start();
				}
			}
			return;
		} else {
			session.client.fingerprintPrompted = false;
		}
		// The worker starts once the server is verified.
		session.workerThread = new Thread(session.connectTask);
		session.workerThread.start();
		session.reconnectThread = null;
	}
}
