/*
 * Declares how rules move between workflows. getChangeRequest builds a WorkflowChangeRequest from
 * a source and a target workflow. processRequest and requestApproval then consume that request and
 * each return a WorkflowChangeResponse. createVersion works on a single rule instead of a request.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;

public interface RuleWorkflowService {

   public final static String BEAN_NAME = "ruleWorkflowService" ;

	public abstract WorkflowChangeRequest getChangeRequest( 
		  Workflow sourceWorkflow
	   ,  Workflow targetWorkflow
   ) throws ServiceException;

   /**
    * When onlyTestForErrors is true the caller asks for a check rather than a change.
    * RuleSyntaxException is declared here alone among these methods.
    */
   public abstract WorkflowChangeResponse processRequest( 
         WorkflowChangeRequest changeRequest
      ,  boolean onlyTestForErrors
   )
	throws RuleSyntaxException,ServiceException, OptimisticLockException ;

   public abstract WorkflowChangeResponse requestApproval( 
         WorkflowChangeRequest changeRequest
	  ,  Workflow requester
   )
	throws ServiceException, OptimisticLockException ;

   public abstract WorkflowChangeResponse createVersion( 
         RuleItem rule
   )
	throws ServiceException, OptimisticLockException ;

}
