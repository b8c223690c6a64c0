/*
 * Holds a bindable list of ResultSetting rows and a list of integer deletions. It can also give
 * back the rows with blank entries filtered out. getCleanedCallResults builds a new list on each
 * call and leaves the stored list unchanged.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallResults
		implements Serializable 
{
	/** Serial version ID. */
	private static final long serialVersionUID = 3762746385022537337L;
		 
	/** the list of call results. */
	private List<ResultSetting> callResults = new ArrayList<ResultSetting>();
	
	private List<Integer> deletions = new ArrayList<Integer>();
	
	public void setCallResults(List<ResultSetting> callResults)
	{
		this.callResults = callResults;
	}
	
	public List<ResultSetting> getCallResults() 
	{
		return callResults;
	}
	
	public void setDeletions(List<Integer> deletions)
	{
		this.deletions = deletions;
	}
	
	public List<Integer> getDeletions() 
	{
		return deletions;
	}
	
	/**
	 * This method discards all blank rows (id -1 and no type).
	 *
	 * @return the cleaned data
	 */
	public List<ResultSetting> getCleanedCallResults() 
	{
		List<ResultSetting> results = new ArrayList<ResultSetting>();
		if(callResults != null) 
		{
			for(ResultSetting rs : callResults) 
			{
				// A row is dropped only when both tests hold. A row with id -1 that has a type is
				// kept, and so is a row with any other id and no type.
				if(rs.getId() == -1 && rs.getType() == null)
				{
					continue;
				}
				results.add(rs);
			}
		}
		return results;
	}
}
