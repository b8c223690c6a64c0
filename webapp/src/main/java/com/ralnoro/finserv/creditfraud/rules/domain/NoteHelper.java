/*
 * Declares a single operation that adds a dated, typed note text by a user to a rule, reporting
 * failures as ServiceException.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.util.Date;

/**
 * Adds notes to rules.
 */
public interface NoteHelper {
	public void addNote(IRule rule, Date dateOfNote, int noteType, String noteText, String user) throws ServiceException;
}
