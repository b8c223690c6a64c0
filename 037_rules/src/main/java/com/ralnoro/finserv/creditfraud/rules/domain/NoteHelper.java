package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.Date;
import java.util.List;

/**
 * This is for adding notes to a list of rule repository items.
 * 
 */
public interface NoteHelper {
        
    /**
     * This method will add a given note to the entire list of rule repository items.
     * Use this method to add notes to items with an existing child collection.
     * 
     * @param items  Original list of items.
     * @param noteType  The SystemNoteTypeImpl.
     * @param noteDate  Date set into the note when retrieved.
     * @param noteText  The text of the note.
     * @throws ServiceException
     */
    void addNote(List items, Date noteDate, int noteType, String noteText, List notes) throws ServiceException;
    
    /**
     * This method will add a given note to a rule repository item.
     * Use this method to add notes to items without an existing child collection.
     * 
     * @param item   Original item.
     * @param noteType  The SystemNoteTypeImpl.
     * @param noteDate   Date set into the note when retrieved.
     * @param noteText   The text of the note.
     * @param userName   userName that created the note.
     * @throws ServiceException
     */
    RuleRepositoryItem addNote(RuleRepositoryItem item, Date noteDate, int noteType, String noteText,String userName)
                        throws ServiceException;

}
