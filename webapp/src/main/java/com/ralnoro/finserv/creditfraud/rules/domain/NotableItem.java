package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * Obtain the "notable" notes associated w/ the item
 *
 */
public interface NotableItem {

    /**
     * Returned as a raw Class, so callers get no compile-time check of the note type.
     */
    Class getNoteClass();
    /**
     * @return the last saved note associated with the entity
     */
    RuleRepositoryItemNote getLastNote();

    /**
     * @return the note saved before the last one associated with the entity
     */
    RuleRepositoryItemNote getNextToLastNote();

}
