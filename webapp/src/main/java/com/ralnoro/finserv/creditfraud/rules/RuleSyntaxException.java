/*
 * Service exception that ties a syntax error message to the RuleItem in which it was found.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;

public class RuleSyntaxException
extends ServiceException
{
	private static final long serialVersionUID = -1106842716879044929L;
	
	private RuleItem rule;
    /**
     * Separate from the exception message: the constructor sets only the message, so this stays
     * null until setErrorMessages is called.
     */
    private String errorMessages;

	public RuleSyntaxException( RuleItem rule, String errorMessage )
	{
		super( errorMessage );
		this.rule = rule;
	}
	
	public RuleItem getRule()
	{
		return rule;
	}
    public String getErrorMessages() {
        return errorMessages;
    }
    public void setErrorMessages(String errorMessages) {
        this.errorMessages = errorMessages;
    }
}
