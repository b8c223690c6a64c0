/*
 * Holds the tunable settings for one post-processing output queue: queue capacity, drain size,
 * idle pause, thread counts, output retry pause, drop policy and a set of field/value message
 * filters. use() reads these settings from a Properties subset, and the queue-kind checks
 * (isControllerQ, isAutoSafQ, isAlertQ, isObdeQ, isSumQ, isLogQ) decide which groups it reads.
 * Each value read is then registered through put, putWritable or putHidden. use() ends by calling
 * evaluateFilterFlags, so the boolean filter flags always match the final field and value strings.
 * Numeric and boolean settings sit in atomic holders, while the filter strings and flags are plain
 * fields.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The ThreadCountInterface methods below expose ppNumThreads and its property key, so a caller can
 * read or change the thread count without knowing this class.
 */
public class PostProcessQueueParams extends BaseParams implements ThreadCountInterface
    {
    /**
     * Property keys looked up in the subset passed to use(). The same keys are used when the
     * resulting values are registered.
     */
    public static final String  PppInitSmcMsgCnt = "ppInitSmcMsgCnt";
    public static final String  PppMaxSmcMsgCnt = "ppMaxSmcMsgCnt";
    public static final String  PppQTaskPauseMs = "ppTaskPauseMs";
    public static final String  PppQCapacity = "ppQCapacity";
    public static final String  PppQMaxDrain = "ppQMaxDrain";
    public static final String  PppQMaxWarn = "ppQMaxWarn";
    public static final String  PppQDebugEnabled = "ppQDebugEnabled";
    public static final String  PppQForceQualifyEnabled = "ppQForceQualifyEnabled";
    public static final String  PppQFilterOrgValue = "ppQFilterOrgValue";
    public static final String  PppQFilterResponseValue = "ppQFilterResponseValue";
    public static final String  PppQFilterCustValue = "ppQFilterCustValue";
    public static final String  PppQFilterAcctValue = "ppQFilterAcctValue";
    public static final String  PppQFilterAuthValue = "ppQFilterAuthValue";
    public static final String  PppQFilterChlValue = "ppQFilterChlValue";
    public static final String  PppQFilterActivityValue = "ppQFilterActivityValue";
    public static final String  PppQFilterActivityDet1Value = "ppQFilterActivityDet1Value";
    public static final String  PppQFilterActivityDet2Value = "ppQFilterActivityDet2Value";
    public static final String  PppQFilterActivityDet3Value = "ppQFilterActivityDet3Value";
    public static final String  PppNumThreads = "ppNumThreads";
    public static final String  PppSafNumThreads = "ppSafNumThreads";
    public static final String  PppSafSchedFreqMs = "ppSafSchedFreqMs";
    public static final String PppQAllowDrop = "ppQAllowDrop";
    public static final String PppQOutputRetryPauseMs = "ppQOutputRetryPauseMs";
    public static final String  PppWriteSegAcros = "ppWriteSegAcros";
    
    
    /**
     * The initial values are the defaults kept when the subset gives no usable value for a key,
     * for example a capacity of 300 entries, a 100 ms task pause and a drain of 100.
     */
    public final AtomicBoolean	ppQAllowDrop = new AtomicBoolean( true );
    public final AtomicInteger ppQOutputRetryPauseMs = new AtomicInteger( 500 );
    public final AtomicBoolean	ppQForceQualifyEnabled = new AtomicBoolean(false);
    public final AtomicInteger ppSafSchedFreqMs  = new AtomicInteger( 300000 );
    public final AtomicInteger ppSafNumThreads  = new AtomicInteger( 1 );
    public final AtomicInteger	ppNumThreads 	= new AtomicInteger(0);
    public final AtomicInteger	ppQCapacity 	= new AtomicInteger( 300 );
    public final AtomicLong	ppQTaskPauseMsec	= new AtomicLong( 100 );
    public final AtomicInteger ppQMaxDrain 		= new AtomicInteger( 100 );
    public final AtomicInteger	ppQMaxWarn 			= new AtomicInteger( 0 );
    public final AtomicInteger	ppInitSmcMsgCnt 	= new AtomicInteger( 0 );
    public final AtomicInteger	ppMaxSmcMsgCnt	 	= new AtomicInteger( 99999999 );
    public final AtomicBoolean	ppQDebugEnabled 	= new AtomicBoolean( false );

    /**
     * Derived flags. evaluateFilterFlags recomputes them, so a value assigned here directly is
     * overwritten the next time use() runs.
     */
    public boolean filterOrg = false;
    public boolean filterResponse = false;
    public boolean filterTranType = false;
    public boolean filterCust = false;
    public boolean filterAcct = false;
    public boolean filterChl = false;
    public boolean filterAuth = false;
    public boolean filterActivity = false;
    public boolean filterActivityDet1 = false;
    public boolean filterActivityDet2 = false;
    public boolean filterActivityDet3 = false;

    /**
     * Each filter pairs a fixed message field name with a value. Only the values are read from
     * properties. A value left null keeps its filter off, because evaluateFilterFlags needs both
     * parts to be non-empty.
     */
    public String ppQFilterOrgField = "smh_multi_org_node_key";
    public String ppQFilterOrgValue = null;
    public String ppQFilterResponseField = "rrr_process_ind";
    public String ppQFilterResponseValue = null;
    public String ppQFilterCustField = "smh_cust_type";
    public String ppQFilterCustValue = null;
    public String ppQFilterAcctField = "smh_acct_type";
    public String ppQFilterAcctValue = null;
    public String ppQFilterAuthField = "smh_authenticate_mtd";
    public String ppQFilterAuthValue = null;
    public String ppQFilterChlField = "smh_channel_type";
    public String ppQFilterChlValue = null;
    public String ppQFilterActivityField = "smh_activity_type";
    public String ppQFilterActivityValue = null;
    public String ppQFilterActivityDet1Field = "smh_activity_detail1";
    public String ppQFilterActivityDet1Value = null;
    public String ppQFilterActivityDet2Field = "smh_activity_detail2";
    public String ppQFilterActivityDet2Value = null;
    public String ppQFilterActivityDet3Field = "smh_activity_detail3";
    public String ppQFilterActivityDet3Value = null;    

    /**
     * Construct a PostProcessQueueParams object
     * 
     * @param orgval (required) - the value xxx to filter the smh_multi_org_node_key=xxx messages on     
     */
    public PostProcessQueueParams(String orgval)
    {
       // This org value is only the starting point. use() replaces it with a non-blank property
       // value, and the filter flags stay false until evaluateFilterFlags or use() runs.
       ppQFilterOrgValue = orgval;
    }

    /* copy constructor */
    PostProcessQueueParams(PostProcessQueueParams p)
    {
	    // Copies each value into this object's own atomic holders rather than sharing the source's
	    // holders, so later changes to either object do not affect the other.
	    ppQMaxDrain.set( p.ppQMaxDrain.get() );
	    ppQMaxWarn.set( p.ppQMaxWarn.get() );
	    ppInitSmcMsgCnt.set( p.ppInitSmcMsgCnt.get() );
	    ppMaxSmcMsgCnt.set( p.ppMaxSmcMsgCnt.get() );      
	    ppQAllowDrop.set( p.ppQAllowDrop.get() );
	    ppQOutputRetryPauseMs.set( p.ppQOutputRetryPauseMs.get() );
	    ppQCapacity.set( p.ppQCapacity.get() );      
	    ppQTaskPauseMsec.set( p.ppQTaskPauseMsec.get() ); 
	    ppQDebugEnabled.set( p.ppQDebugEnabled.get() );
	    ppQForceQualifyEnabled.set( p.ppQForceQualifyEnabled.get() );
	    ppNumThreads.set( p.ppNumThreads.get() );
	    ppSafNumThreads.set( p.ppSafNumThreads.get() );
	    ppSafSchedFreqMs.set( p.ppSafSchedFreqMs.get() );
	    // The filter flags are copied exactly as they were last computed on the source and are not
	    // re-evaluated here.
	    filterOrg = p.filterOrg;
	    filterResponse = p.filterResponse;
	    filterTranType = p.filterTranType;
	    filterCust = p.filterCust;
	    filterAcct = p.filterAcct;
	    filterChl = p.filterChl;
	    filterAuth = p.filterAuth;
	    filterActivity = p.filterActivity;
	    filterActivityDet1 = p.filterActivityDet1;
	    filterActivityDet2 = p.filterActivityDet2;
	    filterActivityDet3 = p.filterActivityDet3;
	    ppQFilterOrgField = p.ppQFilterOrgField;
	    ppQFilterOrgValue = p.ppQFilterOrgValue;
	    ppQFilterResponseField = p.ppQFilterResponseField;
	    ppQFilterResponseValue = p.ppQFilterResponseValue;
	    ppQFilterCustField = p.ppQFilterCustField;
	    ppQFilterCustValue = p.ppQFilterCustValue;
	    ppQFilterAcctField = p.ppQFilterAcctField;
	    ppQFilterAcctValue = p.ppQFilterAcctValue;
	    ppQFilterAuthField = p.ppQFilterAuthField;
	    ppQFilterAuthValue = p.ppQFilterAuthValue;
	    ppQFilterChlField = p.ppQFilterChlField;
	    ppQFilterChlValue = p.ppQFilterChlValue;                     
	    ppQFilterActivityField = p.ppQFilterActivityField;
	    ppQFilterActivityValue = p.ppQFilterActivityValue;
	    ppQFilterActivityDet1Field = p.ppQFilterActivityDet1Field;
	    ppQFilterActivityDet1Value = p.ppQFilterActivityDet1Value;
	    ppQFilterActivityDet2Field = p.ppQFilterActivityDet2Field;
	    ppQFilterActivityDet2Value = p.ppQFilterActivityDet2Value;
	    ppQFilterActivityDet3Field = p.ppQFilterActivityDet3Field;
	    ppQFilterActivityDet3Value = p.ppQFilterActivityDet3Value; 	    

    }
    /**
     * A filter is active only when both its field name and its value are non-empty according to
     * StringUtil.isEmpty. filterTranType is the OR of every flag except org and response. Example:
     * if only ppQFilterChlValue is "X", then filterChl and filterTranType become true, and
     * filterOrg stays false when the org value is null.
     */
    public void evaluateFilterFlags()
    {
        filterOrg = (!StringUtil.isEmpty(ppQFilterOrgField) && !StringUtil.isEmpty(ppQFilterOrgValue));
        filterResponse = (!StringUtil.isEmpty(ppQFilterResponseField) && !StringUtil.isEmpty(ppQFilterResponseValue));
        filterCust = (!StringUtil.isEmpty(ppQFilterCustField) && !StringUtil.isEmpty(ppQFilterCustValue));
        filterAcct = (!StringUtil.isEmpty(ppQFilterAcctField) && !StringUtil.isEmpty(ppQFilterAcctValue));
        filterChl = (!StringUtil.isEmpty(ppQFilterChlField) && !StringUtil.isEmpty(ppQFilterChlValue));
        filterAuth = (!StringUtil.isEmpty(ppQFilterAuthField) && !StringUtil.isEmpty(ppQFilterAuthValue));
        filterActivity = (!StringUtil.isEmpty(ppQFilterActivityField) && !StringUtil.isEmpty(ppQFilterActivityValue));
        filterActivityDet1 = (!StringUtil.isEmpty(ppQFilterActivityDet1Field) && !StringUtil.isEmpty(ppQFilterActivityDet1Value));
        filterActivityDet2 = (!StringUtil.isEmpty(ppQFilterActivityDet2Field) && !StringUtil.isEmpty(ppQFilterActivityDet2Value));
        filterActivityDet3 = (!StringUtil.isEmpty(ppQFilterActivityDet3Field) && !StringUtil.isEmpty(ppQFilterActivityDet3Value));
        filterTranType = filterCust || filterAcct || filterAuth || filterChl || filterActivity || filterActivityDet1 || filterActivityDet2 || filterActivityDet3; 
    }

    /**
     * Returns the value held by the atomic, so a change made through setNumThreads is seen by any
     * thread.
     */
    public int getNumThreads(){ return ppNumThreads.get(); }
    public String getThreadPropName(){ return PppNumThreads; }
    public void setNumThreads( int n){ ppNumThreads.set(n); }


    /**
     * Calls super.use first, then reads the settings for this queue kind and registers them. It
     * finishes with evaluateFilterFlags.
     */
    @Override public void use( Properties subset ) 
    {
        super.use( subset);
        String s = null;

        // Task pause, capacity, maximum drain and maximum warn are read for every queue kind.
        parseLong( subset, PppQTaskPauseMs, ppQTaskPauseMsec );
        parseInt( subset, PppQCapacity, ppQCapacity );
        putWritable( PppQTaskPauseMs, ppQTaskPauseMsec );
        putWritable( PppQCapacity, ppQCapacity );

        parseInt( subset, PppQMaxDrain, ppQMaxDrain );
        parseInt( subset, PppQMaxWarn, ppQMaxWarn );
        putWritable( PppQMaxDrain, ppQMaxDrain );
        putWritable( PppQMaxWarn, ppQMaxWarn );

        // The message counters, forced qualification, SAF schedule frequency and org filter apply
        // only to queues that are neither a controller queue nor an auto-SAF queue.
        if ( !isControllerQ() && !isAutoSafQ() )
        {
            parseInt( subset, PppInitSmcMsgCnt, ppInitSmcMsgCnt );
            parseInt( subset, PppMaxSmcMsgCnt, ppMaxSmcMsgCnt );
            // The counter settings are registered as hidden, passing an extra true flag, unlike
            // the writable settings around them.
            putHidden( PppInitSmcMsgCnt, ppInitSmcMsgCnt, true );
            putHidden( PppMaxSmcMsgCnt, ppMaxSmcMsgCnt, true );
            // On an alert queue the default is switched on before parsing, so a value that
            // parseBoolean applies from the subset can still turn it off again.
            if ( isAlertQ() ) //enabled by default on the alert queue
        	{
            	ppQForceQualifyEnabled.set( true );
        	}
            parseBoolean( subset, PppQForceQualifyEnabled, ppQForceQualifyEnabled);
            putWritable( PppQForceQualifyEnabled, ppQForceQualifyEnabled );

    
            parseInt( subset, PppSafSchedFreqMs, ppSafSchedFreqMs);
            putWritable( PppSafSchedFreqMs, ppSafSchedFreqMs );
    
            s = checkProperty( subset, PppQFilterOrgValue);
            // A missing, empty or whitespace-only property keeps the current value, which for the
            // org filter is the constructor argument. Otherwise the value is stored trimmed.
            if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
            {
        	    ppQFilterOrgValue = s.trim();
            }
            // Registers the current value whether or not the subset changed it, so the registered
            // value may be null.
            put( PppQFilterOrgValue, ppQFilterOrgValue );
        }
        // The response filter is read only for an OBDE queue.
        if (isObdeQ())
        {
		    s = checkProperty( subset, PppQFilterResponseValue);
		    if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
		    {
		        ppQFilterResponseValue = s.trim();
		    }
		    put( PppQFilterResponseValue, ppQFilterResponseValue );
		}
        // A sum queue reads the customer, account, authentication, channel, activity and three
        // activity-detail filters. Each one keeps its previous value when its property is blank.
        if ( isSumQ() )
        {
            s = checkProperty( subset, PppQFilterCustValue);
            if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
            {
        	    ppQFilterCustValue = s.trim();
            }
 
            s = checkProperty( subset, PppQFilterAcctValue);
            if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
            {
        	    ppQFilterAcctValue = s.trim();
            }
 
           s = checkProperty( subset, PppQFilterAuthValue);
           if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
           {
       	    ppQFilterAuthValue = s.trim();
           }
           s = checkProperty( subset, PppQFilterChlValue);
           if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
           {
       	    ppQFilterChlValue = s.trim();
           }
       
            put( PppQFilterCustValue, ppQFilterCustValue );
            put( PppQFilterAcctValue, ppQFilterAcctValue );
            put( PppQFilterAuthValue, ppQFilterAuthValue );
            put( PppQFilterChlValue, ppQFilterChlValue );
             
            s = checkProperty( subset, PppQFilterActivityValue);
            if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
            {
        	    ppQFilterActivityValue = s.trim();
            }
 
            s = checkProperty( subset, PppQFilterActivityDet1Value);
            if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
            {
        	    ppQFilterActivityDet1Value = s.trim();
            }
 
           s = checkProperty( subset, PppQFilterActivityDet2Value);
           if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
           {
       	    ppQFilterActivityDet2Value = s.trim();
           }
           s = checkProperty( subset, PppQFilterActivityDet3Value);
           if ( (s != null) && !StringUtil.isEmptyIgnoreSpace(s) )
           {
       	    ppQFilterActivityDet3Value = s.trim();
           }
       
            put( PppQFilterActivityValue, ppQFilterActivityValue );
            put( PppQFilterActivityDet1Value, ppQFilterActivityDet1Value );
            put( PppQFilterActivityDet2Value, ppQFilterActivityDet2Value );
            put( PppQFilterActivityDet3Value, ppQFilterActivityDet3Value );
        	 
    
        }
        // The drop policy and output retry pause are read for every queue except the controller
        // queue, so auto-SAF queues read them too.
        if (!isControllerQ()  )
        {
           parseBoolean( subset, PppQAllowDrop, ppQAllowDrop );
           parseInt( subset, PppQOutputRetryPauseMs, ppQOutputRetryPauseMs);
           putWritable( PppQAllowDrop, ppQAllowDrop );
           putWritable( PppQOutputRetryPauseMs, ppQOutputRetryPauseMs );
        }
        
        // The thread count is read for every queue kind. The SAF thread count follows the same
        // controller and auto-SAF exclusion as the counters above.
        parseInt( subset, PppNumThreads, ppNumThreads );
        putHidden( PppNumThreads, ppNumThreads );
        if (!isControllerQ() && !isAutoSafQ() )
        {
            parseInt( subset, PppSafNumThreads, ppSafNumThreads );
            putHidden( PppSafNumThreads, ppSafNumThreads );
        }

        // Chooses a static SystemContext reference by queue kind. OBDE is checked first, then sum,
        // then log, so the first match wins and an unmatched kind skips the setting. Parsing into
        // that shared reference changes the value seen by every other user of it.
        if ( !isAlertQ() )
        {
            AtomicReference<String> ppWriteSegAcros = null;
            
    		if ( isObdeQ() ) 
    		{
    			ppWriteSegAcros = SystemContext.obdeacros; 
    			
    		}
    		else if ( isSumQ() )
    		{
    			ppWriteSegAcros = SystemContext.datasumacros; 
    		}
    		else if ( isLogQ() )
    		{
    			ppWriteSegAcros = SystemContext.logacrosforerror; 
    		}
    		if ( ppWriteSegAcros != null )
    		{
	            parseString( subset, PppWriteSegAcros, ppWriteSegAcros );
	            putWritable( PppWriteSegAcros, ppWriteSegAcros );
    		}
        }
        
        
        // Runs last, so the flags reflect the filter values after every property above has been
        // applied.
        evaluateFilterFlags();

    }
    /**
     * Identifies these settings as the output type.
     */
    public String getPropType(){ return "Output"; }
    
      }
