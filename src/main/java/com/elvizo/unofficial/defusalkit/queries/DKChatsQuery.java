/*
 * Lists chats from the /chats resource, wrapping each entry of the JSON results in a DKChat.
 */
package com.elvizo.unofficial.defusalkit.queries;

import com.elvizo.unofficial.defusalkit.objects.DKChat;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class DKChatsQuery extends DKListQuery {
	
	/**
	 * Field names for the field half of the pairs given to the inherited setSort and setFilter.
	 */
	public static final String SORT_FIELD_CHANNEL_NAME = "channel_name";

	public static final String SORT_FIELD_TITLE = "title";
	
	public static final String FILTER_FIELD_CHANNEL_NAME = "channel_name";

	public static final String FILTER_FIELD_TITLE = "title";

	@Override
	protected String getResourceString() {
		return "/chats";
	}

	@Override
	protected Object handleResult(JSONObject jsonResult) throws JSONException, ParseException {
		return new DKChat(jsonResult);
	}

}
