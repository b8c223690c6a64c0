package com.ralnoro.finserv.creditfraud.rules.web.form;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

/**
* ActionForm holding the rules and the target of a deployment.
*/

public class DeploymentForm extends ActionForm {
	
	  /**
	   * Starts as an empty list rather than null, so the getter returns a usable list before any
	   * rules are set.
	   */
	  private List    deployableRules = new ArrayList();   
    private String  deployableTarget;
    private String  multiOrgNodeKey;


    /** Get the list of rules to be deployed. */
    public List getdeployableRules(){
        return deployableRules;
    }
    
    /** Set a new List. */    
    public void setExecutableRules( List deployableRules ){
        // Stores the caller's list itself, so later changes to it show through, and null replaces
        // the empty default.
        this.deployableRules = deployableRules;    	
    }

    /** Set a new List of rules to be deployed. */
    public void setDeployableRules( List deployableRules ){
        setExecutableRules( deployableRules );
    }

    /** Get the deployment target */
    public String getDeployableTarget() {
        return deployableTarget;
    }

    /** Set the deployment target */    
    public void setDeployableTarget( String deployableTarget ){
        this.deployableTarget = deployableTarget;    	
    }

    public void setMultiOrgNodeKey(String multiOrgNodeKey) {
	  	this.multiOrgNodeKey = multiOrgNodeKey;
	}

	public String getMultiOrgNodeKey() {
	  	return multiOrgNodeKey;
	}

}
