/*
 * Wraps a list of CaseMgtEvent objects in a Serializable bean so the list can be bound as one
 * object. The list starts empty, and the setter replaces it outright.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import com.ralnoro.finserv.creditfraud.fcm.domain.CaseMgtEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CaseMgtEvents  
		implements Serializable 
{
	/** Serial version ID. */
	private static final long serialVersionUID = 2106453208911443150L;
		 
	/** the list of case management events. */
	private List<CaseMgtEvent> caseMgtEvents = new ArrayList<CaseMgtEvent>();
	
	public void setCaseMgtEvents(List<CaseMgtEvent> caseMgtEvents)
	{
		this.caseMgtEvents = caseMgtEvents;
	}
	
	public List<CaseMgtEvent> getCaseMgtEvents() 
	{
		return caseMgtEvents;
	}
}
