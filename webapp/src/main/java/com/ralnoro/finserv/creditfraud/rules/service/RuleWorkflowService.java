package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;

import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Moves rules between workflows. Most state-changing methods take the caller's locales and
 * business unit and declare OptimisticLockException; updateStateWithOptimisticCheck documents
 * rejection when a rule is not in its expected state.
 */
public interface RuleWorkflowService {

    /** spring bean name, this is different from actual class/interface name */
    public static final String BEAN_NAME = "ruleWorkflowService";

    /**
     * Method getChangeRequest.
     * @param fromWorkflow
     * @param toWorkflow
     * @param locales
     * @return
     * @throws ServiceException
     */
    public WorkflowChangeRequest getChangeRequest(Workflow fromWorkflow, Workflow toWorkflow,
        Enumeration<Locale> locales) throws ServiceException;

    /**
     * Method processRequest.
     * @param changeRequest
     * @param confirmed
     * @param locales
     * @param businessUnitId
     * @param comments
     * @return
     * @throws RuleSyntaxException
     * @throws ServiceException
     */
    public WorkflowChangeResponse processRequest(WorkflowChangeRequest changeRequest,
        boolean confirmed, Enumeration<Locale> locales, Long businessUnitId, String comments)
            throws RuleSyntaxException, ServiceException, OptimisticLockException;

    /**
     * Method requestApproval.
     * @param changeRequest
     * @param fromWorkflow
     * @param locales
     * @param businessUnitId
     * @return
     * @throws ServiceException
     */
    public WorkflowChangeResponse requestApproval(WorkflowChangeRequest changeRequest,
    	Workflow fromWorkflow, Enumeration<Locale> locales, Long businessUnitId)
            throws ServiceException, OptimisticLockException;

    /**
     * Adds a new version of a rule.
     * @param ruleItem
     * @param locales
     * @param businessUnitId
     * @param comments
     * @return
     * @throws ServiceException
     */
    public WorkflowChangeResponse createVersion(RuleItem ruleItem,
        Enumeration<Locale> locales, Long businessUnitId, String comments) throws ServiceException,
        OptimisticLockException;

    /**
     * Method updateStateWithOptimisticCheck.
     * @param oldStateMap A map of rule IDs to states that should be
     * 	in the repository.  If any rule is not in that particular state,
     * 	the update is rejected
     * @param workflow
     * @param locales
     * @param businessUnitId
     * @param comments
     * @return
     * @throws ServiceException
     */
    public WorkflowChangeResponse updateStateWithOptimisticCheck(
        Map<Integer, Short> oldStateMap, WorkflowDetail workflow, Enumeration<Locale> locales,
        	Long businessUnitId, String comments) throws ServiceException, 
        	OptimisticLockException, RuleSyntaxException, ApplicationException;
    
    /**
     * Moves the passed-in rule item to the TRASH workflow.
     * @param ruleItem
     * @param businessUnitId
     * @return
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public RuleItemImpl updateStateToTrash(RuleItemImpl ruleItem, Long businessUnitId)
        throws ServiceException, OptimisticLockException;
    
    /**
     * Returns RuleItemImpl rather than RuleItem. Unlike the state-changing methods above, it
     * declares only ServiceException, with no OptimisticLockException.
     */
    public List<RuleItemImpl> getBlockingRules(RuleItem item, Workflow[] workflows) throws
        ServiceException;
    
}
