package com.mivorio.dev693396.app725108;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A reusable IntentService that downloads a file given a source Uri and a destination path.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	/* downloadFile - Downloads the file from fromUri to path
	 *
	 * @param fromUri	URI of file to download
	 * @param path		Path to destination
	 * @param accept	Optional accept header value	(can be null)
	 * @param unacceptableTypes   Optional list of unacceptable types  (can be null)
	 * @param overwrite True to force overwrite existing file or false to skip download if file already exists
	 *
	 * @returns  Destination file  (or null if not completed)
	 */
	private File downloadFile(String fromUri, String path, String accept, Collection<String> unacceptableTypes, boolean overwrite, Intent originalIntent) {
		if ((fromUri != null) && (path != null)) {
			File destinationFile = new File(path);
			// If path is a directory, we will generate filename from Uri
			if (destinationFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				// Thrown rather than broadcast, so it is not turned into an ERROR broadcast by the
				// catch below.
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

				destinationFile = new File(destinationFile, filename);
			}

			// With overwrite false and the file already present, the existing file is returned
			// without any download or progress broadcasts.
			if (overwrite || !destinationFile.exists()) {
				WifiManager.WifiLock wifiLock = null;

				try {

					WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
					if (wifiLock != null) {
						// Not reference counted, so the single release in the finally block frees
						// the lock however many acquires happened.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					// Broadcast that download has begun
					broadcastDownloading(fromUri, destinationFile.getAbsolutePath(), originalIntent);

					// The listener is kept in a field so onDestroy and a cancel command can flag
					// it from another thread while the download runs.
					progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
					HttpDownloader.download(fromUri, destinationFile, accept, unacceptableTypes, progressListener);

					return destinationFile;

				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), originalIntent);
				} finally {
					// Released on every path, including success and IOException, so the radio is
					// not held after the download ends.
					if ((wifiLock != null) && wifiLock.isHeld())
						wifiLock.release();
				}
			} else
				return destinationFile;
		}
		return null;
	}

	private final class ProgressReporter implements HttpDownloader.TransferListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no further progress is broadcast, and returning true tells the
			// downloader to stop.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final int getChunkSize() {
			// Progress updates every 5% of the total, with a 2MB minimum
			return Math.max((int) (.05 * totalBytes), 2 * 1024 * 1024);
		}
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev693396.app725108.FileDownloader.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add original extras, if given
		if (originalIntent != null)
			localIntent.putExtras(originalIntent.getExtras());

		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev693396.app725108.FileDownloader.broadcast.PROGRESS");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add original extras, if given
		if (originalIntent != null)
			localIntent.putExtras(originalIntent.getExtras());

		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.PROGRESS_BYTES", progressBytes);
		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(localIntent);
	}


	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev693396.app725108.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add original extras, if given
		if (originalIntent != null)
			localIntent.putExtras(originalIntent);

		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev693396.app725108.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add original extras, if given
		if (originalIntent != null)
			localIntent.putExtras(originalIntent);

		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev693396.app725108.FileDownloader.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add original extras, if given
		if (originalIntent != null)
			localIntent.putExtras(originalIntent.getExtras());

		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev693396.app725108.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	LocalBroadcastManager broadcastManager;
	volatile ProgressReporter progressListener;
	private volatile boolean cancelled;
	// Set once a cancel command has broadcast CANCELLED, so the worker does not send it again
	private volatile boolean cancelBroadcast;
	private volatile String fromUri;
	private volatile long timestamp;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set so a running transfer stops at its next progress callback when the
		// service is destroyed.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand. It is queued only so that the service stops
		// once the downloads queued before it are done.
		if ("com.mivorio.dev693396.app725108.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Each download starts uncancelled; a cancel of the one before does not carry over.
		cancelled = false;
		cancelBroadcast = false;
		fromUri = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev693396.app725108.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.TO_PATH");
		String accept = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev693396.app725108.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so an intent without this extra always replaces an existing file.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev693396.app725108.extra.OVERWRITE", true);

		if ((fromUri != null) && (toPath != null)) {
			File file = downloadFile(fromUri, toPath, accept, unacceptableTypes, overwrite, intent);

			// Cancellation is checked before the result, so a cancelled download sends CANCELLED
			// even if a file was returned.
			if (cancelled) {
				if (!cancelBroadcast)
					broadcastCancelled(fromUri, intent);
			} else if (file != null)
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
		} else
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && action.equals("com.mivorio.dev693396.app725108.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev693396.app725108.extra.FROM_URI");
				long commandTimestamp = intent.getLongExtra("com.mivorio.dev693396.app725108.extra.TIMESTAMP", 0);
				// A zero timestamp on either side disables the age check; otherwise a cancel sent
				// before this download started is ignored.
				boolean matchedByTimestamp = (commandTimestamp == 0) || (timestamp == 0) || (commandTimestamp >= timestamp);

				// A cancel request without a URI always applies; otherwise the URI must match the
				// current download and the request must not be older than that download.
				if ((uri == null) || ((uri.length() > 0) && uri.equals(fromUri) && matchedByTimestamp)) {
					cancelBroadcast = true;
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
					// Handled in onStartCommand, so the cancel takes effect while onHandleIntent is
					// still busy with the current download. Only a cancel without a URI also stops
					// the service and the downloads queued behind it.
					if (uri == null)
						stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
