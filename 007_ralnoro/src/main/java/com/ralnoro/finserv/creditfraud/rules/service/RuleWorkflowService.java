/*
 * Declares five operations over workflows, change requests, rule items and workflow details,
 * published under the bean name below. getChangeRequest returns a WorkflowChangeRequest and the
 * other four return a WorkflowChangeResponse. Every operation takes the caller's locales. All but
 * getChangeRequest also take a lock version or update key and may throw OptimisticLockException.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
* The service bean interface for Rule Workflow functionality
*/
public interface RuleWorkflowService {
    /**
     * Well-known bean name
     */
    public final static String BEAN_NAME = "ruleWorkflowService";

    public WorkflowChangeRequest getChangeRequest(Workflow rw, Workflow workflow, Enumeration<Locale> locales)
            throws ServiceException;

    /**
     * doUpdates and lockVersion are passed through to the implementation, and rule syntax problems
     * are reported as RuleSyntaxException rather than ServiceException.
     */
    public WorkflowChangeResponse processRequest(WorkflowChangeRequest chgRequest, boolean doUpdates, Enumeration<Locale> locales,
            Long lockVersion) throws RuleSyntaxException, ServiceException, OptimisticLockException;

    public WorkflowChangeResponse requestApproval(WorkflowChangeRequest chgRequest, Workflow workflow, Enumeration<Locale> locales,
            Long lockVersion) throws ServiceException, OptimisticLockException;

    public WorkflowChangeResponse createVersion(RuleItem ri, Enumeration<Locale> locales, Long lockVersion) throws ServiceException,
            OptimisticLockException;

    /**
     * Takes Integer keys mapped to Short states, with an updateKey in place of a lock version, and
     * declares four checked exceptions.
     */
    public WorkflowChangeResponse updateStateWithOptimisticCheck(Map<Integer, Short> stateChanges, WorkflowDetail wd,
            Enumeration<Locale> locales, Long updateKey) throws ServiceException, OptimisticLockException, RuleSyntaxException,
            ApplicationException;
}
