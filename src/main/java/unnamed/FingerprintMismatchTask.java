/*
 * Shows the fingerprint mismatch dialog on its own thread so the connector can keep retrying; the
 * Runnable given to the dialog saves the shown fingerprint as trusted for later connection
 * attempts.
 */
package unnamed;

final class FingerprintMismatchTask extends Thread {
	final String fingerprint;
	private SynergyConnectTask connector;

	FingerprintMismatchTask(SynergyConnectTask connector, String fingerprint) {
		this.connector = connector;
		this.fingerprint = fingerprint;
	}
	
	public final void run() {
		SynergyClient.SynergySession sess = connector.session;
		sess.client.listener.showDialog(StringResources.getString("ERROR_SYNERGY_FINGERPRINT_MISMATCH_KEY") + fingerprint,
				StringResources.getString("TRUST_SERVER_KEY"), new Runnable() {
			public final void run() {
				AppPreferences.getInstance().putString("PREF_KEY_SYNERGY_FINGERPRINT", fingerprint);
			}
		});
	}
}
