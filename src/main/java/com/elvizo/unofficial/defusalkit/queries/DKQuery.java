/*
 * Runs one HTTP GET against the API and loads the JSON reply into this object. execute joins
 * BASE_URL, the subclass's getResourceString and getQueryParameters, plus api_key and format=json.
 * handleResponse then copies the paging and status fields, and handleResults fills mResults
 * through the subclass's handleResult. One instance holds both the request settings and the last
 * reply, so a reply overwrites mLimit and mOffset.
 */
package com.elvizo.unofficial.defusalkit.queries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DKQuery {
	
	private static final String BASE_URL = "https://www.elvizo.com/api";
	
	private static final String FIELD_API_KEY = "api_key";
	private static final String FIELD_VERSION = "version";
	private static final String FIELD_ERROR = "error";
	private static final String FIELD_STATUS_CODE = "status_code";
	private static final String FIELD_LIMIT = "limit";
	private static final String FIELD_OFFSET = "offset";
	private static final String FIELD_FIELD_LIST = "field_list";
	private static final String FIELD_NUMBER_OF_PAGE_RESULTS = "number_of_page_results";
	private static final String FIELD_NUMBER_OF_TOTAL_RESULTS = "number_of_total_results";
	private static final String FIELD_FORMAT = "format";
	private static final String FIELD_RESULTS = "results";
	
	private static final String FORMAT_JSON = "json";
	
	public static final int STATUS_OK = 1;
	
	/**
	 * Status code when an invalid API key is submitted.
	 */
	public static final int STATUS_INVALID_API_KEY = 100;
	
	/**
	 * Status code when an object could not be found at the given location.
	 * When an API detail URL is queried and no resource is found, this error will be returned.
	 */
	public static final int STATUS_OBJECT_NOT_FOUND = 101;
	
	/**
	 * Status code when the URL format for the API detail request is incorrect.
	 */
	public static final int STATUS_ERROR_IN_URL_FORMAT = 102;
	
	/**
	 * Status code when the format parameter is set to jsonp but no json_callback field is provided.
	 */
	public static final int STATUS_JSON_CALLBACK_MISSING = 103;
	
	/**
	 * Status code when an unallowed or non-existant filter is provided.
	 */
	public static final int STATUS_FILTER_ERROR = 104;
	
	/**
	 * Status code when attempting to access a resource reserved for subscribers only.
	 */
	public static final int STATUS_SUBSCRIBER_ONLY = 105;
	
	/**
	 * Request settings read by getQueryParameters; handleResponse replaces mLimit and mOffset with
	 * the reply's limit and offset.
	 */
	protected String mFieldList = null;
	protected int mLimit = 0;
	protected int mOffset = 0;
	
	/**
	 * Response state, left at these defaults until a reply parses; mNumberOfTotalResults and
	 * mLimit drive DKListQuery's nextPage.
	 */
	protected String mError = null;
	protected int mNumberOfPageResults = 0;
	protected int mNumberOfTotalResults = 0;
	/**
	 * Never null: cleared and refilled per parsed reply, and getResults returns this same list.
	 */
	protected List<Object> mResults = new ArrayList<Object>();
	protected int mStatusCode = 0;
	protected String mVersion = null;
	
	public DKQuery() {
		super();
	}

	public String getFieldList() {
		return mFieldList;
	}

	/**
	 * Sets the field list for this query.
	 * This should be a comma separated list of fields or objects and their fields.
	 * 
	 * @param fieldList
	 */
	public void setFieldList(String fieldList) {
		mFieldList = fieldList;
	}
	
	/**
	 * Sets the field list for this query using the provided fields.
	 * 
	 * @param fields
	 */
	public void setFieldList(String... fields) {
		// Needs at least one field, since fields[0] throws ArrayIndexOutOfBoundsException on an
		// empty call; e.g. ("id", "name") gives id,name.
		mFieldList = fields[0];
		for (int i = 1; i < fields.length; i++)
			mFieldList += "," + fields[i];
	}

	public int getLimit() {
		return mLimit;
	}

	public void setLimit(int limit) {
		mLimit = limit;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}

	public String getError() {
		return mError;
	}

	public int getNumberOfPageResults() {
		return mNumberOfPageResults;
	}

	public int getNumberOfTotalResults() {
		return mNumberOfTotalResults;
	}

	public List<Object> getResults() {
		return mResults;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getVersion() {
		return mVersion;
	}
	
	/**
	 * Returns true only when the status is 2xx, the body parses and it holds a results array or
	 * object; any failure is printed and yields false.
	 */
	public boolean execute(String key) {
		
		String reqString = BASE_URL + getQueryString(key);
		
		boolean success = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		
		URL reqUrl;
		try {
			reqUrl = new URL(reqString);
			conn = (HttpURLConnection) reqUrl.openConnection();
			
			is = conn.getInputStream();
			
			// Integer division keeps the hundreds digit, so 200 to 299 pass; statuses of 400 and
			// up already made getInputStream throw IOException.
			int http_status = conn.getResponseCode();
			if (http_status / 100 == 2) {
				
				String response, chunk;
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder responseBuilder = new StringBuilder();
				// readLine drops line breaks, so the lines are joined without them before JSON
				// parsing.
				while ((chunk = reader.readLine()) != null)
					responseBuilder.append(chunk);
				reader.close();
				response = responseBuilder.toString();
				
				// Success means only that the reply parsed; mStatusCode is not compared with
				// STATUS_OK, so check getStatusCode against the STATUS_ constants separately.
				success = handleResponse(response);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		
		return success;
	}

	/**
	 * Builds e.g. /videos?limit=10&offset=0&api_key=K&format=json, with keys in HashMap iteration
	 * order; values are appended as given, so sort and filter must already be encoded.
	 */
	private String getQueryString(String apiKey) {
		
		String queryString = getResourceString();
		char field_seperator = '?';
		
		Map<String, String> queryParams = getQueryParameters();
		// Put after the subclass parameters, so these two keys replace any same-named entry.
		queryParams.put(FIELD_API_KEY, apiKey);
		queryParams.put(FIELD_FORMAT, FORMAT_JSON);
		
		for (Map.Entry<String, String> param : queryParams.entrySet()) {
			queryString += field_seperator
					+ param.getKey() + "=" + param.getValue();
			field_seperator = '&';
		}
		
		return queryString;
	}

	/**
	 * Offset is sent whenever it is 0 or more, limit only when at least 1, the field list only
	 * when non-empty; DKListQuery adds sort and filter to this fresh map.
	 */
	protected Map<String, String> getQueryParameters() {
		
		Map<String, String> queryParams = new HashMap<String, String>();
		
		if (mFieldList != null && mFieldList.length() > 0)
			queryParams.put(FIELD_FIELD_LIST, mFieldList);

		if (mLimit >= 1)
			queryParams.put(FIELD_LIMIT, String.valueOf(mLimit));

		if (mOffset >= 0)
			queryParams.put(FIELD_OFFSET, String.valueOf(mOffset));
		
		return queryParams;
	}

	/**
	 * Every listed key must be present with the right type, or JSONException returns false with
	 * the fields read before it already overwritten.
	 */
	private boolean handleResponse(String response) {
		
		boolean successful = false;
		
		try {
			JSONObject jsonObject = new JSONObject(response);
			
			mError = jsonObject.getString(FIELD_ERROR);
			mLimit = jsonObject.getInt(FIELD_LIMIT);
			mOffset = jsonObject.getInt(FIELD_OFFSET);
			mNumberOfPageResults = jsonObject.getInt(FIELD_NUMBER_OF_PAGE_RESULTS);
			mNumberOfTotalResults = jsonObject.getInt(FIELD_NUMBER_OF_TOTAL_RESULTS);
			mStatusCode = jsonObject.getInt(FIELD_STATUS_CODE);
			mVersion = jsonObject.getString(FIELD_VERSION);
			
			// Runs after the metadata, so a reply lacking results still updates paging and status.
			successful = handleResults(jsonObject);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return successful;
	}

	/**
	 * Accepts results as an array, one handleResult call per element, or as a single object; an
	 * absent or other-typed value returns false with an empty list.
	 */
	private boolean handleResults(JSONObject jsonObject) {
		
		boolean successful = false;
		// Cleared first, so an exception partway leaves only the results converted before it.
		mResults.clear();
		
		try {
			if (jsonObject.optJSONArray(FIELD_RESULTS) != null) {
				JSONArray jsonResults = jsonObject.getJSONArray(FIELD_RESULTS);
				for (int i = 0; i < jsonResults.length(); i++)
					mResults.add(handleResult(jsonResults.getJSONObject(i)));
				successful = true;
			}
			else if (jsonObject.optJSONObject(FIELD_RESULTS) != null) {
				mResults.add(handleResult(jsonObject.getJSONObject(FIELD_RESULTS)));
				successful = true;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return successful;
	}

	protected abstract String getResourceString();
	
	protected abstract Object handleResult(JSONObject jsonResult) throws JSONException, ParseException;

}
