/*
 * Records a note against a rule by filling a rule-note object from addNote's arguments and the
 * rule's id, then passing it to the data-access object injected through setDAO.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.util.Date;

public class NoteHelperImpl implements NoteHelper {
  
  private DAO _dao;

  @Override
  public void addNote(IRule item, Date date, int sysCode, String user, String message) {
    
    RuleItemNoteImpl firstNote = new RuleItemNoteImpl();
    firstNote.setCreateUser(user);
    firstNote.setCreateTimestamp(date);
    firstNote.setSystemCode(new Integer(sysCode));
    firstNote.setDetails(message);
    firstNote.setRuleId(item.getId());
    // Needs setDAO to have run first: _dao stays null until then, so this call would fail.
    _dao.create("createRuleNote", firstNote);
    
  }
  
  public void setDAO(DAO dao) {
    _dao = dao;
  }
}
