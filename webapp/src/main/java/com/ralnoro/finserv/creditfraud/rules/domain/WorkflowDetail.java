package com.ralnoro.finserv.creditfraud.rules.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A requested workflow state change: the source and destination states, the e-mail addresses
 * for the approval note and the user's notes. Bound from the REST body and filled by the
 * Struts actions.
 */
public class WorkflowDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String source;
	private String destination;
	private String fromEmailAddress;
	private List<String> toEmailAddress;
	private String userNotes;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/** @return the source state as a Workflow, or null when none (or an unknown one) is set */
	@JsonIgnore
	public Workflow getSourceWorkflow() {
		return Workflow.fromString(source);
	}

	/** @return the destination state as a Workflow, or null when none is set */
	@JsonIgnore
	public Workflow getDestinationWorkflow() {
		return Workflow.fromString(destination);
	}

	public String getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(String fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public List<String> getToEmailAddress() {
		return toEmailAddress;
	}

	public void setToEmailAddress(List<String> toEmailAddress) {
		this.toEmailAddress = toEmailAddress;
	}

	public String getUserNotes() {
		return userNotes;
	}

	public void setUserNotes(String userNotes) {
		this.userNotes = userNotes;
	}
}
