/*
 * Runs a foreground service that downloads queued items one at a time, resuming partial downloads
 * from a temporary file. Items arrive in start intents, and the head of mQueue is handed to a
 * single DownloadAsyncTask. That task's callbacks run on the main thread, where they remove the
 * item or record a failure status and then call handleNextFile to start the next item. The queue
 * and a running flag are saved as JSON whenever an item is added or removed or the status changes,
 * and are restored in onCreate. Pause and resume arrive by broadcast or through the binder, and
 * each change is rebroadcast and shown in one ongoing notification.
 */
package com.elvizo.unofficial.gbvb.android.downloader;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.elvizo.unofficial.gbvb.android.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadQueueService extends Service {
	public static final String ACTION_PAUSE_DOWNLOADS = "action.com.elvizo.unofficial.gbvb.android.downloadQueue.pauseDownloads";
	public static final String ACTION_RESUME_DOWNLOADS = "action.com.elvizo.unofficial.gbvb.android.downloadQueue.resumeDownloads";
	public static final String ACTION_STATUS_CHANGED = "action.com.elvizo.unofficial.gbvb.android.downloadQueue.statusChanged";
	public static final String ACTION_QUEUE_CHANGED = "action.com.elvizo.unofficial.gbvb.android.downloadQueue.queueChanged";
	public static final String ACTION_PROGRESS_CHANGED = "action.com.elvizo.unofficial.gbvb.android.downloadQueue.progressChanged";

	public static final String EXTRA_QUEUE_ITEM = "queueItem";

	/**
	 * RUNNING is the only status in which handleNextFile starts a task; PAUSED and every FAILED_
	 * value hold the queue until resumeDownloads or addDownload sets RUNNING again. Only running
	 * versus not running is persisted, so restoreQueue turns any saved failure into PAUSED.
	 */
	public enum DownloadQueueStatus {
		RUNNING, PAUSED, FAILED_OUT_OF_SPACE, FAILED_INSUFFICIENT_SPACE, FAILED_FILE_CREATION, FAILED_CONNECTION, FAILED_OTHER
	};

	private static final int BUFFER_SIZE = 32 * 1024;
	/**
	 * The partial file lives at the destination plus this suffix; its length is the resume offset,
	 * and it is renamed to the destination only once complete.
	 */
	private static final String TEMPORARY_FILE_EXTENSION = ".downloading";
	private static final String QUEUE_FILE_NAME = "download_queue.json";
	private static final int NOTIFICATION_ID_DOWNLOADS = 1;

	private List<DownloadQueueItem> mQueue;
	/**
	 * Non-null while a task is in flight; handleNextFile starts a task only when this is null,
	 * which keeps downloads to one at a time. Callbacks clear it only when the reporting task is
	 * the current one.
	 */
	private DownloadAsyncTask mDownloader;
	private DownloadQueueStatus mStatus;

	private NotificationManager mNotificationManager = null;
	private NotificationCompat.Builder mBuilder = null;
	private IBinder mBinder = new DownloadQueueBinder();

	private int mPercent = 0;
	/**
	 * Set once any task has been started; it gates the finished toast and notification text, so a
	 * service started with an empty queue stops silently.
	 */
	private boolean mDownloadedAny = false;

	private BroadcastReceiver mPauseReceiver = new PauseReceiver();
	private BroadcastReceiver mResumeReceiver = new ResumeReceiver();

	/**
	 * Counts progress callbacks so the notification and progress broadcast go out on the first
	 * callback and then on every 100th. Each callback follows one read of at most 32 KiB, so
	 * updates are at most 3,200 KiB of data apart.
	 */
	private int mUpdateLimiter = 0;

	@Override
	public void onCreate() {
		restoreQueue();

		registerReceiver(mPauseReceiver, new IntentFilter(ACTION_PAUSE_DOWNLOADS));
		registerReceiver(mResumeReceiver, new IntentFilter(ACTION_RESUME_DOWNLOADS));

		startForeground(NOTIFICATION_ID_DOWNLOADS, buildNotification(false));
	}

	@Override
	public void onDestroy() {
		if (mDownloader != null) {
			mDownloader.cancel(true);
		}
		unregisterReceiver(mPauseReceiver);
		unregisterReceiver(mResumeReceiver);
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system recreates this sticky service, and the restored
		// queue then simply continues.
		if (intent != null) {
			Parcelable extra = intent.getParcelableExtra(EXTRA_QUEUE_ITEM);
			if (extra != null && (extra instanceof DownloadQueueItem)) {
				addDownload((DownloadQueueItem)extra);
			}
		}

		this.handleNextFile();

		// Sticky restarts rely on restoreQueue in onCreate to bring the queue back.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	/**
	 * MODE_PRIVATE replaces the whole file on each save; any write error leaves the previous file
	 * as it was or only partly written.
	 */
	private void saveQueue() {
		try {
			QueueControls qc = new QueueControls();
			qc.queue = this.mQueue;
			qc.isRunning = this.mStatus == DownloadQueueStatus.RUNNING;
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(QUEUE_FILE_NAME, Context.MODE_PRIVATE));
			new Gson().toJson(qc, outputStreamWriter);
			outputStreamWriter.close();
		} catch (Exception ex) {
			// Ignored; the queue is simply not persisted
		}
	}

	/**
	 * A missing or unreadable file yields an empty, running queue, and a file with a null queue
	 * keeps the empty list but still takes its running flag.
	 */
	private void restoreQueue() {
		this.mQueue = new ArrayList<DownloadQueueItem>();
		this.mStatus = DownloadQueueStatus.RUNNING;
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(openFileInput(QUEUE_FILE_NAME));
			QueueControls qc = new Gson().fromJson(inputStreamReader, QueueControls.class);
			inputStreamReader.close();
			if (qc != null) {
				if (qc.queue != null) {
					this.mQueue = qc.queue;
				}
				this.mStatus = qc.isRunning ? DownloadQueueStatus.RUNNING : DownloadQueueStatus.PAUSED;
			}
		} catch (Exception ex) {
			// Ignored; start with an empty, running queue
		}
	}

	/**
	 * Scans the running services by class name, so callers can check without binding.
	 */
	public static boolean isRunning(Context ctx) {
		ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (DownloadQueueService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public DownloadQueueStatus getStatus() {
		return this.mStatus;
	}

	/**
	 * Only a real change persists, broadcasts and rebuilds the notification from a fresh builder;
	 * setting the same status again does nothing.
	 */
	private void setStatus(DownloadQueueStatus newStatus) {
		DownloadQueueStatus oldStatus = this.mStatus;
		this.mStatus = newStatus;

		if (oldStatus != newStatus) {
			saveQueue();
			this.broadcastStatusChanged();
			this.updateNotification(true);
		}
	}

	/**
	 * The duplicate check uses getItem, so an item whose source or destination equals a queued one
	 * is ignored.
	 */
	private void addItem(DownloadQueueItem item) {
		if (!this.mQueue.contains(this.getItem(item))) {
			this.mQueue.add(item);
			saveQueue();
			this.broadcastQueueChanged();
			this.updateNotification();
		}
	}

	/**
	 * Removes the queued match rather than the passed object, so a copy from the binder or a probe
	 * from getItem(String, String) still removes the right entry.
	 */
	private void removeItem(DownloadQueueItem item) {
		if (this.mQueue.contains(this.getItem(item))) {
			this.mQueue.remove(this.getItem(item));
			saveQueue();
			this.broadcastQueueChanged();
			this.updateNotification();
		}
	}

	private void broadcastStatusChanged() {
		Intent i = new Intent(ACTION_STATUS_CHANGED);
		sendBroadcast(i);
	}

	private void broadcastQueueChanged() {
		Intent i = new Intent(ACTION_QUEUE_CHANGED);
		sendBroadcast(i);
	}

	private void broadcastProgressChanged() {
		Intent i = new Intent(ACTION_PROGRESS_CHANGED);
		sendBroadcast(i);
	}

	/**
	 * Adding always sets RUNNING, so queueing a new item also clears a pause or a failure.
	 */
	private void addDownload(DownloadQueueItem item) {
		this.addItem(item);
		this.setStatus(DownloadQueueStatus.RUNNING);
	}

	/**
	 * For the head item with a live task, cancelAndDelete(false) lets the copy loop stop at its
	 * next isCancelled check, and onDownloadDeleted does the cleanup. Without a task, the temp
	 * file is deleted here. A non-head item is only removed from the queue.
	 */
	private void cancelDownload(DownloadQueueItem item) {
		if (item != null) {
			item = this.getItem(item);
		}

		if (item != null) {
			if (this.mQueue.indexOf(item) == 0) {
				if (this.mDownloader != null) {
					this.mDownloader.cancelAndDelete(false);
				} else {
					// Delete the temporary file
					File tempFile = new File(item.getDestination() + TEMPORARY_FILE_EXTENSION);
					if (tempFile != null) {
						tempFile.delete();
					}

					this.removeItem(item);

					// After removing a failed or paused head item, a failure status is reduced to
					// plain PAUSED.
					if (this.mStatus != DownloadQueueStatus.RUNNING) {
						this.setStatus(DownloadQueueStatus.PAUSED);
					}
				}
			} else {
				this.removeItem(item);
			}
		}

		this.handleNextFile();
	}

	/**
	 * The status must already be PAUSED when onDownloadCancelled calls handleNextFile, or the same
	 * item would restart at once. cancel without delete keeps the temp file for resuming.
	 */
	private void pauseDownloads() {
		this.setStatus(DownloadQueueStatus.PAUSED);

		if (this.mDownloader != null) {
			this.mDownloader.cancel(false);
		}
	}

	private void resumeDownloads() {
		this.setStatus(DownloadQueueStatus.RUNNING);
		this.handleNextFile();
	}

	/**
	 * Matches on equal source OR equal destination, skipping null fields; the first match wins.
	 * For example, the same URL queued for a different destination still counts as present.
	 */
	private DownloadQueueItem getItem(DownloadQueueItem item) {
		for (DownloadQueueItem o : this.mQueue) {
			if ((o != null) &&
					(((o.getSource() != null) && (item.getSource() != null) && o.getSource().equals(item.getSource()))
							|| ((o.getDestination() != null) && (item.getDestination() != null) && o.getDestination().equals(item.getDestination())))) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Only source and destination are compared, so the empty title in this probe never matters.
	 */
	private DownloadQueueItem getItem(String source, String destination) {
		return this.getItem(new DownloadQueueItem("", source, destination));
	}

	/**
	 * Starts a task only for a non-empty queue, RUNNING status and no current task; an empty queue
	 * stops the service; paused or busy states do nothing.
	 */
	private void handleNextFile() {
		if (this.mQueue.size() > 0 && this.mStatus == DownloadQueueStatus.RUNNING && this.mDownloader == null) {
			DownloadQueueItem item = this.mQueue.get(0);
			this.mDownloader = new DownloadAsyncTask();
			try {
				// The argument order must match doInBackground's params[0..2]. Any Throwable here,
				// for example a method missing on an old platform, falls back to plain execute.
				this.mDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getSource(), item.getDestination(), item.getTitle());
			} catch (Throwable e) {
				this.mDownloader.execute(item.getSource(), item.getDestination(), item.getTitle());
			}
			this.updateNotification();
			this.mDownloadedAny = true;
		} else if (this.mQueue.size() == 0) {
			if (this.mDownloadedAny) {
				Toast.makeText(this, this.getString(R.string.all_downloads_finished), Toast.LENGTH_SHORT).show();
				this.updateNotification();
			}
			// Stopping leads to onDestroy, which removes the foreground notification.
			stopSelf();
		}
	}

	private void onDownloadFinished(DownloadAsyncTask downloader) {
		Toast.makeText(this, this.getString(R.string.download_finished, downloader.getTitle()), Toast.LENGTH_SHORT).show();
		// The item must leave the queue before handleNextFile, so the next head is the following
		// item.
		this.removeItem( this.getItem(downloader.getSource(), downloader.getDestination() ) );
		if (this.mDownloader == downloader) {
			this.mDownloader = null;
		}
		this.handleNextFile();
	}

	/**
	 * The item stays at the head and no next file is started, because the failure status is not
	 * RUNNING; resuming retries the same item from its temp file.
	 */
	private void onDownloadFailed(DownloadAsyncTask downloader) {
		Toast.makeText(this, this.getString(R.string.download_failed, downloader.getTitle()), Toast.LENGTH_SHORT).show();
		this.setStatus(downloader.getFailureStatus());
		if (this.mDownloader == downloader) {
			this.mDownloader = null;
		}
	}

	private void onDownloadCancelled(DownloadAsyncTask downloader) {
		if (this.mDownloader == downloader) {
			this.mDownloader = null;
		}
		this.handleNextFile();
	}

	private void onDownloadDeleted(DownloadAsyncTask downloader) {
		// Deletes the partial file, then drops the item and moves on.
		File tempFile = new File(downloader.getDestination() + TEMPORARY_FILE_EXTENSION);
		if (tempFile != null) {
			tempFile.delete();
		}
		this.removeItem( this.getItem(downloader.getSource(), downloader.getDestination()));
		if (this.mDownloader == downloader) {
			this.mDownloader = null;
		}
		this.handleNextFile();
	}

	private void onProgressUpdate(DownloadAsyncTask downloader) {
		int percent = downloader.getProgress();
		if (percent >= 0) {
			this.mPercent = percent;
		}

		if (this.mUpdateLimiter % 100 == 0) {
			this.updateNotification();
			this.broadcastProgressChanged();
			this.mUpdateLimiter = 0;
		}
		this.mUpdateLimiter++;
	}

	private void updateNotification() {
		this.updateNotification(false);
	}

	/**
	 * Uses the same id as startForeground, so each update replaces the foreground notification.
	 */
	private void updateNotification(boolean forceRedraw) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		mNotificationManager.notify(NOTIFICATION_ID_DOWNLOADS, this.buildNotification(forceRedraw));
	}

	private Notification buildNotification(boolean forceRedraw) {
		// The builder is reused across updates unless forceRedraw is set, which creates a new one
		// with the same icon, title and tap intent.
		if ((this.mBuilder == null) || forceRedraw) {
			this.mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.stat_notify_bomb).setContentTitle(this.getString(R.string.download_notification_title));

			// Creates an Intent for the Activity
			Intent resultIntent = new Intent(this, DownloadManagerActivity.class);

			// Gets a PendingIntent that opens the download manager
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.mBuilder.setContentIntent(resultPendingIntent);
		}

		// A queue of 3 shows 3; a single item shows 0, which hides the number.
		this.mBuilder.setNumber((mQueue.size() > 1) ? mQueue.size() : 0);

		// Clears any bar first, so the paused and failed texts show no progress.
		this.mBuilder.setProgress(0, 0, false);
		if (this.getStatus() == DownloadQueueStatus.RUNNING) {
			if ((this.mQueue.size() == 0) && (this.mDownloadedAny)) {
				this.mBuilder.setContentText(this.getString(R.string.all_downloads_finished));
			} else if (this.mDownloader != null) {
				int progress = this.mDownloader.getProgress();
				if (progress >= 0) {
					this.mBuilder.setContentText(this.getString(R.string.download_notification_progress, progress, mDownloader.getTitle()));
					this.mBuilder.setProgress(100, progress, false);
				} else {
					this.mBuilder.setContentText(mDownloader.getTitle());
					this.mBuilder.setProgress(0, 0, true);
				}
			} else {
				this.mBuilder.setContentText(this.getString(R.string.download_notification_starting));
			}
		} else {
			this.mBuilder.setContentText(getStatusString(this, getStatus()));
		}

		return this.mBuilder.build();
	}

	/**
	 * Public and static so screens can show a status text without the service instance.
	 */
	public static String getStatusString(Context ctx, DownloadQueueStatus status) {
		String statusString;
		switch (status) {
			case RUNNING:
				statusString = ctx.getString(R.string.download_status_running);
				break;
			case PAUSED:
				statusString = ctx.getString(R.string.download_status_paused);
				break;
			case FAILED_OUT_OF_SPACE:
				statusString = ctx.getString(R.string.download_status_failed_out_of_space);
				break;
			case FAILED_INSUFFICIENT_SPACE:
				statusString = ctx.getString(R.string.download_status_failed_insufficent_space);
				break;
			case FAILED_FILE_CREATION:
				statusString = ctx.getString(R.string.download_status_failed_cannot_create_file);
				break;
			case FAILED_CONNECTION:
				statusString = ctx.getString(R.string.download_status_failed_connection_error);
				break;
			case FAILED_OTHER:
				statusString = ctx.getString(R.string.download_status_failed_unspecified_error);
				break;
			default:
				statusString = "";
				break;
		}
		return statusString;
	}

	/**
	 * Its fields are written on the worker thread in doInBackground and read by the main thread
	 * through the getters.
	 */
	private class DownloadAsyncTask extends AsyncTask<String, Void, Boolean> {
		private String mSource;
		private String mDestination;
		private String mTitle;
		/**
		 * Bytes on disk, including any resumed from an earlier attempt.
		 */
		private long mCurrentSize = 0;
		/**
		 * -1 until a Content-Length is known.
		 */
		private long mTotalSize = -1;

		/**
		 * Set just before each false return and read by onDownloadFailed.
		 */
		private DownloadQueueStatus mFailureStatus = null;
		/**
		 * Tells onCancelled whether the cancel means delete or pause.
		 */
		private boolean mDelete = false;

		public String getSource() {
			return this.mSource;
		}

		public String getDestination() {
			return this.mDestination;
		}

		public String getTitle() {
			return this.mTitle;
		}

		public long getCurrentSize() {
			return this.mCurrentSize;
		}

		public long getTotalSize() {
			return this.mTotalSize;
		}

		public int getProgress() {
			// Multiplying by 100 before dividing keeps whole percents in long arithmetic. For
			// example, 2,500,000 of 5,000,000 gives 50. When the total is unknown or zero the
			// result is -1.
			return (this.mTotalSize > 0) ? (int) (100 * this.mCurrentSize / this.mTotalSize) : -1;
		}

		public DownloadQueueStatus getFailureStatus() {
			return this.mFailureStatus;
		}

		/**
		 * The flag is set before cancel so onCancelled sees it.
		 */
		public void cancelAndDelete(boolean mayInterruptIfRunning) {
			this.mDelete = true;
			this.cancel(mayInterruptIfRunning);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			this.mSource = params[0];
			this.mDestination = params[1];
			this.mTitle = params[2];

			File finishedFile = new File(this.mDestination);

			// An existing destination file skips all network work and counts as finished.
			if (!finishedFile.exists()) {
				File outFile = new File(this.mDestination + TEMPORARY_FILE_EXTENSION);
				if (outFile.exists()) {
					this.mCurrentSize = outFile.length();
				} else {
					// If creating the directories fails, the open below throws and the result is
					// FAILED_FILE_CREATION.
					outFile.getParentFile().mkdirs();
				}

				FileOutputStream outStream;

				try {
					// Append mode puts new bytes after the resumed ones.
					outStream = new FileOutputStream(outFile, true);
				} catch (FileNotFoundException e) {
					this.mFailureStatus = DownloadQueueStatus.FAILED_FILE_CREATION;
					return false;
				}

				HttpURLConnection urlConnection = null;
				InputStream inStream = null;

				// Establish connection, resuming after the bytes already on disk
				try {
					URL url = new URL(this.mSource);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					// With 1,048,576 bytes on disk this sends bytes=1048576-, asking for the rest
					// of the file.
					urlConnection.setRequestProperty("Range", "bytes=" + this.mCurrentSize + "-");
					urlConnection.connect();
					inStream = urlConnection.getInputStream();
					// A server that ignores the Range header answers 200 with the whole file, so the
					// bytes already on disk are dropped and the file is written from its start.
					if ((this.mCurrentSize > 0) && (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)) {
						outStream.close();
						outStream = new FileOutputStream(outFile);
						this.mCurrentSize = 0;
					}
				} catch (Exception ex) {
					try {
						inStream.close();
					} catch (Exception ex2) {
						// Nothing can be done
					}
					try {
						outStream.close();
					} catch (Exception ex2) {
						// Nothing can be done
					}
					try {
						urlConnection.disconnect();
					} catch (Exception ex2) {
						// Nothing can be done
					}

					// Any failure while connecting, including a response that makes getInputStream
					// throw, is reported as a connection failure.
					this.mFailureStatus = DownloadQueueStatus.FAILED_CONNECTION;
					return false;
				}

				// Get size information
				if (urlConnection.getContentLength() >= 0) {
					// Content-Length counts only the bytes still to come, so 1,000,000 bytes on
					// disk plus 4,000,000 gives a total of 5,000,000. After a 200 reset the
					// current size is 0, so the total is the full length.
					this.mTotalSize = this.mCurrentSize + urlConnection.getContentLength();
					// Only the remaining length is checked against free space on the temp file's
					// volume.
					if (urlConnection.getContentLength() > this.getFreeSpace(outFile)) {
						try {
							inStream.close();
						} catch (Exception ex2) {
							// Nothing can be done
						}
						try {
							outStream.close();
						} catch (Exception ex2) {
							// Nothing can be done
						}
						try {
							urlConnection.disconnect();
						} catch (Exception ex2) {
							// Nothing can be done
						}

						this.mFailureStatus = DownloadQueueStatus.FAILED_INSUFFICIENT_SPACE;
						return false;
					}
				}

				// Copy the stream into the temporary file
				byte[] buffer = new byte[BUFFER_SIZE];
				try {
					int bufferLength = 0;
					// Stops on cancel or at end of stream, and publishes progress once per buffer.
					while (!isCancelled() && (bufferLength = inStream.read(buffer)) > 0) {
						outStream.write(buffer, 0, bufferLength);
						this.mCurrentSize += bufferLength;
						publishProgress();
					}
				} catch (IOException ex) {
					try {
						inStream.close();
					} catch (Exception ex2) {
						// Nothing can be done
					}
					try {
						outStream.close();
					} catch (Exception ex2) {
						// Nothing can be done
					}
					try {
						urlConnection.disconnect();
					} catch (Exception ex2) {
						// Nothing can be done
					}

					// Any IOException while reading or writing is reported as out of space,
					// including network read errors.
					this.mFailureStatus = DownloadQueueStatus.FAILED_OUT_OF_SPACE;
					return false;
				}

				try {
					inStream.close();
				} catch (Exception ex2) {
					// Nothing can be done
				}
				try {
					outStream.close();
				} catch (Exception ex2) {
					// Nothing can be done
				}
				try {
					urlConnection.disconnect();
				} catch (Exception ex2) {
					// Nothing can be done
				}

				// The temporary file becomes the finished file only when the task was not
				// cancelled and the size is unknown or fully received. Otherwise it stays on disk
				// for the next resume, and a short transfer or a failed rename is a failure.
				if ((!this.isCancelled()) && ((this.mTotalSize == -1) || (this.mTotalSize == this.mCurrentSize))) {
					if (!outFile.renameTo(finishedFile)) {
						this.mFailureStatus = DownloadQueueStatus.FAILED_FILE_CREATION;
						return false;
					}
				} else if (!this.isCancelled()) {
					this.mFailureStatus = DownloadQueueStatus.FAILED_CONNECTION;
					return false;
				}
			}

			// A cancelled task can also return here, but AsyncTask then calls onCancelled instead
			// of onPostExecute.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				onDownloadFinished(this);
			} else {
				onDownloadFailed(this);
			}
		}

		@Override
		protected void onCancelled() {
			if (this.mDelete) {
				onDownloadDeleted(this);
			} else {
				onDownloadCancelled(this);
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			if (this.mDelete) {
				onDownloadDeleted(this);
			} else {
				onDownloadCancelled(this);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			DownloadQueueService.this.onProgressUpdate(this);
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		private long getFreeSpace(File file) {
			long freeSpace;

			try {
				// getFreeSpace is tried first; where it is missing, StatFs gives the free space
				// instead.
				freeSpace = file.getFreeSpace();
			} catch (NoSuchMethodError ex) {
				final StatFs statFs = new StatFs(file.getAbsolutePath());
				// The long cast comes before multiplying: 1,000,000 blocks of 4096 bytes is
				// 4,096,000,000, which would overflow int.
				freeSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
			}

			return freeSpace;
		}
	}

	/**
	 * Lets other components pause the queue by broadcast without binding.
	 */
	private class PauseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadQueueService.this.pauseDownloads();
		}
	}

	private class ResumeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadQueueService.this.resumeDownloads();
		}
	}

	/**
	 * Gives bound callers in the same process direct access to the queue and its controls.
	 */
	public class DownloadQueueBinder extends Binder {
		public boolean containsItem(DownloadQueueItem item) {
			return (getItem(item) != null);
		}

		public List<DownloadQueueItem> getQueue() {
			// Callers get a new list of items built by the copying constructor, so changing that
			// list leaves mQueue untouched.
			List<DownloadQueueItem> copy = new ArrayList<>(DownloadQueueService.this.mQueue.size());
			for (DownloadQueueItem item : DownloadQueueService.this.mQueue) {
				copy.add(new DownloadQueueItem(item));
			}
			return copy;
		}

		public DownloadQueueStatus getStatus() {
			return DownloadQueueService.this.mStatus;
		}

		public long getCurrentSize() {
			// -1 when no task is running, like the two getters below.
			return (DownloadQueueService.this.mDownloader != null) ? DownloadQueueService.this.mDownloader.getCurrentSize() : -1;
		}

		public long getTotalSize() {
			return (DownloadQueueService.this.mDownloader != null) ? DownloadQueueService.this.mDownloader.getTotalSize() : -1;
		}

		public int getProgress() {
			return (DownloadQueueService.this.mDownloader != null) ? DownloadQueueService.this.mDownloader.getProgress() : -1;
		}

		public void cancelDownload(DownloadQueueItem item) {
			DownloadQueueService.this.cancelDownload(item);
		}

		public void pauseDownloads() {
			DownloadQueueService.this.pauseDownloads();
		}

		public void resumeDownloads() {
			DownloadQueueService.this.resumeDownloads();
		}
	}

	/**
	 * Gson writes these field names as the JSON keys, so renaming a field stops saved files from
	 * being read back.
	 */
	private class QueueControls {
		public boolean isRunning;
		public List<DownloadQueueItem> queue;
	}
}
