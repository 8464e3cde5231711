package com.elvizo.unofficial.defusalkit.queries;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Adds the sort and filter parameters and offset paging to a query that returns many results.
 */
public abstract class DKListQuery extends DKQuery {
	
	protected static final String FIELD_FILTER = "filter";
	protected static final String FIELD_SORT = "sort";
	
	public static final String SORT_ASCENDING = "asc";
	public static final String SORT_DESCENDING = "desc";
	
	protected String mSort = null;
	protected String mFilter = null;
	
	public DKListQuery() {
		super();
	}

	public String getSort() {
		return mSort;
	}

	/**
	 * Sorts the results on the given, URL encoded, sort parameter.
	 * 
	 * @param sort the URL encoded sort parameter.
	 */
	public void setSort(String sort) {
		// Stored as given and sent unencoded, so the caller must encode it.
		mSort = sort;
	}
	
	/**
	 * Sorts the results of the query on the given sort fields and directions.
	 * 
	 * Be aware that when setting with this method any existing sort property
	 * will be completely overwritten.
	 * 
	 * Sorting direction constants:
	 * SORT_ASCENDING
	 * SORT_DESCENDING
	 * 
	 * @param sortParams pairs of a field on which to sort the results and the direction
	 *                   in which to sort it, SORT_ASCENDING or SORT_DESCENDING
	 */
	public void setSort(String... sortParams) {
		
		// Arguments must come in field/direction pairs. An odd count is rejected before the
		// existing sort is touched.
		if (sortParams.length % 2 != 0)
			throw new IllegalArgumentException("Unmatched sort field/direction.");
		
		try {
			// Each field and direction is encoded on its own, so a ':' or ',' inside one becomes
			// %3A or %2C and cannot break the separators. For example, ("name","asc","id","desc")
			// gives "name:asc,id:desc".
			mSort = URLEncoder.encode(sortParams[0], "utf-8") + ":" + URLEncoder.encode(sortParams[1], "utf-8");
			for (int i = 2; i < sortParams.length; i += 2)
				mSort += "," + URLEncoder.encode(sortParams[i], "utf-8") + ":" + URLEncoder.encode(sortParams[i + 1], "utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the Java platform, so this is not expected to run.
			e.printStackTrace();
		}
	}

	public String getFilter() {
		return mFilter;
	}

	/**
	 * Filters the results of the query using the given, URL encoded, filter parameter.
	 * 
	 * @param filter the URL encoded filter parameter.
	 */
	public void setFilter(String filter) {
		// Stored as given and sent unencoded, so the caller must encode it.
		mFilter = filter;
	}
	
	/**
	 * Filters the results of the query using the given fields and values.
	 * 
	 * Be aware that when setting with this method any existing filter property
	 * will be completely overwritten.
	 * 
	 * @param filterParams pairs of a field by which to filter and the value used for filtering
	 */
	public void setFilter(String... filterParams) {
		
		// Arguments must come in field/value pairs. An odd count is rejected before the existing
		// filter is touched.
		if (filterParams.length % 2 != 0)
			throw new IllegalArgumentException("Unmatched filter field/value.");
		
		try {
			mFilter = URLEncoder.encode(filterParams[0], "utf-8") + ":" + URLEncoder.encode(filterParams[1], "utf-8");
			for (int i = 2; i < filterParams.length; i += 2)
				mFilter += "," + URLEncoder.encode(filterParams[i], "utf-8") + ":" + URLEncoder.encode(filterParams[i + 1], "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the offset forward to the next set of results.
	 * 
	 * @return true if there is a next set, false otherwise.
	 */
	public boolean nextPage() {
		
		boolean hasNextPage = false;
		
		// Uses the limit and total from the last response. With offset 200, limit 100 and total
		// 250, 300 is not below 250, so the offset stays put and false is returned.
		if (mOffset + mLimit < mNumberOfTotalResults) {
			mOffset += mLimit;
			hasNextPage = true;
		}
		
		return hasNextPage;
	}
	
	/**
	 * Moves the offset back to the previous set of results.
	 * 
	 * @return true if there is a previous set, false otherwise.
	 */
	public boolean previousPage() {
		
		boolean hasPreviousPage = false;
		
		// With offset 50 and limit 100 this would go negative, so the offset stays at 50 and false
		// is returned.
		if (mOffset - mLimit >= 0) {
			mOffset -= mLimit;
			hasPreviousPage = true;
		}
		
		return hasPreviousPage;
	}

	@Override
	protected Map<String, String> getQueryParameters() {
		
		Map<String, String> queryParams = super.getQueryParameters();
		
		// Empty strings are left out so that no blank parameter is sent.
		if (mSort != null && mSort.length() > 0)
			queryParams.put(FIELD_SORT, mSort);

		if (mFilter != null && mFilter.length() > 0)
			queryParams.put(FIELD_FILTER, mFilter);
		
		return queryParams;
	}

}
