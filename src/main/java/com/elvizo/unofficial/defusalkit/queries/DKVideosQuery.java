/*
 * Lists videos from the /videos resource, wrapping each entry of the JSON results in a DKVideo.
 */
package com.elvizo.unofficial.defusalkit.queries;

import com.elvizo.unofficial.defusalkit.objects.DKVideo;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class DKVideosQuery extends DKListQuery {
	
	/**
	 * Field names for the field half of setSort pairs, used with SORT_ASCENDING or
	 * SORT_DESCENDING; e.g. setSort(SORT_FIELD_PUBLISH_DATE, SORT_DESCENDING) gives
	 * publish_date:desc.
	 */
	public static final String SORT_FIELD_NAME = "name";

	public static final String SORT_FIELD_USER = "user";

	public static final String SORT_FIELD_ID = "id";

	public static final String SORT_FIELD_LENGTH_SECONDS = "length_seconds";

	public static final String SORT_FIELD_PUBLISH_DATE = "publish_date";

	public static final String SORT_FIELD_VIDEO_TYPE = "video_type";
	
	
	/**
	 * Field names for the field half of setFilter pairs; e.g. setFilter(FILTER_FIELD_NAME, value)
	 * gives name:value with both halves URL encoded.
	 */
	public static final String FILTER_FIELD_NAME = "name";

	public static final String FILTER_FIELD_USER = "user";

	public static final String FILTER_FIELD_ID = "id";

	public static final String FILTER_FIELD_LENGTH_SECONDS = "length_seconds";

	public static final String FILTER_FIELD_PUBLISH_DATE = "publish_date";

	public static final String FILTER_FIELD_VIDEO_TYPE = "video_type";

	@Override
	protected String getResourceString() {
		return "/videos";
	}

	@Override
	protected Object handleResult(JSONObject jsonResult) throws JSONException, ParseException {
		return new DKVideo(jsonResult);
	}

}
