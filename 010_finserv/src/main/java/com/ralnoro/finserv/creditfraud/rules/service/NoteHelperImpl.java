/*
 * Creates system notes attached to rule items and persists them through the DAO under the
 * "createRuleNote" statement. The single-item addNote builds and creates one note. The list form
 * pairs items with texts by position, then submits every note as one batch. Both forms use _dao,
 * so setDAO must be called before either addNote.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.rules.domain.NotableItem;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleRepositoryItem;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNote;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NoteHelperImpl implements NoteHelper {
	private DAO _dao;
	
	public RuleRepositoryItem addNote(RuleRepositoryItem ruleItem, Date date, int textCode, String userId, String text) {
		// Only RuleItem instances get a note; any other item is left untouched and the method
		// returns null instead of the item.
		if (ruleItem instanceof RuleItem) {
			SystemNote note = new RuleItemNoteImpl();
			note.setItem((NotableItem) ruleItem);
			note.setCreateUser(userId);
			note.setCreateTimestamp(date);
			note.setSystemCode(new Integer(textCode));
			note.setUserText(text);
			_dao.create("createRuleNote", note);
			return ruleItem;
		}
		return null;
	}
	
	public void setDAO(DAO dao) {
		_dao = dao;
	}

	public void addNote(List ruleItems, Date date, int textCode, String userId,
	                    List texts) throws ServiceException
	{
		Iterator ruleItemIter = ruleItems.iterator();
		Iterator textIter = texts.iterator();
		List notes = new ArrayList(); 
		// Pairing stops at the shorter list, so 3 items with 2 texts yield 2 notes and the third
		// item gets none.
		while(ruleItemIter.hasNext() && textIter.hasNext()) {
			RuleItemNoteImpl note = new RuleItemNoteImpl();
			// Each element must be a RuleItem; any other type fails this cast with
			// ClassCastException.
			RuleItem ruleItem = (RuleItem) ruleItemIter.next();
			String text = (String) textIter.next();
			note.setItem((NotableItem) ruleItem);
			note.setCreateUser(userId);
			note.setCreateTimestamp(date);
			note.setSystemCode(new Integer(textCode));
			note.setUserText(text);
			notes.add(note);
		}
		
		// Batch execute the query
		int numNotesUpdated = _dao.updateMultiple( "createRuleNote", notes);
		// The check is against notes built, not ruleItems.size(), so a length mismatch between the
		// two lists raises nothing here.
		if (numNotesUpdated != notes.size()) {
			throw new ServiceException("One or more rule notes could not be added");
		}
	}
}
