package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class FileStreamer extends Thread {

	public interface StreamCallback {
		/**
		 * Called with each chunk read from the file.
		 * 
		 * @param stream
		 *            back-reference to who called this callback
		 * @param chunk
		 *            the chunk that was read
		 * @param firstChunk
		 *            true for the first chunk
		 * @param lastChunk
		 *            true for the last chunk
		 */
		void onChunk(FileStreamer stream, byte[] chunk, boolean firstChunk,
				boolean lastChunk);

		void onError(FileStreamer fileStreamer);

	}

	public File file;
	public StreamCallback listener;
	public String label;

	public FileStreamer(File file, String label) {
		this.file = file;
		this.label = label;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[65536];
		long total = 0;
		try (InputStream is = new FileInputStream(file)) {
			// Streams in chunks of up to 64 KiB with a 20 ms pause between reads until end of file
			// or interrupt; the stream is closed either way.
			while (!isInterrupted()) {
				// Read a chunk
				int n = is.read(buffer);
				if (n == -1) {
					// end reached
					return;
				}
				total += n;
				// Notify listeners
				if (null != listener) {
					listener.onChunk(this, Arrays.copyOfRange(buffer, 0, n),
							total == n, total == file.length());
				}
				try {
					// Take some breath
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt while pausing ends the loop like one between reads.
					interrupt();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError(this);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError(this);
			}
		}
	}
}
