package com.elvizo.unofficial.gbvb.android.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.elvizo.unofficial.gbvb.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started and bound service that keeps one download queue, persists it to QUEUE_STATE_FILENAME,
 * and runs at most MAXIMUM_SIMULTANEOUS_DOWNLOADS downloads, taken in list order. It stays in the
 * foreground while the queue is non-empty and stops itself once the queue is empty. Every public
 * instance method must be called on the main thread.
 */
public class DownloadManagerService extends Service {
	public static final String ACTION_DOWNLOAD_COMPLETE = "action.com.elvizo.unofficial.gbvb.android.downloader.downloadManagerService.downloadComplete";
	public static final String ACTION_PAUSE_DOWNLOADS = "action.com.elvizo.unofficial.gbvb.android.downloader.downloadManagerService.pauseDownloads";
	public static final String ACTION_RESUME_DOWNLOADS = "action.com.elvizo.unofficial.gbvb.android.downloader.downloadManagerService.resumeDownloads";

	private static final String QUEUE_STATE_FILENAME = "download_manager.json";
	private static final int NOTIFICATION_ID_DOWNLOADS = 1;
	/**
	 * Slots are handed out in list order on each pass of updateQueueState, so the earliest
	 * runnable items get them. Raising this lets more DownloadTasks run in parallel on the thread
	 * pool.
	 */
	private static final int MAXIMUM_SIMULTANEOUS_DOWNLOADS = 1;
	private static final String QUEUE_STATE_PAUSED = "paused";
	private static final String QUEUE_STATE_QUEUE = "queue";
	private static final String ARG_START_DOWNLOADING = "startDownloading";
	private static final String ARG_ALLOW_DUPLICATE = "allowDuplicate";
	private static final String ARG_DOWNLOAD_NAME = "downloadName";
	private static final String ARG_DOWNLOAD_SOURCE = "downloadSource";
	private static final String ARG_DOWNLOAD_DESTINATION = "downloadDestination";
	private static final String ARG_DOWNLOAD_RENAME = "downloadRename";

	public static void startDownloadManagerService(Context context) {
		Intent intent = new Intent(context, DownloadManagerService.class);
		context.startService(intent);
	}

	/**
	 * The arguments travel as intent extras and are only checked inside the service, so a bad
	 * title, source or destination is reported by a toast, not to the caller.
	 */
	public static void addDownload(Context context, boolean startQueueIfPaused, boolean allowDuplicatesInQueue, String title, String source, String destination, boolean rename) {
		Intent intent = new Intent(context, DownloadManagerService.class);
		intent.putExtra(ARG_START_DOWNLOADING, startQueueIfPaused);
		intent.putExtra(ARG_ALLOW_DUPLICATE, allowDuplicatesInQueue);
		intent.putExtra(ARG_DOWNLOAD_NAME, title);
		intent.putExtra(ARG_DOWNLOAD_SOURCE, source);
		intent.putExtra(ARG_DOWNLOAD_DESTINATION, destination);
		intent.putExtra(ARG_DOWNLOAD_RENAME, rename);
		context.startService(intent);
	}

	/**
	 * This method has no body, so no debugLog call in this class produces any output.
	 */
	public static void debugLog(String tag, String msg) {
	}

	private List<DownloadManagerQueueItem> mDownloadQueue = null;
	/**
	 * Overwritten by restoreState in onCreate before any queue work happens.
	 */
	private boolean mPaused = true;
	private int mLastStartId;

