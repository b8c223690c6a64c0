/*
 * Declares one operation that attaches a note to a rule, given a timestamp, an integer system code
 * and a subject, and that may fail with a ServiceException.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.util.Date;

/**
 * 
 * Interface for adding notes to a rule
 *
 */
public interface NoteHelper {
    void addNote(IRule rule, Date timestamp, int systemCode, String subject, String note) throws ServiceException;
}
