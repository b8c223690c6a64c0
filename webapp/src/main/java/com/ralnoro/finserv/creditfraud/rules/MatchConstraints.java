/*
 * Serializable holder of match options: a goal taken from three int constants, three boolean flags
 * named allContents, code and notes, and an optional array of workflows.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;

import java.io.Serializable;

public final class MatchConstraints
implements Serializable
{

	private static final long serialVersionUID = 0L;
	/**
	 * The goal values are plain ints, so getGoal callers compare against these constants.
	 */
	public static final int ALL_WORDS = 0;
	public static final int ANY_WORDS = 1;
	public static final int EXACT_PHRASE = 2;
	private int goal;
	private boolean allContents;
	private boolean code;
	private boolean notes;
	/**
	 * Null until setWorkflows is called; the array is kept by reference, not copied.
	 */
	private Workflow[] workflows;
	
	/**
	 * Starts with goal ALL_WORDS and every flag false, while workflows stays null.
	 */
	public MatchConstraints()
	{
		this.goal = ALL_WORDS;
		this.allContents = false;
		this.code = false;
		this.notes = false;
	}
	
	public void setAllContents(boolean allContents)
	{
		this.allContents = allContents;
	}
	
	public void setCode(boolean code)
	{
		this.code = code;
	}
	
	public void setNotes(boolean notes)
	{
		this.notes = notes;
	}
	
	public int getGoal()
	{
		return goal;
	}

	public boolean isAllContents()
	{
		return allContents;
	}
	public boolean isNotes()
	{
		return notes;
	}
	public boolean isCode()
	{
		return code;
	}
	
	/**
	 * Returns the stored array itself, so changes a caller makes to its elements are seen by this
	 * object.
	 */
	public Workflow[] getWorkflows()
	{
		return workflows;
	}
	public void setWorkflows( Workflow[] workflows )
	{
		this.workflows = workflows;
	}
}
