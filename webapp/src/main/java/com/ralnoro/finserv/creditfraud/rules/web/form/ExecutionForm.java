package com.ralnoro.finserv.creditfraud.rules.web.form;

import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

/**
* ActionForm holding the rules to execute and the strategy priorities.
*/

public class ExecutionForm extends ActionForm {

    /**
     * Both lists start empty, so callers can iterate before anything is bound.
     */
    private List    executableRules = new ArrayList();   
    private List    strategyPriorities = new ArrayList();   

    /** Get the list of rules to be executed. */
    public List getExecutableRules(){
        return executableRules;
    }
    
    /** Set a new List. */    
    public void setExecutableRules( List executableRules ){
        this.executableRules = executableRules;    	
    }

    /** Adds a strategy priority; value has the form "priority:version". */
    public void setNewStrategyPriority( String id, String value ) {
        // The value must contain a colon. For example, "3:2" gives priority 3 and version 2. With
        // no colon, values[1] throws ArrayIndexOutOfBoundsException. Non-numeric parts, or a
        // non-numeric id, throw NumberFormatException.
        String[] values = value.split( ":" );
        DataTransferMap tmp = new DefaultDataTransferMap();
        tmp.put( "strategyId", new Long( id ) );
        tmp.put( "strategyPriority", new Integer( values[0] ) );
        tmp.put( "strategyVersion", new Integer( values[1] ) );
        // Each call appends, so the same id given twice adds a second entry instead of replacing
        // the first.
        strategyPriorities.add( tmp );
    }

    public List getStrategyPriorities() {
        return strategyPriorities;
    }

}
