package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.util.Date;
import java.util.List;

/**
 * This service provides a way for transactional domain objects to have a generic helper to add notes.  The intention
 * here is not to have notes be persistent, but rather to have the purpose of this be making it easy to pass down a generic method
 * to other transactional service objects so that they can make notes without having statics.  Because this persistence-agnositc behavior is
 * the goal of this service, implementations should exist for each persistence type used.  Therefore, implementations
 * must begin transactions and commit them to ensure correctness.
 */
public interface NoteHelper {

    /**
     * Name under which an implementation is registered and looked up as a bean.
     */
    public final static String BEAN_NAME = "noteHelper";

    /**
     * This method makes a note to a rule item and returns an updated version.
     *
     * @param item: The IRule pre-existing rule to add the note to.
     * @param timestamp : A timestamp of the user's local time when the note is made.
     * @param userID: The user ID of the user making the note.
     * @param updateType: One of the IRule.NT_* types.
     * @param note: The contents of the note.
     * @return A reference to the newly updated instance.
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    IRule addNote(IRule item, Date timestamp, int userID, String updateType, String note) throws ServiceException;

    /**
     * This makes a  list of notes, of the same type, to each item in the list of parm objects.  Each object in the notes parm may
     * be either a String, in which case it is used as the note string, or a ValidationCheckAt object in which case the message
     * is taken from the object.
     *
     * @param items: A List of IRul objects to be updated and saved.
     * @param timestamp: The user's local timestamp when the note is made.
     * @param userID: The ID of the user making the note
     * @param updateType: One of the IRule.NT*** strings.
     * @param notes: A list of strings or ValidationCheckAt objects to be added to each note.
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    void addNote(List items, Date timestamp, int userID, String updateType,
                    List notes)
                   throws ServiceException;

}
