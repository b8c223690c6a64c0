package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a change to be made to a <code>WorkflowContainer</code>.
 * <p>Clients creates instances of this class identifying the
 * <code>WorkflowContainer</code> to change and identifying the
 * new <code>Workflow</code></p>
 */
public class WorkflowChangeRequestImpl
    implements WorkflowChangeRequest, Serializable
{
    /**
     * Fixed at construction. Every rule added must be in the source state; dest is not checked
     * here.
     */
    private Workflow source;
    private Workflow dest;
    private String userNote;
    private String systemNote;
    /**
     * Starts empty and getRules returns this list itself, so callers see later additions, and
     * changes made through it affect this request.
     */
    private List ruleList = new ArrayList();
    /**
     * Stays null until setToEmailAddress is called.
     */
    private List emailList;
    private String fromEmailAddress;

    /**
     * Construct an instance of <code>WorkflowChangeRequestImpl</code>
     * indicating to change the <code>WorkflowContainer</code> for
     * <code>RuleItem</code>s in state <i>source</i>
     * to state <i>dest</i>.
     * @param source indicates the source <code>Workflow</code>.
     * @param dest indicates the destination <code>Workflow</code>.
     */
    public WorkflowChangeRequestImpl(final Workflow source
            , final Workflow dest)
    {
        this.source = source;
        this.dest = dest;
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest
     */
    public final void addRule(RuleItem rule)
        throws ServiceException
    {
        // Validating first means a rule in the wrong state is never added.
        validateWorkflow(rule);

        ruleList.add(rule);
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest
     */
    public final void addRules(final Collection rules)
        throws ServiceException
    {
        // Every element is checked before any is added, so one bad element leaves the request
        // unchanged. A null collection throws NullPointerException, and a null element fails the
        // instanceof test.
        for (Iterator iter = rules.iterator(); iter.hasNext();)
        {
            Object obj = iter.next();
            if (!(obj instanceof RuleItem))
            {
                // The message lists the whole collection, one element per line.
                throw new IllegalArgumentException("Object in collection not a RuleItem: "
                    + obj + "\n" + StringUtils.toString(rules,"\n"));
            }
            validateWorkflow((RuleItem)obj);
        }
        // Adds the caller's collection as given, so duplicates are kept, including rules already
        // present.
        ruleList.addAll(rules);
    }

    private void validateWorkflow(RuleItem rule)
        throws ServiceException
    {
        // Only the source state is compared, by string equality. The source state and the rule's
        // workflow must not be null.
        if (!source.getState().equals(rule.getWorkflow().getState()))
            {
                // The rule is named as baseRuleId.version, for example 1042.3 for base id 1042,
                // version 3.
                throw new ServiceException(new ResourceEntry(
                    "rules.ruleAction.workflowService.ruleStateIncorrect.fmt.txt",
                    new String[] {
                        rule.getBaseRuleId() + "." + rule.getVersion()
                    }));
            }
    }

    /**
     * @see com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest
     */
    public final Collection getRules()
    {
        return ruleList;
    }

    /**
     *  Clear out the rules from the workflow change request
     */
    public final void clearRules()
    {
        // Only the rules are cleared; the notes and email settings are kept.
        ruleList.clear();
    }

    /**
     * Fetch the email addresses to send messages to.
     * @return list of email addresses to send status to.
     */
    public List getToEmailAddress()
    {
        return emailList;
    }

    /**
     * Set the email addresses to send messages to.
     * @param value list of email addresses to send status to.
     */
    public void setToEmailAddress(List value)
    {
        emailList = value;
    }
    
    /**
     * Fetch the email address to send messages from.
     * @return the email address to send from.
     */
    public String getFromEmailAddress()
    {
        return fromEmailAddress;
    }

    /**
     * Set the email address to send messages from.
     * @param value the email address to send from.
     */
    public void setFromEmailAddress(String value)
    {
        fromEmailAddress = value;
    }
    
    /**
     * Package-private, so only classes in the service package read the endpoints.
     */
    Workflow getSource()
    {
        return source;
    }

    Workflow getDest()
    {
        return dest;
    }

    /**
     *   @see com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest
     */
    public String getUserNote()
    {
        return userNote;
    }

    /**
     *  @see com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest
     */
    public String getSystemNote()
    {
        return systemNote;
    }

    /**
     *  @see com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest
     */
    public void setUserNote(String note)
    {
        this.userNote = note;
    }

    /**
     *  @see com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest
     */
    public void setSystemNote(String note)
    {
        this.systemNote = note;
    }

    /**
     * Return a String representing the WorkflowChangeRequest.
     *
     * @return String
     */
    public String toString()
    {
        // Includes the full rule and address lists, so the output grows with the request.
        final StringBuffer sb = new StringBuffer();
        sb.append("source=" + source);
        sb.append(",dest=" + dest);
        sb.append(",userNote=" + userNote);
        sb.append(",systemNote=" + systemNote);
        sb.append(",ruleList=" + ruleList);
        sb.append(",emailList=" + emailList);
        sb.append(",fromEmailAddress=" + fromEmailAddress);
        return sb.toString();
    }

}
