/*
 * Serializable bean that wraps a list of Priority objects, starting empty. The setter replaces the
 * whole list reference, and the getter returns that same list.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Priorities  
		implements Serializable 
{
	
	/** Serial version ID. */
	private static final long serialVersionUID = -5302911881172032691L;
	
	/** the list of priorities. */
	private List<Priority> priorities = new ArrayList<Priority>();
	
	public void setPriorities(List<Priority> priorities)
	{
		this.priorities = priorities;
	}
	
	public List<Priority> getPriorities() 
	{
		return priorities;
	}
}
