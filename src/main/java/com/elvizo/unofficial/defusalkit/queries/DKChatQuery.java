/*
 * Fetches one chat: the inherited path logic yields /chat/<typeId>-<id>, and each JSON result is
 * wrapped in a DKChat.
 */
package com.elvizo.unofficial.defusalkit.queries;

import com.elvizo.unofficial.defusalkit.objects.DKChat;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class DKChatQuery extends DKObjectQuery {
	
	public DKChatQuery() {
		super();
		
		// Preset type id; the id stays 0 until setId.
		mTypeId = 2450;
	}

	public DKChatQuery(String apiDetailUrl) throws ParseException {
		super(apiDetailUrl);
	}

	@Override
	protected String getResource() {
		return "/chat";
	}

	@Override
	protected Object handleResult(JSONObject jsonResult) throws JSONException, ParseException {
		return new DKChat(jsonResult);
	}

}
