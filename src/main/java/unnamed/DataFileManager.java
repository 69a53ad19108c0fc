/*
 * Turns queued chunks into file writes, one at a time. enqueueBatch adds chunks to pending, and
 * drainPending opens a FileTarget only while no file is open, registering its url with the
 * DeviceMonitor. onData routes incoming bytes to the target by url and finishes it at the end
 * marker. onComplete and onError drop the target and its progress entry, then open the next
 * pending chunk.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class DataFileManager implements FileTarget.FileTargetListener, DeviceMonitor.FileRegistryListener {
	/**
	 * Keyed by chunk url; drainPending adds an entry only when this map is empty.
	 */
	public Map<String, FileTarget> files = new HashMap<String, FileTarget>();
	Map<String, Long> bytesWritten = new HashMap<String, Long>();
	public Queue<Chunk> pending = new LinkedList<Chunk>();
	private DeviceMonitor registry;

	public DataFileManager(DeviceMonitor registry) {
		this.registry = registry;
	}
	public void enqueueBatch(ChunkList chunks) {
		for (Chunk chunk : chunks.getChunks()) {
			pending.add(chunk);
		}
		drainPending();
	}

	/**
	 * Each open target whose url matches the failed config is ended through onError with code -5;
	 * collecting them first keeps removals out of the loop over files' keys.
	 */
	public final void onSupplyFailure(ConfigMessage config) {
		Log.info(this, config.title + " reported failure to supply " + config.url);
		List<FileTarget> requests = new ArrayList<FileTarget>();

		for (String url : files.keySet()) {
			if (url.equals(config.url)) {
				requests.add(files.get(url));
			}
		}

		for (FileTarget request : requests) {
			onError(request, -5);
		}
	}

	private void drainPending() {
		while (files.size() <= 0 && pending.peek() != null) {
			Chunk head = pending.poll();
			openFile(head);
		}
	}

	private void openFile(Chunk chunk) {
		// Every target is created on the same path, taken from the data path preference.
		File file = new File(AppPreferences.getInstance().getString("PREF_KEY_DATA_PATH"));

		FileTarget target = new FileTarget(file, chunk);
		target.listener = this;
		files.put(chunk.getUrl(), target);
		registry.register(chunk.getUrl(), this);
	}

	void closeAll() {
		for (Chunk chunk : pending) {
			chunk.getSize();
		}
		for (FileTarget request : files.values()) {
			request.entry.getSize();
		}
		for (Long request : bytesWritten.values()) {
			request.longValue();
		}
	}

	public static String getRootName(String fullPath) {
		return fullPath.substring(0, fullPath.indexOf("/"));
	}

	public void onData(final String url, final byte[] buffer, boolean ends) {
		FileTarget record = files.get(url);

		if (record != null) {
			record.write(buffer);

			if (ends) {
				record.finish();
			}
		}
	}

	public void onComplete(FileTarget record) {
		files.remove(record.entry.getUrl());
		bytesWritten.remove(record.entry.getUrl());
		drainPending();
		closeAll();
	}

	public void onError(FileTarget record, int which) {
		Log.info(this, "Error: " + which);
		files.remove(record.entry.getUrl());
		bytesWritten.remove(record.entry.getUrl());
		drainPending();
		closeAll();
	}

	public void onProgress(FileTarget record, long bytes) {
		bytesWritten.put(record.entry.getUrl(), bytes);
		closeAll();
	}
}
