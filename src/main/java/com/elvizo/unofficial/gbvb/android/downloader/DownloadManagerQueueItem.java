/*
 * Represents one queued download: fixed request data (title, source, destination, rename flag)
 * plus mutable progress state, with a JSON round trip for saving it. Ids come from a process-wide
 * counter and are not written to JSON, so an item rebuilt from JSON gets a new id. The running
 * AsyncTask and the finished and canceled flags are also not saved. The temporary filename is
 * chosen lazily, then kept and saved, so a reloaded item points at the same partial file.
 */
package com.elvizo.unofficial.gbvb.android.downloader;

import android.os.AsyncTask;

import com.elvizo.unofficial.gbvb.android.utils.JSONObjectUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManagerQueueItem {
	/**
	 * Shared by every instance; incrementAndGet makes the first id 1, and ids stay unique only
	 * within one process.
	 */
	private static AtomicLong idCounter = new AtomicLong(0);
	
	public final static String TEMP_FILE_EXTENSION = ".downloading";
	
	private static final String QUEUE_ITEM_FIELD_TITLE = "downloadTitle";
	private static final String QUEUE_ITEM_FIELD_DESTINATION = "downloadDestination";
	private static final String QUEUE_ITEM_FIELD_RENAME = "downloadRename";
	private static final String QUEUE_ITEM_FIELD_SOURCE = "downloadSource";
	private static final String QUEUE_ITEM_FIELD_FAILED = "downloadFailed";
	private static final String QUEUE_ITEM_FIELD_PERCENT = "percentDone";
	private static final String QUEUE_ITEM_FIELD_TEMP_FILE = "temporaryFilename";
	private static final String QUEUE_ITEM_FIELD_STATUS = "downloadStatus";
	
	protected final Long mId;	

	protected final String mTitle;
	protected final String mSource;
	protected final String mDestination;
	protected final boolean mRename;
	
	protected String mStatus = "";
	/**
	 * -1 means no known progress; the list hides its progress bar for negative values.
	 */
	protected int mPercentDone = -1;
	protected AsyncTask mTask = null;
	protected String mTemporaryFilename = null;
	protected boolean mFailed = false;
	protected boolean mFinished = false;
	protected boolean mCanceled = false;
	
	public DownloadManagerQueueItem(String title, String source, String destination, boolean rename) {
		mId = idCounter.incrementAndGet();
		
		mTitle = title;
		mSource = source;
		mDestination = destination;
		mRename = rename;
	}
	
	public DownloadManagerQueueItem(JSONObject jsonObject) throws JSONException {
		// Parse the top level properties
		mTitle = JSONObjectUtils.getString(jsonObject, QUEUE_ITEM_FIELD_TITLE);
		mSource = JSONObjectUtils.getString(jsonObject, QUEUE_ITEM_FIELD_SOURCE);
		mDestination = JSONObjectUtils.getString(jsonObject, QUEUE_ITEM_FIELD_DESTINATION);
		// A missing rename flag makes getBoolean throw JSONException. Missing percent and failed
		// fields fall back to -1 and false.
		mRename = jsonObject.getBoolean(QUEUE_ITEM_FIELD_RENAME);
		mStatus = JSONObjectUtils.optString(jsonObject, QUEUE_ITEM_FIELD_STATUS);
		mPercentDone = jsonObject.optInt(QUEUE_ITEM_FIELD_PERCENT, -1);
		mFailed = jsonObject.optBoolean(QUEUE_ITEM_FIELD_FAILED);
		mTemporaryFilename = JSONObjectUtils.optString(jsonObject, QUEUE_ITEM_FIELD_TEMP_FILE);
		
		// A fresh id is assigned, so ids held from before saving do not match reloaded items.
		mId = idCounter.incrementAndGet();
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(QUEUE_ITEM_FIELD_TITLE, mTitle);
		jsonObject.put(QUEUE_ITEM_FIELD_SOURCE, mSource);
		jsonObject.put(QUEUE_ITEM_FIELD_DESTINATION, mDestination);
		jsonObject.put(QUEUE_ITEM_FIELD_RENAME, mRename);
		jsonObject.put(QUEUE_ITEM_FIELD_STATUS, mStatus);
		jsonObject.put(QUEUE_ITEM_FIELD_PERCENT, mPercentDone);
		jsonObject.put(QUEUE_ITEM_FIELD_FAILED, mFailed);
		// With org.json, putting a null value removes the key, so an item that has no temporary
		// name yet writes no temp-file field.
		jsonObject.put(QUEUE_ITEM_FIELD_TEMP_FILE, mTemporaryFilename);
		
		return jsonObject;
	}
	
	@Override
	public String toString() {
		return "(" + mId + ") " + mTitle + " (" + mSource + ")";
	}

	public long getId() {
		return mId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getSource() {
		return mSource;
	}
	
	public String getDestination() {
		return mDestination;
	}
	
	public boolean getRename() {
		return mRename;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
	public void setStatus(String status) {
		mStatus = status;
	}
	
	public int getPercentDone() {
		return mPercentDone;
	}
	
	public void setPercentDone(int percent) {
		mPercentDone = percent;
	}
	
	public AsyncTask getTask() {
		return mTask;
	}
	
	public void setTask(AsyncTask task) {
		mTask = task;
	}
	
	public boolean isRunning() {
		// A task that is set but still PENDING counts as running; only a FINISHED task or no task
		// counts as idle.
		return mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED;
	}
	
	/** Returns the temporary file in the destination folder for this item, creating a temp filename if necessary */
	public File getTemporaryFile() throws NullPointerException {
		// When the destination is not an existing directory, such as a target file path, its
		// parent folder holds the temp file. A null destination makes the File constructor throw
		// NullPointerException.
		File outFile = new File(mDestination);
		if (!outFile.isDirectory())
			outFile = outFile.getParentFile();
		
		String uuid = mTemporaryFilename;
		// Random names are drawn until one does not exist in that folder. The first free name is
		// stored, so later calls return the same file.
		while (uuid == null) {
			uuid = UUID.randomUUID().toString() + TEMP_FILE_EXTENSION;
			if (new File(outFile, uuid).exists())
				uuid = null;
			else
				mTemporaryFilename = uuid;
		}
		
		return new File(outFile, uuid);
	}
	
	public boolean getFailed() {
		return mFailed;
	}
	
	public void setFailed(boolean failed) {
		mFailed = failed;
	}

	public boolean getFinished() {
		return mFinished;
	}

	public void setFinished(boolean b) {
		mFinished = b;
	}

	public boolean getCanceled() {
		return mCanceled;
	}

	public void setCanceled(boolean b) {
		mCanceled = b;
	}
}
