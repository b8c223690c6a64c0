/*
 * Records notes against rule items through the DAO statement "createRuleNote". The single form
 * builds one note and creates it at once. The list form builds one note per item and text pair,
 * writes them in one batch, and fails if the row count differs. Both stamp the user, the timestamp
 * and the type, as system code, on every note.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.rules.domain.NotableItem;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNote;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * <p/>
 * Helper to setup/manage notes
 * 
 */
public class NoteHelperImpl implements NoteHelper {
	 
	
	
	  /**
	   * Must be injected through setDAO before either addNote is called; both methods use it
	   * without a null check.
	   */
	  private DAO _dao;

	    @Override
	    public IRule addNote (IRule item, Date timestamp, int type, String user, String userText) {
	    	
	    	  // Only rule items get a note; any other IRule, null included, returns null and
	    	  // writes nothing.
	    	  if(item instanceof RuleItem){
	    		  
	    		  SystemNote note = new RuleItemNoteImpl();
	              note.setItem((NotableItem) item);
	              note.setCreateUser(user);
	              note.setCreateTimestamp(timestamp);
	              note.setSystemCode(new Integer(type));
	              note.setUserText(userText);
	              _dao.create("createRuleNote", note);
	              return item;
	    	  }
	    	  
	    	  return null;
	    	
	    }

	    /**
	     * Sets the DAO used to insert data into the database
	     * @param dao dao to insert data into the database
	     */
	    public void setDAO(DAO dao) {
	        _dao = dao;
	    }

		@Override
		public void addNote(List noteableItems, Date timestamp, int type,
				String user, List userText) throws ServiceException {
			
			Iterator iter = noteableItems.iterator();
	        Iterator noteIter = userText.iterator();

	        List noteList = new ArrayList();
	        
	        // Items and texts pair up by position and the loop stops at the shorter list, so 3
	        // items with 2 texts build only 2 notes.
	        while (iter.hasNext() && noteIter.hasNext()) {
	        	RuleItemNoteImpl systemNote = new RuleItemNoteImpl();
	            RuleItem item = (RuleItem) iter.next();
	            String noteTxt = (String) noteIter.next();
	            systemNote.setItem((NotableItem) item);
	            systemNote.setCreateUser(user);
	            systemNote.setCreateTimestamp(timestamp);
	            systemNote.setSystemCode(new Integer(type));
	            systemNote.setUserText(noteTxt);
	            noteList.add(systemNote);
	        }
	        
	        int rowsUpdated = _dao.updateMultiple("createRuleNote", noteList);
	        // The batch must report one row per note, so a count of 1 for 2 notes raises the
	        // exception. Empty inputs send an empty batch and expect 0 rows.
	        if (rowsUpdated != noteList.size()) {
	        	throw new ServiceException("One or more rule notes could not be added");
	        }
      	}
	}
