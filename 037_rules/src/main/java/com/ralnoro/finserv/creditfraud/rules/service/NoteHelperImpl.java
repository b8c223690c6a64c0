/*
 * Builds rule notes and stores them through the DAO's createRuleNote statement, either for one
 * item or as a batch for several. setDAO must be called before either addNote method.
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
  
  public RuleRepositoryItem addNote(RuleRepositoryItem item, Date timestamp,
          int code, String user, String userText) {
    // Only a RuleItem gets a note. For any other item nothing is written and null is returned, so
    // a null result means no note was made.
    if (item instanceof RuleItem) {
      SystemNote note = new RuleItemNoteImpl();
      note.setItem((NotableItem)item);
      note.setCreateUser(user);
      note.setCreateTimestamp(timestamp);
      note.setSystemCode(new Integer(code));
      note.setUserText(userText);
      // The result of create is not used; the same item is returned.
      _dao.create("createRuleNote", note);
      return item;
    }

    return null;
  }

  
  public void setDAO(DAO dao) {
    _dao = dao;
  }


  /**
   * Pairs items with texts by position and stops at the end of the shorter list, so 3 items and 2
   * texts create 2 notes. Each item is cast to RuleItem, so any other type throws
   * ClassCastException.
   */
  public void addNote(List items, Date timestamp, int code, String user,
          List userTextList) throws ServiceException {
    Iterator itemIter = items.iterator();
    Iterator textIter = userTextList.iterator();
    List noteList = new ArrayList();
    while (itemIter.hasNext() && textIter.hasNext()) {
      RuleItemNoteImpl note = new RuleItemNoteImpl();
      RuleItem item = (RuleItem)itemIter.next();
      String userText = (String)textIter.next();
      note.setItem((NotableItem)item);
      note.setCreateUser(user);
      note.setCreateTimestamp(timestamp);
      note.setSystemCode(new Integer(code));
      note.setUserText(userText);
      noteList.add(note);
    }
    // The row count must equal the number of notes built; for example, 2 notes with 1 row updated
    // throws ServiceException.
    int rowsUpdated = _dao.updateMultiple("createRuleNote", noteList);
    if (rowsUpdated != noteList.size()) {
        throw new ServiceException("One or more rule notes could not be added");
    }

  }

}
