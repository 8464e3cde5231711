/*
 * Fetches one video: the inherited path logic yields /video/<typeId>-<id>, and each JSON result is
 * wrapped in a DKVideo.
 */
package com.elvizo.unofficial.defusalkit.queries;

import com.elvizo.unofficial.defusalkit.objects.DKVideo;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class DKVideoQuery extends DKObjectQuery {
	
	public DKVideoQuery() {
		super();
		// Preset type id; the id stays 0 until setId.
		mTypeId = 2300;
	}

	public DKVideoQuery(String apiDetailUrl) throws ParseException {
		super(apiDetailUrl);
	}

	@Override
	protected String getResource() {
		return "/video";
	}

	@Override
	protected Object handleResult(JSONObject jsonResult) throws JSONException, ParseException {
		return new DKVideo(jsonResult);
	}

}
