/*
 * Fetches one promo: the inherited path logic yields /promo/<typeId>-<id>, and each JSON result is
 * wrapped in a DKPromo.
 */
package com.elvizo.unofficial.defusalkit.queries;

import com.elvizo.unofficial.defusalkit.objects.DKPromo;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class DKPromoQuery extends DKObjectQuery {
	
	public DKPromoQuery() {
		super();
		
		// Preset type id; the id stays 0 until setId.
		mTypeId = 1700;
	}

	public DKPromoQuery(String apiDetailUrl) throws ParseException {
		super(apiDetailUrl);
	}

	@Override
	protected String getResource() {
		return "/promo";
	}

	@Override
	protected Object handleResult(JSONObject jsonResult) throws JSONException, ParseException {
		return new DKPromo(jsonResult);
	}

}
