package com.ralnoro.finserv.common.analysis.data.model.queries;

import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.utils.TimeUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Each constant builds the URI for one Elasticsearch endpoint, with its context as the last path
 * segment.
 */
public enum URIGenerator
{
	/** URI for total count over all indices, with query scope params **/
	TOTAL_COUNT_URI("_count")
	{
		// Passes null indices, so the index part is always "/{name}-*". Any query scope follows as
		// "?q=..." directly after "_count", without the trailing "/" that getSimpleContextURI
		// adds.
		@Override public String getURI(SearchRequest request, Collection<String> indices){
			return getQueryScopeContextURI(request, null);
		}
	},
	/** Count request over the indices matching the request time window **/
	COUNT_URI("_count")
	{
		@Override public String getURI(SearchRequest request, Collection<String> indices){
			return getContextURI(request, indices);
		}},
	/** Standard and most common request used for document counts and unfiltered requests **/
	SEARCH("_search")
	{
		@Override public String getURI(SearchRequest request, Collection<String> indices){
			return getContextURI(request, indices);
		}},
	/** URI for aliases meta request **/
	ALIAS("_aliases")
	{
		@Override public String getURI(SearchRequest request, Collection<String> indices){
			// ALIAS and FACETS ignore both arguments and return "/" plus the context, e.g.
			// "/_aliases".
			return PATH_SEPARATOR + getContext();
		}},	
	/** URI for facet queries. This is not a complete URI. */
	FACETS("facets")
	{
		@Override public String getURI(SearchRequest request, Collection<String> indices){
			return PATH_SEPARATOR + getContext();
		}},
			
	;

	private static final String PATH_SEPARATOR = "/";
	private final String context;
	private static final Logger logger = LogManager.getLogger(URIGenerator.class);
	
	/**
	 * This is set up for generating common search queries that are matched
	 * to the URI for searching an elastic search index.  It is assumed we
	 * are sending a search query to the closest index or set of indexes that
	 * match the request timeperiod
	 * 
	 * @param context
	 */
	URIGenerator(String context)
	{
		this.context = context;
	}

	/**
	 * @return the context
	 */
	String getContext()
	{
		return context;
	}

	/**
	 * This will return a complete ready URI and query parameters for elastic search
	 * @param request
	 * @param indices the list of known indices
	 * @return the URI
	 */	
	public abstract String getURI(SearchRequest request, Collection<String> indices);
	
	/**
	 * Returns index + * indicator + context + query scope eg "/my_index-*\/_count?q=..."
	 */
	String getQueryScopeContextURI(SearchRequest request, Collection<String> indices)
	{
		StringBuilder ret = new StringBuilder();

		IndexList il  = generateIndexList(request, indices);
		ret.append(il.indexData());
		ret.append(PATH_SEPARATOR);
		ret.append(context);

		QueryScope queryScope = request.getQueryScope();
		if (queryScope != null)
		{
			ret.append(queryScope.getQParamQueryScopeURI());
		}
		return ret.toString();
	}

	/**
	 * The result always ends with "/", so any parameters follow as "/?...".
	 */
	StringBuilder getSimpleContextURI(SearchRequest request, Collection<String> indices)
	{
		StringBuilder ret = new StringBuilder();
		IndexList il  = generateIndexList(request, indices);

		ret.append(il.indexData());
		ret.append(PATH_SEPARATOR);
		ret.append(context);
		ret.append(PATH_SEPARATOR);
		return ret;
	}

	/**
	 * Returns the context with conditional index and list of sort components such as:
	 *
	 * if searchrequest has a valid time offset and period and some matching indices:
	 *
	 *    "/{request.name}-startTimeformat,{request.name}-startTimeformat2,{request.name}-endTimeformat/{context}/?..."
	 *
	 * else:
	 *
	 *    "/{request.name}-*\/{context}/?..."
	 *
	 * @param request
	 * @return
	 */
	String getContextURI(SearchRequest request, Collection<String> indices)
	{
		// Used only for its match ratio; getSimpleContextURI builds the index path again from the
		// same arguments.
		IndexList il  = generateIndexList(request, indices);
		StringBuilder ret = getSimpleContextURI(request, indices);

		// Reset rules reach the query generator only when the ratio is exactly 1, meaning every
		// known index was hit.
		ret.append(generateParamComponents(request, il.getMatchRatio()));
		if(logger.isTraceEnabled()) logger.trace("URI CALLED:" + ret.toString() + " match-ratio:" + il.getMatchRatio());

		return ret.toString();
	}

