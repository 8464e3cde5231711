/*
 * Base for queries that fetch one object by type id and id, set through setters or parsed from an
 * API detail URL; getResourceString joins them as resource/typeId-id, and getResult returns the
 * first parsed result or null.
 */
package com.elvizo.unofficial.defusalkit.queries;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DKObjectQuery extends DKQuery {
	
	protected int mTypeId;
	protected int mId;

	public DKObjectQuery() {
		super();
	}
	
	public DKObjectQuery(String apiDetailUrl) throws ParseException {
		// Get the type id and id from the API detail URL
		Pattern p = Pattern.compile("/(\\d+)-(\\d+)/");
		Matcher m = p.matcher(apiDetailUrl);
		
		// Only the first /digits-digits/ segment counts, e.g. .../2300-45/ gives type id 2300 and
		// id 45.
		if (!m.find())
			throw new ParseException("Could not isolate type and id: " + apiDetailUrl, 0);
		
		mTypeId = Integer.parseInt(m.group(1));
		mId = Integer.parseInt(m.group(2));
	}
	
	public int getTypeId() {
		return mTypeId;
	}

	public void setTypeId(int typeId) {
		mTypeId = typeId;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public Object getResult() {
		return (mResults != null && mResults.size() > 0) ? mResults.get(0) : null;
	}

	@Override
	protected String getResourceString() {
		return getResource()
				+ "/"
				+ getTypeId()
				+ "-"
				+ getId();
	}
	
	protected abstract String getResource();

}
