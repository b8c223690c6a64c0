package com.ralnoro.finserv.creditfraud.rules.domain;

/** 
 * This interface flags objects (i.e., domain items from the persistence layer)
 *  that hold notes for a rule repository item. An example 
 *  of a NotableItem is a Field (FieldImpl).  
 *  
 */
public interface NotableItem {
    
    /**
     * Gets the class that the notes are attached to.
     * Use the notes' relationship attribute type to determine
     * which class.
     */
    Class getNoteClass();

    /**
     * Gets the most recent note that is attached to this object.
     */
    RuleRepositoryItemNote getLastNote();
    
    /**
     * Sets the most recent note to this attached note.
     */
    void setLastNote(SystemNote note);
    
    /**
     * Gets the next to most recent note that is attached to this object.
     */
    RuleRepositoryItemNote getNextToLastNote();
    
    /**
     * Sets the next to most recent note to this attached note.
     */
    void setNextToLastNote(SystemNote note);

}
