package com.ralnoro.finserv.creditfraud.ags.core;

/**
 * A note a fired rule returned in its variable data: a comment for one transaction.
 */
public class NoteDetails {

	public long noteTransactionId;
	public String comment;

	public String toString() {
		return "noteTransactionId=" + noteTransactionId + ", comment=" + comment;
	}
}
