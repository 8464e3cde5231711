/*
 * Lists promos from the /promos resource, wrapping each entry of the JSON results in a DKPromo.
 */
package com.elvizo.unofficial.defusalkit.queries;

import com.elvizo.unofficial.defusalkit.objects.DKPromo;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class DKPromosQuery extends DKListQuery {
	
	/**
	 * Field names for the field half of setSort pairs; the FILTER_ names below serve setFilter the
	 * same way.
	 */
	public static final String SORT_FIELD_DATE_ADDED = "date_added";

	public static final String SORT_FIELD_ID = "id";

	public static final String SORT_FIELD_NAME = "name";

	public static final String FILTER_FIELD_DATE_ADDED = "date_added";

	public static final String FILTER_FIELD_ID = "id";

	public static final String FILTER_FIELD_NAME = "name";

	@Override
	protected String getResourceString() {
		return "/promos";
	}

	@Override
	protected Object handleResult(JSONObject jsonResult) throws JSONException, ParseException {
		return new DKPromo(jsonResult);
	}

}