	/**
	 * This will return a list of indices which where expected to have data based on the start date and end date
	 *
	 * <p>REQUIRES: endTime that lies on the cusp of the rollover interval period
	 *
	 * @param request the request holding the time offset (end time) and the rollover time period
	 * @param indexList the list of known indices in the elastic search cluster
	 */
	IndexList generateIndexList(SearchRequest request, Collection<String> indexList)
	{
		IndexList resultList = null;
		StringBuilder ret = new StringBuilder("/");

		// Without an end time, a period or known indices, every index of the request name is
		// searched and the match ratio stays 0.
		if (request.getTimeOffset() == null || request.getTimePeriod() == null
				|| indexList == null || indexList.isEmpty())
		{
			ret.append(request.getName());
			ret.append("-");
			ret.append("*");
			resultList = new IndexList(ret);
		}
		else
		{
			//Sort indexList to descending order if its not in this state already
			indexList = new TreeSet<String>(indexList).descendingSet();

			// Fields run from most to least significant and are zero-padded, so with four-digit
			// years, string comparison of index names follows time order.
			DateTimeFormatter format = DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss");

			//snap the start time to the floor of the corresponding period
			//INFO: MM = month, mm = minute, HH = hour of day (0-23), hh = hour of halfday (1-12)
			DateTime endTime = request.getTimeOffset();
			// The window runs from the period floor of the end time up to the end time.
			DateTime startTime    = TimeUtils.dateTimeFloor(endTime, request.getTimePeriod());
			String startIndexName = request.getName() + "-" + format.print(startTime);
			String endIndexName   = request.getName() + "-" + format.print(endTime);

			Collection<String> indexHitList = new LinkedHashSet<String>();

			//for all indices checking the boundaries
			for (String index : indexList)
			{
				//check to see if we are past the startIndex value in descending order
				int startVal = startIndexName.compareTo(index);
				// Keeps indices named at or after the start. The descending TreeSet order carries
				// into the LinkedHashSet, so the list is newest first.
				if(startVal <= 0)
				{
					indexHitList.add(index);
				}
			}

			Iterator<String> iter = indexHitList.iterator();
			while (iter.hasNext())
			{
				String index = iter.next();
				int endVal = endIndexName.compareTo(index);
				// Drops indices named at or after the end, so the window includes the start and
				// excludes the end. An index stamped exactly at the end time is left out.
				if(endVal <= 0)
				{
					iter.remove();
				}
			}

			// indexList is non-empty here, so there is no division by zero. For example, 2 of 8
			// indices in the window gives 0.25.
			float ratio = indexHitList.size() / (float) indexList.size();
			// Falls back to the wildcard when the window holds no index or every index; the ratio
			// recorded is then 0 or 1.
			if (indexHitList.isEmpty() || ratio == 1)
			{
				//all indices queried if there is nothing during a window or if window is
				//spread over all indices
				ret.append(request.getName());
				ret.append("-");
				ret.append("*");
			}
			else
			{
				// Hits are joined with commas, newest first, e.g. "/name-B,name-A".
				Iterator<String> it = indexHitList.iterator();
				while(it.hasNext())
				{
					String index = it.next();
					ret.append(index);
					if (it.hasNext())
					{
						ret.append(",");
					}
				}
			}

			if (logger.isTraceEnabled())
			{
				logger.trace("IDX_HIT_LIST:" + indexHitList);
			}
			resultList = new IndexList(ret);
			resultList.setMatchRatio(ratio); //add ratio while we are at it
		}
		return resultList;
	}


	private String generateParamComponents(SearchRequest req, float matchRatio)
	{
		StringBuilder builder = new StringBuilder();
		boolean firstAttribute = true;

		// A null request or query, or a null query component, adds no parameters and no "?".
		if (req != null && req.getQuery() != null)
		{
			Map<String, String> queryComponentResetRules = 
			    (matchRatio == 1.0F) //all indices hit
				? req.getQueryComponentResetRules() : null;
					
			String queryComponent =
				req.getQuery().accept(
				    new URIQueryGenerator(
	                    req.getIsRequestCacheable(), 
	                        queryComponentResetRules));

			if (queryComponent != null)
			{
				firstAttribute = appendAttributeDelim(firstAttribute, builder);
				builder.append(queryComponent);
			}
		}
		return builder.toString();
	}

	/**
	 * Returns false so that any later call emits "&" instead of "?".
	 */
	private boolean appendAttributeDelim(boolean firstAttribute, StringBuilder builder)
	{
		if (firstAttribute)
		{
			builder.append("?");
		}
		else
		{
			builder.append("&");
		}
		return false;
	}

	/**
	 * This is used to contain both:
	 * <br>1. the expanded list of indices to be searched by name
	 * <br>2. the query hit match ratio of all possible indices when evaluating
	 * the query and set of matching indices cutoff via start/endTime
	 */
	private static class IndexList
	{
		private float matchRatio;
		private StringBuilder indexData;

		/**
		 * @param indexData
		 */
		public IndexList(StringBuilder indexData)
		{
			this.indexData = indexData;
		}

		public void setMatchRatio(float matchRatio)
		{
			this.matchRatio = matchRatio;
		}

		/**
		 * @return the matchRatio
		 */
		public float getMatchRatio()
		{
			return matchRatio;
		}

		/**
		 * @return the indexData built by this IndexList
		 */
		public String indexData()
		{
			return indexData.toString();
		}

		@Override
		public String toString()
		{
			return indexData.toString();
		}
	}
}
