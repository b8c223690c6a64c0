package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.Collection;
import java.util.List;

/**
 * Wrapper for a request to perform a workflow change on a given set of rules.
 *
 */
public interface WorkflowChangeRequest {

    /**
     * Add a rule to the workflow change request.
     * @param rule The rule to add.
     */
    public void addRule(RuleItem rule) throws ServiceException;

    /**
     * Add several rules to the workflow change request.
     * @param rules The rules to add.
     */
    public void addRules(Collection rules) throws ServiceException;

    /**
     * Clear out all rules associated with this request.
     */
    public void clearRules();

    /**
     * Get the e-mail address from which to send notifications.
     */
    public String getFromEmailAddress();

    /**
     * Set the e-mail address from which to send notifications.
     */
    public void setFromEmailAddress(String s);

    /**
     * Get the e-mail addresses to which to send notifications.
     */
    public List getToEmailAddress();

    /**
     * Set the e-mail addresses to which to send notifications.
     */
    public void setToEmailAddress(List addresses);

    /**
     * Get any user-provided note to be sent to the user to whom the work
     *  is assigned, if any.
     */
    public String getUserNote();

    /**
     * System-generated note.
     */
    public String getSystemNote();

    /**
     * Set any user-provided note to be sent to the user to whom the work
     *  is assigned, if any.
     */
    public void setUserNote(String userNote);

    /**
     * System-generated note.
     */
    public void setSystemNote(String systemNote);
}