	private final IBinder mBinder = new DownloadManagerBinder();
	private BroadcastReceiver mPauseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pauseDownloads();
		}
	};
	private BroadcastReceiver mResumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resumeDownloads();
		}
	};
	/**
	 * Created when the service is instantiated, which happens on the main thread, so saves run
	 * there too. Only message code 0 is used.
	 */
	private final Handler mSaveHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			saveStateImmediately();
		}
	};

	@Override
	public void onCreate() {
		// Restore the download queue state
		restoreState();

		// Register the notification button receivers
		registerReceiver(mPauseReceiver, new IntentFilter(ACTION_PAUSE_DOWNLOADS));
		registerReceiver(mResumeReceiver, new IntentFilter(ACTION_RESUME_DOWNLOADS));
	}

	@Override
	public void onDestroy() {
		// Unregister the notification button receivers
		unregisterReceiver(mPauseReceiver);
		unregisterReceiver(mResumeReceiver);

		// Save the download queue state
		saveStateImmediately();

		//Notify that we are shutting down
		debugLog("Download Manager", "Download service destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Save the latest startId to kill the service after any previous permanent notification
		mLastStartId = startId;

		// Update the queue state with new args
		if (intent != null) {
			Bundle args = intent.getExtras();
			// A started intent with no extras returns null here. startDownloadManagerService, and
			// a sticky restart that delivers a null intent, therefore only refresh the queue.
			if (args != null) {
				addDownload(args.getBoolean(ARG_ALLOW_DUPLICATE), args.getString(ARG_DOWNLOAD_NAME), args.getString(ARG_DOWNLOAD_SOURCE), args.getString(ARG_DOWNLOAD_DESTINATION), args.getBoolean(ARG_DOWNLOAD_RENAME));
				if (args.getBoolean(ARG_START_DOWNLOADING)) {
					resumeDownloads();
				}
			}
		}

		// Update the download queue state
		updateQueueState();

		// After the process is killed, the system recreates the service. restoreState then reloads
		// the queue from disk.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Runs after every queue change and after every task ends, and always on the main thread.
	 * Items with isRunning true are checked first, so their finished, canceled and failed flags
	 * only matter once isRunning is false.
	 */
	private synchronized void updateQueueState() {
		// Create statistics to present to the user
		int running = 0;
		int queued = 0;
		int failed = 0;
		int finished = 0;
		int canceled = 0;

		// Create a list of items that should be removed
		List<DownloadManagerQueueItem> removeList = new ArrayList<DownloadManagerQueueItem>();

		// Check each queued download
		for (DownloadManagerQueueItem item : mDownloadQueue) {
			if (item.isRunning()) {
				// Don't interrupt canceled downloads
				if (item.getCanceled() == false) {
					// Continue running good downloads when able
					if ((mPaused == false) && (running < MAXIMUM_SIMULTANEOUS_DOWNLOADS)) {
						running++;
						continue;
					}
				}

				// Cancel downloads when the queue is paused
				item.getTask().cancel(false);
				item.setStatus(getString(R.string.download_manager_stopping));
				queued++;
			} else if (item.getFinished()) {
				// Remove completed downloads and notify listeners
				finished++;
				removeList.add(item);
				Intent completeIntent = new Intent(ACTION_DOWNLOAD_COMPLETE);
				// Limiting the broadcast to this package keeps other apps from receiving it. One
				// broadcast is sent per finished item.
				completeIntent.setPackage(getPackageName());
				sendBroadcast(completeIntent);
			} else if (item.getCanceled()) {
				// Allow canceled downloads to be removed when we can delete their temp files
				boolean removeError = false;
				try {
					File tempFile = item.getTemporaryFile();
					// A temp file that is absent counts as deleted. Only a failed delete keeps the
					// item.
					if ((tempFile.exists() == true) && (tempFile.delete() == false)) {
						removeError = true;
					}
				} catch (Exception e) {
					// Nothing to be done.  They may not have gotten the temp file; therefore this is not an error.
				}

				if (removeError) {
					// We won't remove this yet because it wasn't possible to delete its temp file.
					item.setCanceled(false);
					item.setFailed(true);
					item.setStatus(getString(R.string.download_manager_error_temp_file));
					failed++;
				} else {
					// Remove canceled downloads because we deleted its temp files.  It was fully canceled.
					canceled++;
					removeList.add(item);
				}
			} else if (item.getFailed()) {
				// Count failed downloads so we can tell the user at the end
				failed++;
			} else {
				// If the queue is not paused, and there are download resources available, start it
				if ((mPaused == false) && (running < MAXIMUM_SIMULTANEOUS_DOWNLOADS)) {
					DownloadTask task = new DownloadTask(item);
					// Uses the thread pool instead of the default serial executor. The returned
					// task is kept so later passes can cancel it.
					item.setTask(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
					running++;
					item.setStatus(getString(R.string.download_manager_starting));
				} else {
					// Worst case, queue it up
					queued++;
				}
			}
		}

		debugLog("Download Manager", "Updated Queue: (" + running + " active) (" + queued + " queued) (" + failed + " failed) (" + finished + " finish) (" + canceled + " cancel)");

		// Perform all queue entry removals
		mDownloadQueue.removeAll(removeList);

		// Save the current queue state if we changed queue positions
		if (removeList.size() > 0) {
			saveState();
		}

		// Confirm we have something in the queue
		if (mDownloadQueue.size() > 0) {
			// Pause the download queue when there is nothing to do but failures
			if ((running == 0) && (mPaused == false)) {
				debugLog("Download Manager", "Failed Downloads Remain; service is now idle");
				mPaused = true;
			}

			// Always show a notification; even if we are paused
			startForeground(NOTIFICATION_ID_DOWNLOADS, buildNotification(running, queued, failed));
		} else {
			// Stop the service if there is nothing to do
			debugLog("Download Manager", "All Downloads Complete; shutting down service");
			stopForeground(true);
			// Stops only if no newer start command has arrived since mLastStartId, so an
			// addDownload intent that is still pending keeps the service alive.
			stopSelf(mLastStartId);
		}
	}

	/**
	 * The summary prefers running over paused over failed, and is empty when all three counts are
	 * zero.
	 */
	private Notification buildNotification(int running, int queued, int failed) {
		// Build the download service notification
		String summary = "";
		if (running > 0) {
			summary = getResources().getQuantityString(R.plurals.download_notification_x_downloads_running, running, running);
		} else if (queued > 0) {
			summary = getString(R.string.download_notification_paused);
		} else if (failed > 0) {
			summary = getResources().getQuantityString(R.plurals.download_notification_x_downloads_failed, failed, failed);
		}

		// Create the notification builder
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.stat_notify_bomb)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, DownloadManagerActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
				.setContentTitle(getString(R.string.download_notification_title))
				.setContentText(summary)
				.setNumber(running + queued + failed)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.download_notification_details, running, queued, failed)));

		// Add the resume or pause action
		if (mPaused) {
			// Both actions use request code 0 with FLAG_ONE_SHOT, so each posted button fires at
			// most once. Later notifications carry fresh intents.
			builder.addAction(R.drawable.notify_action_play, getString(R.string.resume_downloads), PendingIntent.getBroadcast(this, 0, new Intent(ACTION_RESUME_DOWNLOADS), PendingIntent.FLAG_ONE_SHOT));
		} else {
			builder.addAction(R.drawable.notify_action_pause, getString(R.string.pause_downloads), PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PAUSE_DOWNLOADS), PendingIntent.FLAG_ONE_SHOT));
		}

		// Return the download notification
		return builder.build();
	}

	/**
	 * Debounce: each call pushes the write back to 3000 ms from now. For example, three changes
	 * within one second produce a single write.
	 */
	private void saveState() {
		mSaveHander.removeMessages(0);
		mSaveHander.sendEmptyMessageDelayed(0, 3000);
		debugLog("Download Manager", "Scheduled State Save");
	}

	private void saveStateImmediately() {
		// Drops any pending delayed save, since the full queue is about to be written now anyway.
		mSaveHander.removeMessages(0);

		try {
			// Create a JSONArray for the current queue
			JSONArray array = new JSONArray();

			// Serialize each item
			for (DownloadManagerQueueItem item : mDownloadQueue) {
				array.put(item.toJSONObject());
			}

			// Create the root object
			JSONObject object = new JSONObject();
			// File format: {"paused": boolean, "queue": [item JSON, ...]}.
			object.put(QUEUE_STATE_PAUSED, mPaused);
			object.put(QUEUE_STATE_QUEUE, array);

			// Open the destination file for writing
			FileOutputStream stream = openFileOutput(QUEUE_STATE_FILENAME, Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(stream);

			// Write the data to our destination file
			writer.write(object.toString());

			// Close the file upon success
			writer.close();

			// Notify debug console
			debugLog("Download Manager", "State Save Success");
		} catch (Exception e) {
			e.printStackTrace();
			debugLog("Download Manager", "State Save Failed");
		}
	}

	/**
	 * Must run before any other queue access, because it is the only place mDownloadQueue is
	 * created. On any failure, including a first run with no file, the service starts with an
	 * empty, unpaused queue.
	 */
	private void restoreState() {
		InputStream stream = null;

		try {
			// Open our saved queue file
			stream = openFileInput(QUEUE_STATE_FILENAME);

			// Write the contents of the queue file to a string
			InputStreamReader streamReader = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(streamReader);
			StringBuilder builder = new StringBuilder();
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Dropping line breaks is harmless because JSONObject.toString escapes them inside
				// string values.
				builder.append(line);
			}

			// Parse the root object
			JSONObject root = new JSONObject(builder.toString());
			mPaused = root.getBoolean(QUEUE_STATE_PAUSED);
			// If any item fails to parse, the catch block replaces the whole queue, so no partial
			// queue is ever kept.
			mDownloadQueue = new ArrayList<DownloadManagerQueueItem>();

			// Restore each queue item
			JSONArray list = root.getJSONArray(QUEUE_STATE_QUEUE);
			for (int x = 0; x < list.length(); x++) {
				mDownloadQueue.add(new DownloadManagerQueueItem(list.getJSONObject(x)));
			}

			// Notify debug console
			debugLog("Download Manager", "Queue Restored (" + mDownloadQueue.size() + " items " + (mPaused ? "paused" : "running") + ")");
		} catch (Exception e) {
			e.printStackTrace();
			mDownloadQueue = new ArrayList<DownloadManagerQueueItem>();
			mPaused = false;
			debugLog("Download Manager", "Queue Restore Failed");
		} finally {
			// Close the input stream
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				// Nothing to be done
			}
		}
	}

	/**
	 * synchronized alone is not relied on. The AsyncTask callbacks also run on the main looper, so
	 * every mutation of the queue and the flags happens on one thread.
	 */
	private void enforceSingleThreading() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("All interaction with the download manager must occur on the UI thread.");
		}
	}

	/**
	 * Checks run in order: title, source URL, destination, then duplicates. Each failure shows a
	 * toast and leaves the queue unchanged. A null destination, or a file path with no parent,
	 * throws and is reported as a bad destination.
	 */
	public synchronized void addDownload(boolean allowDuplicatesInQueue, String title, String source, String destination, boolean rename) {
		enforceSingleThreading();

		// Confirm creation of a download entry
		if (title == null) {
			Toast.makeText(this, getString(R.string.download_manager_added_bad_title), Toast.LENGTH_LONG).show();
			return;
		}

		// Generate a valid source URI
		try {
			new URL(source);
		} catch (MalformedURLException e) {
			Toast.makeText(this, getString(R.string.download_manager_added_bad_source), Toast.LENGTH_LONG).show();
			return;
		}

		// Generate a valid destination URI
		try {
			File destinationFile = new File(destination);
			if (destinationFile.isDirectory() == false) {
				// A path that is not an existing directory is treated as a file name, so only its
				// parent directory has to exist.
				destinationFile = destinationFile.getParentFile();
			}
			if (destinationFile.exists() == false) {
				Toast.makeText(this, getString(R.string.download_manager_added_bad_destination), Toast.LENGTH_LONG).show();
				return;
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.download_manager_added_bad_destination), Toast.LENGTH_LONG).show();
			return;
		}

		// Check for duplicate existence
		if (allowDuplicatesInQueue == false) {
			for (DownloadManagerQueueItem entry : mDownloadQueue) {
				// Matches on source and destination together, whatever state the existing entry is
				// in, including failed entries.
				if (source.equals(entry.getSource()) && destination.equals(entry.getDestination())) {
					Toast.makeText(this, getString(R.string.download_manager_added_duplicate), Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		// Add the queue entry
		mDownloadQueue.add(new DownloadManagerQueueItem(title, source, destination, rename));

		// Notify the user
		Toast.makeText(this, getString(R.string.download_manager_added_success, title), Toast.LENGTH_LONG).show();
		debugLog("Download Manager", "Added download: " + title);

		// Update the queue
		updateQueueState();
		// updateQueueState only saves when it removes items, so the new entry is saved here.
		saveState();
	}

	/**
	 * Only flags the item. updateQueueState stops its task if it is running and removes it once
	 * the temp file is gone. An unknown ID changes nothing.
	 */
	public synchronized void removeDownload(long itemID) {
		enforceSingleThreading();

		// Cancel the queued download
		for (DownloadManagerQueueItem item : mDownloadQueue) {
			if (item.getId() == itemID) {
				debugLog("Download Manager", "Canceling download: " + item.getTitle());
				item.setCanceled(true);
				break;
			}
		}

		// Update the queue
		updateQueueState();
	}

	/**
	 * A negative offset moves the item toward the front. For example, with 4 items and the item at
	 * index 1, offset 2 removes it and reinserts it at index 3. Unknown IDs, or targets outside
	 * 0..size-1, are ignored.
	 */
	public synchronized void moveDownload(long itemID, int offset) {
		enforceSingleThreading();

		// Don't do anything if there will be no movement
		if (offset == 0) {
			return;
		}

		// Find the old position
		int index = 0;
		DownloadManagerQueueItem item = null;
		for (; index < mDownloadQueue.size(); index++) {
			item = mDownloadQueue.get(index);
			if (item.getId() == itemID) {
				break;
			}
		}

		// Perform the injection (move)
		if ((index < mDownloadQueue.size()) && ((index + offset) >= 0) && ((index + offset) < mDownloadQueue.size())) {
			mDownloadQueue.remove(index);
			mDownloadQueue.add(index + offset, item);
			debugLog("Download Manager", "Moved " + index + " to " + (index + offset));
		}

		// Update the queue
		updateQueueState();
	}

	public synchronized void pauseDownloads() {
		enforceSingleThreading();

		// Don't pause if we're already paused
		if (mPaused) {
			return;
		}

		// Pause
		debugLog("Download Manager", "Paused Downloads");
		mPaused = true;

		// Update the queue
		updateQueueState();
		saveState();
	}

	public synchronized void resumeDownloads() {
		enforceSingleThreading();

		// Don't resume if we're already running
		if (mPaused == false) {
			return;
		}

		// Resume
		debugLog("Download Manager", "Resumed Downloads");

		// Remove all failed flags from the queue so they can be restarted automatically
		for (DownloadManagerQueueItem item : mDownloadQueue) {
			// Failed items become pending again, so resuming retries them, including items that
			// failed to delete their temp file.
			if (item.getFailed()) {
				item.setFailed(false);
				item.setStatus("");
				item.setPercentDone(-1);
			}
		}
		mPaused = false;

		// Update the queue
		updateQueueState();
		saveState();
	}

	public synchronized boolean isPaused() {
		return mPaused;
	}

	/**
	 * Returns the live list, not a copy. Callers must read it on the main thread and must not
	 * modify it.
	 */
	public synchronized List<DownloadManagerQueueItem> getQueue() {
		return mDownloadQueue;
	}

	/**
	 * Appends to the item's temp file, using an HTTP Range request to resume. On success it moves
	 * the file to its destination. doInBackground returns one of the STATUS codes, which
	 * onPostExecute maps to the item's state.
	 */
	private class DownloadTask extends AsyncTask<Void, Long, Integer> {
		private static final int BUFFER_SIZE = 32768;
		private static final String DEFAULT_FILE_NAME = "unknown_file";

		private static final int STATUS_SUCCESS = 0;
		private static final int STATUS_FAILED_FILE_CREATION = 1;
		private static final int STATUS_FAILED_CANNOT_CONNECT = 2;
		private static final int STATUS_FAILED_DISK_FULL = 3;
		private static final int STATUS_FAILED_BAD_DESTINATION = 4;
		private static final int STATUS_FAILED_READ_ERROR = 5;
		private static final int STATUS_FAILED_WRITE_ERROR = 6;
		private static final int STATUS_FAILED_RENAME_ERROR = 7;

		private NumberFormat mProgressFormatter;
		private DownloadManagerQueueItem mQueueItem = null;

		private DownloadTask(DownloadManagerQueueItem queueItem) {
			mQueueItem = queueItem;

			mProgressFormatter = NumberFormat.getInstance();
			mProgressFormatter.setMaximumFractionDigits(2);
			mProgressFormatter.setMinimumFractionDigits(2);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Log whenever this is run
			debugLog("Download Manager", "Starting Download (" + mQueueItem.getTitle() + ")");

			// Init the current size to 0
			long currentSize = 0;
			long totalSize = -1;

			// Open a connection to the new file
			FileOutputStream fileWriter;
			File outFile;
			try {
				// Use the default temporary download location
				outFile = mQueueItem.getTemporaryFile();

				// Allow us to resume downloading by seeking to the last position
				if (outFile.exists()) {
					// Resume point: the bytes already on disk are skipped by the Range header
					// below.
					currentSize = outFile.length();
				}

				// Open the output file
				fileWriter = new FileOutputStream(outFile, true);
			} catch (Exception e) {
				return STATUS_FAILED_FILE_CREATION;
			}

			// Notify debug console
			debugLog("Download Manager", "Outfile set: " + outFile.getAbsolutePath());

			// Open a connection to the source
			InputStream webStream = null;
			HttpURLConnection connection = null;
			try {
				URL remoteFile = new URL(mQueueItem.getSource());
				connection = (HttpURLConnection) remoteFile.openConnection();
				connection.setRequestMethod("GET");
				// Requests from the first missing byte. For example, 5000000 bytes on disk gives
				// "bytes=5000000-".
				connection.setRequestProperty("Range", "bytes=" + currentSize + "-");
				connection.setInstanceFollowRedirects(true);
				connection.connect();
				webStream = connection.getInputStream();
			} catch (Exception e) {
				// Downloads come from the web and are risky
				try {
					if (webStream != null) {
						webStream.close();
					}
				} catch (Exception e1) {
					// No problem; connection failed anyway
				}
				try {
					fileWriter.close();
				} catch (Exception e1) {
					// No problem; connection failed anyway
				}
				try {
					connection.disconnect();
				} catch (Exception e1) {
					// No problem; connection failed anyway
				}

				// Report the connection failure
				return STATUS_FAILED_CANNOT_CONNECT;
			}

			// Check for redirection to the actual download file
			try {
				int responseCode = connection.getResponseCode();
				// Integer division matches any 3xx code. For example, 302 / 100 == 3.
				if ((responseCode / 100) == 3) {
					// The connection did not follow this redirect (one to another protocol, say), so
					// its Location is opened instead of the same URL again.
					URL location = new URL(connection.getURL(), connection.getHeaderField("Location"));

					// Redirection found, close everything except destination output file
					webStream.close();
					connection.disconnect();

					// The URL was redirected; reopen remote connection
					connection = (HttpURLConnection) location.openConnection();
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Range", "bytes=" + currentSize + "-");
					connection.setInstanceFollowRedirects(true);
					connection.connect();
					webStream = connection.getInputStream();
				}
				// A server that ignores the Range header answers 200 with the whole file, so the
				// bytes already on disk are dropped and the file is written from its start.
				if ((currentSize > 0) && (connection.getResponseCode() == HttpURLConnection.HTTP_OK)) {
					fileWriter.close();
					fileWriter = new FileOutputStream(outFile);
					currentSize = 0;
				}
			} catch (Exception e) {
				// Downloads may use redirection; other problems are connection problems
				try {
					if (webStream != null) {
						webStream.close();
					}
				} catch (Exception e1) {
					// No problem; connection failed anyway
				}
				try {
					fileWriter.close();
				} catch (Exception e1) {
					// No problem; connection failed anyway
				}
				try {
					connection.disconnect();
				} catch (Exception e1) {
					// No problem; connection failed anyway
				}

				// Report the connection failure
				return STATUS_FAILED_CANNOT_CONNECT;
			}

			// Determine if there is enough space at the destination
			long fileSize = -1;
			// getContentLength returns -1 when the length is unknown or too large for an int. The
			// header is then parsed as a long.
			fileSize = connection.getContentLength();
			if (fileSize < 0) {
				try {
					fileSize = Long.parseLong(connection.getHeaderField("Content-Length"));
				} catch (Exception e) {
					fileSize = -1;
					// We never found the file length so we'll move forward without it
				}
			}

			// Stop the download when there wouldn't be enough room on disk
			if (fileSize >= 0) {
				// With a Range request the length covers only the remainder. For example, 40000000
				// on disk plus 60000000 remaining gives 100000000. Only the remainder is compared
				// with free space.
				totalSize = currentSize + fileSize;
				// Checks the free space of the temp file's volume.
				if (fileSize > outFile.getFreeSpace()) {
					// Not enough space; clean up
					try {
						webStream.close();
					} catch (Exception e1) {
						// No problem; connection failed anyway
					}
					try {
						fileWriter.close();
					} catch (Exception e1) {
						// No problem; connection failed anyway
					}
					try {
						connection.disconnect();
					} catch (Exception e1) {
						// No problem; connection failed anyway
					}

					// Report the disk space failure
					return STATUS_FAILED_DISK_FULL;
				}
			}

			// Notify debug console
			debugLog("Download Manager", "Size: " + currentSize + " / " + totalSize);

			// Determine the destination file
			File destinationFile;
			try {
				destinationFile = new File(mQueueItem.getDestination());
				if (destinationFile.isDirectory()) {
					// Find the filename from the URL
					String[] tokens = connection.getURL().getPath().split("/");
					// Uses the last path segment. For example, "/videos/show.mp4" gives
					// "show.mp4".
					String filename = tokens[tokens.length - 1];
					if (filename.length() == 0) {
						filename = DEFAULT_FILE_NAME;
					}

					// Use the destination
					destinationFile = new File(destinationFile, filename);
				}
			} catch (Exception e) {
				return STATUS_FAILED_BAD_DESTINATION;
			}

			// Notify debug console
			debugLog("Download Manager", "Destination set: " + destinationFile.getAbsolutePath());

			// Read from the webStream; write to the outputStream
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = 0;
			boolean endOfFile = false;
			// Cancellation is checked once per buffer of up to BUFFER_SIZE bytes.
			while ((isCancelled() == false) && (endOfFile == false)) {
				try {
					bytesRead = webStream.read(buffer);
				} catch (IOException e) {
					// Reading failed
					try {
						webStream.close();
					} catch (Exception e1) {
						// No big deal, we failed anyway
					}
					try {
						fileWriter.close();
					} catch (Exception e1) {
						// No big deal, we failed anyway
					}
					try {
						connection.disconnect();
					} catch (Exception e1) {
						// No big deal, we failed anyway
					}

					// Report the read error
					return STATUS_FAILED_READ_ERROR;
				}

				// read returns -1 at end of stream, which ends the loop.
				if (bytesRead > 0) {
					try {
						// Write to the output file
						fileWriter.write(buffer, 0, bytesRead);

						// Update the size
						currentSize += bytesRead;

						// Publish the incremental progress
						publishProgress(currentSize, totalSize);
					} catch (IOException e) {
						// Writing failed
						try {
							webStream.close();
						} catch (Exception e1) {
							// No big deal, we failed anyway
						}
						try {
							fileWriter.close();
						} catch (Exception e1) {
							// No big deal, we failed anyway
						}
						try {
							connection.disconnect();
						} catch (Exception e1) {
							// No big deal, we failed anyway
						}

						// Report the write error
						return STATUS_FAILED_WRITE_ERROR;
					}
				} else {
					// Nothing more to read; we're at the end
					endOfFile = true;
				}
			}

			// Close streams and connections
			try {
				webStream.close();
			} catch (Exception e) {
				// Nothing to be done
			}
			try {
				fileWriter.close();
			} catch (Exception e) {
				// Nothing to be done
			}
			try {
				connection.disconnect();
			} catch (Exception e) {
				// Nothing to be done
			}

			// We are finished; check the file size and the cancelation status
			if ((isCancelled() == false) && ((totalSize == -1) || (totalSize == currentSize))) {
				// If we have file size or we are at the end of the file then we are complete
				boolean finished = true;

				// Manage duplicate file destinations
				if (destinationFile.exists()) {
					// File exists; rename or overwrite
					if (mQueueItem.getRename()) {
						// Generate a new file
						String desiredFileName = destinationFile.getAbsolutePath();
						String fileExtension = "";

						// Split up the filename to isolate the extension
						int dotIndex = desiredFileName.lastIndexOf(".");
						// The dot must come after the last slash, so a dot in a directory name is
						// not taken as an extension. For example, "/sdcard/show.mp4" becomes
						// "/sdcard/show (1).mp4", then "(2)", and so on.
						if (dotIndex > desiredFileName.lastIndexOf("/")) {
							fileExtension = desiredFileName.substring(dotIndex);
							desiredFileName = desiredFileName.substring(0, dotIndex);
						}

						// Generate a new version of the file until one isn't found
						long version = 1;
						while (destinationFile.exists()) {
							destinationFile = new File(desiredFileName + " (" + version + ")" + fileExtension);
							version++;
						}
					} else {
						// Delete the file in favor of the new one
						finished = destinationFile.delete();
					}
				}

				// Notify the debug console
				debugLog("Download Manager", "Real destination set: " + destinationFile.getAbsolutePath());

				// Move the file to its destination if everything went well
				if (finished) {
					// renameTo can fail across file systems and reports this by returning false.
					finished = outFile.renameTo(destinationFile);
				}

				// Report rename failures
				if (finished == false) {
					return STATUS_FAILED_RENAME_ERROR;
				}
			} else if (isCancelled() == false) {
				// Fewer bytes arrived than announced; the temporary file stays for a resume
				return STATUS_FAILED_READ_ERROR;
			}

			// Report success
			return STATUS_SUCCESS;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// Determine if we can specify an exact percentage
			int percent = -1;
			String status = null;

			// Knowing the current size is the minimum required to make the request
			if (values[0] >= 0) {
				// Generate a status message
				String currentSize = mProgressFormatter.format((float) values[0] / (float) 1000000);
				if (values[1] >= 0) {
					// Include the exact percent
					percent = (int) (100L * values[0] / values[1]);
					String expectedSize = mProgressFormatter.format((float) values[1] / (float) 1000000);
					status = getString(R.string.download_manager_progress, currentSize, expectedSize, percent);
				} else {
					// No calculation, just use the current size
					status = getString(R.string.download_manager_progress_current_only, currentSize);
				}
			} else {
				// We know nothing about the file size
				status = getString(R.string.download_manager_progress_unknown);
			}

			// Update the status and percentage
			mQueueItem.setStatus(status);
			mQueueItem.setPercentDone(percent);
		}

		/**
		 * Runs on the main thread. Clearing the task lets the next pass treat the item as stopped:
		 * it is deleted if flagged canceled, otherwise it is restarted when a slot and the pause
		 * state allow.
		 */
		@Override
		protected void onCancelled(Integer result) {
			// Remove the task reference and notify we canceled the download
			mQueueItem.setTask(null);
			mQueueItem.setStatus("");
			mQueueItem.setPercentDone(-1);
			debugLog("Download Manager", "Download Canceled: " + mQueueItem.getTitle());

			// Update the queue state
			updateQueueState();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Handle the reported result
			switch (result) {
				case STATUS_SUCCESS:
					mQueueItem.setFinished(true);
					break;
				case STATUS_FAILED_FILE_CREATION:
					mQueueItem.setFailed(true);
					mQueueItem.setStatus(getString(R.string.download_manager_failed_creation));
					break;
				case STATUS_FAILED_CANNOT_CONNECT:
					mQueueItem.setFailed(true);
					mQueueItem.setStatus(getString(R.string.download_manager_failed_connecting));
					break;
				case STATUS_FAILED_DISK_FULL:
					mQueueItem.setFailed(true);
					mQueueItem.setStatus(getString(R.string.download_manager_failed_disk_full));
					break;
				case STATUS_FAILED_BAD_DESTINATION:
					mQueueItem.setFailed(true);
					mQueueItem.setStatus(getString(R.string.download_manager_failed_save_location));
					break;
				case STATUS_FAILED_READ_ERROR:
					mQueueItem.setFailed(true);
					mQueueItem.setStatus(getString(R.string.download_manager_failed_read));
					break;
				case STATUS_FAILED_WRITE_ERROR:
					mQueueItem.setFailed(true);
					mQueueItem.setStatus(getString(R.string.download_manager_failed_write));
					break;
				case STATUS_FAILED_RENAME_ERROR:
					mQueueItem.setFailed(true);
					mQueueItem.setStatus(getString(R.string.download_manager_failed_rename));
					break;
				// An unexpected status code is still recorded as a failure.
				default:
					mQueueItem.setFailed(true);
					mQueueItem.setStatus(getString(R.string.download_manager_failed_unknown));
					break;
			}

			// Remove the task reference and notify we finished downloading
			mQueueItem.setTask(null);
			debugLog("Download Manager", "Download Finished: " + mQueueItem.getTitle());

			// Remove finished downloads and start more downloads when we can
			updateQueueState();
		}

	}

	/**
	 * Local binder only. It hands back the service instance itself, so it works only for clients
	 * in the same process.
	 */
	public class DownloadManagerBinder extends Binder {
		DownloadManagerService getService() {
			// Return this service instance so clients can call public methods
			return DownloadManagerService.this;
		}
	}
}
