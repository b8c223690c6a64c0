package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

/**
 * A user variable's business name is already used. The message holds the new name, the field
 * name of the existing variable and, after '@', the business unit that owns it.
 */
public class DuplicateNameException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public DuplicateNameException(String message) {
        super(message);
    }
}
