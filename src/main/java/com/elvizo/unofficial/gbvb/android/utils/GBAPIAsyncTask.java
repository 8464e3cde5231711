/*
 * Runs one GET off the main thread with fixed timeouts, reads the whole body as UTF-8 JSON into
 * mResponse, and derives mNextOffset from the paging fields. The result is true only when the
 * answer's status_code is 1. A missing URL or a network or parse failure gives false with
 * mResponse null. Both fields are reset at the start, so a failed run keeps no earlier values.
 */
package com.elvizo.unofficial.gbvb.android.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the first URL and parses the answer. Subclasses read mResponse and mNextOffset in their
 * own doInBackground or onPostExecute.
 */
public class GBAPIAsyncTask extends AsyncTask<URL, Void, Boolean> {
    /** The parsed answer, or null when there is none. */
    protected JSONObject mResponse = null;
    /** The offset of the next page, or -1 when this page is the last one. */
    protected int mNextOffset = -1;

    @Override
    protected Boolean doInBackground(URL... params) {
        mResponse = null;
        mNextOffset = -1;
        if (params == null || params.length == 0 || params[0] == null) {
            return false;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)params[0].openConnection();
            // 15 s to connect and 30 s per read, in milliseconds. A timeout throws and ends in the
            // catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Error answers (such as a bad key) still carry a JSON body with a status_code.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                body.write(buffer, 0, count);
            }
            in.close();
            mResponse = new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            mResponse = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (mResponse == null) {
            return false;
        }

        // An empty page also ends paging, so the same offset is never asked for again.
        int pageResults = mResponse.optInt("number_of_page_results");
        // For example, offset 0 with 100 page results out of 250 gives 100. Offset 200 with 50
        // results gives 250, which is not below 250, so mNextOffset stays -1.
        int nextOffset = mResponse.optInt("offset") + pageResults;
        if (pageResults > 0 && nextOffset < mResponse.optInt("number_of_total_results")) {
            mNextOffset = nextOffset;
        }

        return mResponse.optInt("status_code") == 1;
    }
}
