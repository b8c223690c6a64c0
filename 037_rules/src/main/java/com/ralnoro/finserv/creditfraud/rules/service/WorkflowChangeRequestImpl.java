/*
 * Gathers the rules to move from a source workflow to a destination workflow, along with user and
 * system notes and email addressing. A rule is accepted only when its workflow state equals the
 * source workflow's state, and addRules checks every element before adding any, so a rejected
 * collection leaves the list as it was. Source and destination are fixed at construction and
 * exposed only to classes in this package.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WorkflowChangeRequestImpl implements WorkflowChangeRequest, Serializable
{
    private Workflow source;
    private Workflow dest;
    private String userNote;
    private String systemNote;
    /**
     * Created up front so getRules never returns null; emailList, by contrast, stays null until
     * setToEmailAddress is called.
     */
    private List ruleList = new ArrayList();
    private List emailList;
    private String fromEmailAddress;

    /**
     * source must not be null, because validateWorkflow calls source.getState() on every added
     * rule.
     */
    public WorkflowChangeRequestImpl(Workflow source, Workflow dest)
    {
        this.source = source;
        this.dest = dest;
    }

    public final void addRule(RuleItem rule) throws ServiceException
    {
        validateWorkflow(rule);
        ruleList.add(rule);
    }

    /**
     * Two passes: the loop type-checks and validates each element, and only then is the whole
     * collection added, so one bad element means nothing is added. A non-RuleItem raises
     * IllegalArgumentException listing the entire collection; duplicates are not filtered out.
     */
    public final void addRules(Collection rules) throws ServiceException
    {
        for(Iterator iter = rules.iterator(); iter.hasNext();)
        {
            Object obj = iter.next();
            if(!(obj instanceof RuleItem))
                throw new IllegalArgumentException("Object in collection not a RuleItem: " + obj + "\n" + StringUtils.toString(rules, "\n"));
            validateWorkflow((RuleItem) obj);
        }
        ruleList.addAll(rules);
    }

    /**
     * States are compared with equals on the source's state, so rule.getWorkflow() must not be
     * null; a mismatch for base rule 42, version 3 reports "The rule 42.3 has a workflow …".
     */
    private void validateWorkflow(RuleItem rule) throws ServiceException
    {
        if(!source.getState().equals(rule.getWorkflow().getState()))
            throw new ServiceException("The rule " + rule.getBaseRuleId() + "." + rule.getVersion() +
                    " has a workflow " + rule.getWorkflow().getState() + " different from the change request " + getSource().getState());
    }

    /**
     * Returns the internal list itself, so changes made through it alter this request.
     */
    public final Collection getRules() { return ruleList; }
    public final void clearRules() { ruleList.clear(); }
    public List getToEmailAddress() { return emailList; }

    public void setToEmailAddress(List emailList) { this.emailList = emailList; }

    public String getFromEmailAddress() { return fromEmailAddress; }

    public void setFromEmailAddress(String value) { fromEmailAddress = value; }

    Workflow getSource() { return source; }
    Workflow getDest() { return dest; }

    public String getUserNote() { return userNote; }
    public String getSystemNote() { return systemNote; }

    public void setUserNote(String note) { userNote = note; }
    public void setSystemNote(String note) { systemNote = note; }
    
    /**
     * Includes the full rule list and email list, so the text grows with the number of rules.
     */
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("source=" + source);
        sb.append(",dest="  + dest);
        sb.append(",userNote="+userNote);
        sb.append(",systemNote="+systemNote);
        sb.append(",ruleList="+ruleList);
        sb.append(",emailList="+emailList);
        sb.append(",fromEmailAddress="+fromEmailAddress);
        return sb.toString();
    }
}
