/*
 * Caches fraud-alert reference data and creates and updates alerts and alert actions on the
 * thread's "sor" connection. The cached data covers queues, call results, lists keyed by
 * "queueId-resultId", and queue and rule dimension rows. init loads the multi-org rows and then
 * calls refreshQueueData, which fills fresh local maps and only afterwards assigns them to the
 * volatile fields. Rule dimension rows and deployed rules are loaded lazily per build id; nothing
 * in this class removes those entries afterwards. Inserts and updates go through the alert DAO and
 * roll back on failure. They then commit on the same thread-local connection, so an alert and its
 * action row are committed together.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.codegen.AlertCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.core.ResourceMonitor;
import com.ralnoro.finserv.creditfraud.ags.dao.AlertDao;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.metadata.MultiOrg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *  Alert Service should be accessed using the {@link com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory ServiceFactory}  .
 */  
public class AlertServiceImpl extends BaseService
    implements AlertService, Constants {       
    
    /**
     * Queue rows keyed by queue_id. refreshQueueData replaces the whole map rather than editing
     * it, and volatile makes the new reference visible to other threads.
     */
    private volatile Map<Long,Map<String,Object>> queueMap;
    /**
     * Set just after the queue caches are assigned, and passed as the cut-off parameter of the
     * queue dimension query.
     */
    private Date queueUpdateTimestamp;
    /**
     * Outer key is queue_id, inner key is result_id, and the value is the queue call result row;
     * if the same pair appears twice, the last row loaded wins.
     */
    private volatile Map<Long,Map<Integer,Map<String,Object>>> queueCallResultMap;
    /**
     * Keyed by the string "queueId-resultId" (queue 7 with result 3 gives "7-3"), then by merchant
     * country code; this map holds rows whose not_in_ind is "0".
     */
    private volatile Map<String,Map<String,Object>> merchantBBWInMap;
    /**
     * Same keys as merchantBBWInMap, but holds only rows whose not_in_ind is "1".
     */
    private volatile Map<String,Map<String,Object>> merchantBBWNotInMap;
    /**
     * Keyed by "queueId-resultId" and then by merchant MCC; holds rows whose not_in_ind is "0".
     */
    private volatile Map<String,Map<String,Object>> sicBBWInMap;
    /**
     * Same keys as sicBBWInMap, but holds only rows whose not_in_ind is "1".
     */
    private volatile Map<String,Map<String,Object>> sicBBWNotInMap;
    /**
     * Keyed by "queueId-resultId" and then by rrr_action_code, with no in/not-in split.
     */
    private volatile Map<String,Map<String,Object>> ardBBWMap;
    /**
     * Keyed by "queueId-resultId" and then by ucm_pos, with no in/not-in split.
     */
    private volatile Map<String,Map<String,Object>> posBBWMap;
    /**
     * Call result rows keyed by result_id.
     */
    private volatile Map<Integer,Map<String,Object>> callResultMap;
    /**
     * One queue dimension row per queue_id from the "rh" connection, keeping the row with the
     * newest lstupdt_timestamp; it stays empty when "rh" is unavailable.
     */
    private volatile Map<Long,Map<String,Object>> queueDimMap;
    /**
     * Deployed rule rows per build id, filled only inside the synchronized getDeployedRules.
     */
    private Map<Integer,List<Map<String,Object>>> deployedRules= new HashMap<Integer,List<Map<String,Object>>>(); 
    /**
     * Rule dimension rows per build id and then per rule_id, filled only inside the synchronized
     * _getRuleDimRecords.
     */
    private Map<Integer,Map<Integer,Map<String,Object>>> ruleDimMap =new HashMap<Integer,Map<Integer,Map<String,Object>>>(); 
    /**
     * Filled once by init and only read afterwards.
     */
    private Map<Integer,MultiOrg> multiOrgMap=new HashMap<Integer,MultiOrg>();
    
    protected boolean cardDataAvailable;
    
    /**
     * Sets the AlertDAO implementation. 
     * @param codegen the generated code that contains the AlertDAO implementation.
     */
    public void setAlertDAO(AlertCodeGenerator codegen)
    {
        // Every alert read and write method in this class calls _alertDao, so this setter must run
        // before any of them.
        _alertDao=codegen.getAlertDao();
    }
    
    /**
     * The Alert data access object  
     */
    private AlertDao _alertDao;
    
    /**
     * Logs under the DBACCESS component; the debug checks below depend on its level.
     */
    private static final Logger log = LogManager.getLogger(AlertServiceImpl.class, LogManager.LogComponent.DBACCESS);
   
    /**
     * Debug aid: prints each column name and the runtime class of its value for the first row
     * only. Use it to check the casts below, such as result_id to Integer and queue_id to Long.
     */
    private void _printDataTypes(List<Map<String,Object>> objects)
    {
        if (log.isDebugEnabled() && objects!=null && objects.size()>0)
        {
            Map<String,Object> data= objects.get(0);
            for (String key: data.keySet())
            {
                Object val=data.get(key);
                System.out.println("Col "+key+" Type "+ ((val!=null)?val.getClass():"NULL VALUE"));
                
            }
            
        }
    }
    /**
     * Must run before getMultiOrg or any queue lookup; before it runs, those read empty maps or
     * null fields.
     */
    public void init()
    {        
         Connection con=ServiceFactory.getThreadLocalConnection("sor");
         List<MultiOrg> multiOrgs= (List<MultiOrg>) _dao.retrieveList("getMultiOrg", null, con);
         for (MultiOrg multiOrg: multiOrgs)
         {
             // Rows sharing an id overwrite one another, so the last one read wins.
             multiOrgMap.put(multiOrg.getId(),multiOrg);
         }     
         // Loads every queue-related cache after the multi-org map is filled.
         refreshQueueData();
        
    }
    
    /**
     * Returns jobStatus trimmed of surrounding spaces (" DONE " becomes "DONE"); returns null when
     * there is no row or the column is null.
     */
    public String getBatchJobStatus(Integer jobId)
    {
        Connection con=ServiceFactory.getThreadLocalConnection("sor");
        Map<String,Integer>params= new HashMap<String,Integer>();
        params.put("jobId", jobId);
         Map<String,Object> jobResults=(Map<String,Object>)_dao.retrieve("getFmxJobStatus", params, con);
        String jobStatus=null;
        if (jobResults!=null)
        {
            jobStatus=(String)jobResults.get("jobStatus");
            jobStatus=(jobStatus!=null)?jobStatus.trim():jobStatus;
        }
        return jobStatus;
    }
    
    /**
     * True only when the count row exists and is greater than zero; a null or zero count gives
     * false.
     */
    public boolean hasQueueShadowRecords()
    {
        Connection con=ServiceFactory.getThreadLocalConnection("sor");
        Integer fsxQueueCount=(Integer)_dao.retrieve("getFsxQueueCount",new HashMap(), con);
        return fsxQueueCount!=null && fsxQueueCount.intValue()>0;
    }
    
    /**
     * Same rule as hasQueueShadowRecords, using the rule count query.
     */
    public boolean hasRuleShadowRecords()
    {
        Connection con=ServiceFactory.getThreadLocalConnection("sor");
        Integer fsxRuleCount=(Integer)_dao.retrieve("getFsxRuleCount",new HashMap(), con);
        return fsxRuleCount!=null && fsxRuleCount.intValue()>0;
    }
    
    /**
     * Loading order matters: queue call results must be read before the four lists that follow,
     * because those lists carry only queue_call_result_id. queueIdResultIdMap turns that id into
     * the "queueId-resultId" key they are stored under.
     */
    public void refreshQueueData()
    {
        
        Connection sorConn=ServiceFactory.getThreadLocalConnection("sor");
        Connection rhConn=ServiceFactory.getThreadLocalConnection("rh");
        Map<Long,Map<String,Object>> queueMap= new HashMap<Long,Map<String,Object>>();
        Map<Long,Map<Integer,Map<String,Object>>> queueCallResultMap=new HashMap<Long,Map<Integer,Map<String,Object>>>();
        Map<Integer,Map<String,Object>> callResultMap=new HashMap<Integer,Map<String,Object>>();
              
        Map<String,Map<String,Object>> merchantBBWInMap=new HashMap<String,Map<String,Object>>();
        Map<String,Map<String,Object>> merchantBBWNotInMap=new HashMap<String,Map<String,Object>>();
        Map<String,Map<String,Object>> sicBBWInMap=new HashMap<String,Map<String,Object>>();
        Map<String,Map<String,Object>> sicBBWNotInMap=new HashMap<String,Map<String,Object>>();
        Map<String,Map<String,Object>> ardBBWMap=new HashMap<String,Map<String,Object>>();
        Map<String,Map<String,Object>> posBBWMap=new HashMap<String,Map<String,Object>>();
        // One empty, untyped parameter map is shared by all the SOR queries below.
        Map params=new HashMap();
        
        List<Map<String,Object>> callResults=_dao.retrieveList("getCallResult",params, sorConn);
        _printDataTypes(callResults);
        Integer resultId;
        for (Map<String,Object> data: callResults)
        {
            resultId=(Integer)data.get("result_id");
            callResultMap.put(resultId, data);
        }
        
        List<Map<String,Object>> queues=_dao.retrieveList("getQueue",params, sorConn);
        _printDataTypes(queues);
        Long queueId;
        for (Map<String,Object> data: queues)
        {
            queueId=(Long)data.get("queue_id");
            queueMap.put(queueId, data);
        }
        // An empty queue list only logs a warning; loading continues, and empty maps are assigned.
        if (queueMap.size()==0)
        {
            log.warn("No queue data available - Alert Engine cannot generate alerts");
        }
        
        Map<Long,String> queueIdResultIdMap= new HashMap<Long,String>();
        List<Map<String,Object>> queueCallResults=_dao.retrieveList("getQueueCallResult",params, sorConn);
        _printDataTypes(queueCallResults);
    
        Long queueCallResultId;
        for (Map<String,Object> data: queueCallResults)
        {
            resultId=(Integer)data.get("result_id");
            queueId=(Long)data.get("queue_id");
            queueCallResultId=(Long)data.get("queue_call_result_id");
            // For example, queue_call_result_id 501 with queue 7 and result 3 maps to "7-3".
            queueIdResultIdMap.put(queueCallResultId, queueId+"-"+resultId);
            Map<Integer,Map<String,Object>> map=queueCallResultMap.get(queueId);
            if (map==null)
            {
                map= new HashMap<Integer,Map<String,Object>>();
                queueCallResultMap.put(queueId, map);
            }
            map.put(resultId,data);
        }
        if (queueCallResultMap.size()==0) 
                   log.warn("No queue call result data available - Alert Engine alert resurfacing may not work correctly");
        
        
        List<Map<String,Object>> merchantBBW=_dao.retrieveList("getMerchantBBW",params, sorConn);
        _printDataTypes(merchantBBW);
     
        String merchCode;
        String notInInd;
        String queueIdResultId;
        Map<String,Object> map;
        for (Map<String,Object> data: merchantBBW)
        {
            queueCallResultId=(Long)data.get("queue_call_result_id");
            merchCode=(String) data.get("hct_term_cntry_code");           
            notInInd=(String) data.get("not_in_ind");
            // An id missing from queueIdResultIdMap gives a null key, which HashMap accepts.
            // Getters never look up that entry, because they return early on null ids.
            queueIdResultId=queueIdResultIdMap.get(queueCallResultId);
            // Rows whose not_in_ind is neither "0" nor "1", including null, go into neither map.
            if ("0".equals(notInInd))
            {
                map=merchantBBWInMap.get(queueIdResultId);
                if (map==null)
                {
                    map= new HashMap<String,Object>();
                    merchantBBWInMap.put(queueIdResultId, map);
                }
                // If a country code repeats under the same key, the later row replaces the earlier
                // one.
                map.put(merchCode, data);
            } else if ("1".equals(notInInd))
            {
                map=merchantBBWNotInMap.get(queueIdResultId);
                if (map==null)
                {
                    map= new HashMap<String,Object>();
                    merchantBBWNotInMap.put(queueIdResultId, map);
                }
                map.put(merchCode, data);
            }
        }
        
        List<Map<String,Object>> sicBBW=_dao.retrieveList("getSicBBW",params, sorConn);
        _printDataTypes(sicBBW);
     
        String sicValue;
        
        for (Map<String,Object> data: sicBBW)
        {
            queueCallResultId=(Long)data.get("queue_call_result_id");
            sicValue=(String) data.get("hcta_mer_mcc");
            notInInd=(String) data.get("not_in_ind");
            // Uses the same key translation as the merchant rows above.
            queueIdResultId=queueIdResultIdMap.get(queueCallResultId);
            
            // Rows are split by not_in_ind exactly as the merchant rows are; any other value is
            // dropped.
            if ("0".equals(notInInd))
            {
                map=sicBBWInMap.get(queueIdResultId);
                if (map==null)
                {
                    map= new HashMap<String,Object>();
                    sicBBWInMap.put(queueIdResultId, map);
                }
                map.put(sicValue, data);
            } else if ("1".equals(notInInd))
            {
                map=sicBBWNotInMap.get(queueIdResultId);
                if (map==null)
                {
                    map= new HashMap<String,Object>();
                    sicBBWNotInMap.put(queueIdResultId, map);
                }
                map.put(sicValue, data);
            }
        }
       
        // ARD rows are not split by not_in_ind; every row goes into ardBBWMap.
        List<Map<String,Object>> ardBBW=_dao.retrieveList("getArdBBW",params, sorConn);
        _printDataTypes(ardBBW);
     
        String rrrActionCode;
        for (Map<String,Object> data: ardBBW)
        {
            queueCallResultId=(Long)data.get("queue_call_result_id");
            rrrActionCode=(String) data.get("rrr_action_code");
            queueIdResultId=queueIdResultIdMap.get(queueCallResultId);
            // Creates the inner map for a key the first time that key is seen.
            map=ardBBWMap.get(queueIdResultId);
            if (map==null)
            {
                map= new HashMap<String,Object>();
                ardBBWMap.put(queueIdResultId, map);
            }
            map.put(rrrActionCode, data);
        }
  
        // POS rows are grouped the same way as ARD rows, with ucm_pos as the inner key.
        List<Map<String,Object>> posBBW=_dao.retrieveList("getPosBBW",params, sorConn);
        _printDataTypes(posBBW);
     
        String ucmPos;
        for (Map<String,Object> data: posBBW)
        {
            queueCallResultId=(Long)data.get("queue_call_result_id");
            ucmPos=(String) data.get("ucm_pos");
            queueIdResultId=queueIdResultIdMap.get(queueCallResultId);
            map=posBBWMap.get(queueIdResultId);
            if (map==null)
            {
                map= new HashMap<String,Object>();
                posBBWMap.put(queueIdResultId, map);
            }
            map.put(ucmPos, data);
        }
        // The caches are published only after every SOR list has loaded, so an exception above
        // leaves the previous maps in place. The fields are assigned one at a time, so a
        // concurrent reader can briefly see a mix of new and old maps.
        this.callResultMap=callResultMap;
        this.queueMap=queueMap;
        this.queueCallResultMap=queueCallResultMap;
        this.merchantBBWInMap=merchantBBWInMap;
        this.merchantBBWNotInMap=merchantBBWNotInMap;
        this.sicBBWInMap=sicBBWInMap;
        this.sicBBWNotInMap=sicBBWNotInMap;
        this.ardBBWMap=ardBBWMap;
        this.posBBWMap=posBBWMap;
        // The timestamp moves only after a successful SOR load.
        queueUpdateTimestamp= new Date();
        
        // Built separately because the "rh" source is optional and its failures are caught below.
        Map<Long,Map<String,Object>> queueDimMap= new HashMap<Long,Map<String,Object>>();						

        if (rhConn!=null)
        {            
            try {
                   Map<String,Date> qdp=new HashMap<String,Date>();                   
                   // Passed as java.sql.Timestamp so the query receives the same instant stored in
                   // queueUpdateTimestamp.
                   qdp.put("queueUpdateTimestamp",new Timestamp(queueUpdateTimestamp.getTime()));
                   List<Map<String,Object>> queueDimResults=_dao.retrieveList("getQueueDimension", qdp, rhConn);
                   Date cur,max;
                   Map<String,Object> qdata;           
                   if (queueDimResults !=null){
                       for (Map<String,Object> data: queueDimResults){
                           queueId=(Long)data.get("queue_id");
                           // Keeps the newest row per queue. For example, rows for queue 7 stamped
                           // 10:00 and 10:05 leave the 10:05 row; with equal stamps the first row
                           // stays.
                           qdata=queueDimMap.get(queueId);                            
                           if (qdata==null){
                               queueDimMap.put(queueId,data);
                           } else{
                               cur=(Date)data.get("lstupdt_timestamp");
                               max=(Date)qdata.get("lstupdt_timestamp");
                               if (cur.getTime() > max.getTime()){
                                   queueDimMap.put(queueId,data);
                               }                            
                           }                        
                       }
                   }
            } catch (Throwable t) {
                    // Any Throwable is only logged. Rows added before the failure remain in
                    // queueDimMap and are still published below.
                    log.warn("Error  getting queue dimension records",t);   
            }    
               
        } else{
            log.warn("RH connection not available, so queue dimension records cannot be retrieved.");
        }
        // Assigned whether or not the load succeeded, so after a failure lookups see partial data
        // or an empty map.
        this.queueDimMap=queueDimMap;
        if (log.isDebugEnabled()){
            log.debug("Queue Dim records: "+queueDimMap);
        }
        
        log.info("Alert Engine queue cache is upto date");
        
        
    }
    
    public Date getQueueUpdateTimestamp()
    {
        return queueUpdateTimestamp;
                
    }
    
    /**
     * Returns null for an unknown queue or when the "rh" load found nothing.
     */
    public Map<String,Object> getQueueDimension(Long queueId)
    {
            Map<String,Object> qdata=queueDimMap.get(queueId);            
            return qdata;
    }

    /**
     * Reads the cache without taking the lock and calls the synchronized loader on a miss. Two
     * threads that miss at the same time each load, and the later load replaces the entry.
     */
    public Map<String,Object> getRuleDimension(Integer buildId,Integer ruleId)throws ServiceException
    {            
        Map<String,Object> rval=null;
        Map<Integer,Map<String,Object>> rbdata=ruleDimMap.get(buildId);
        if (rbdata==null)
        {
            rbdata=_getRuleDimRecords(buildId);
            
        }    
        // Returns null when the load failed, when no "rh" connection was available, or when the
        // build has no row for ruleId. Failed loads are not cached, so the next call tries again.
        rval=(rbdata!=null)?rbdata.get(ruleId):null;
        return rval;
    }
    
    /**
     * Synchronized on this instance, so it also excludes getDeployedRules while it runs.
     */
    synchronized private Map<Integer,Map<String,Object>> _getRuleDimRecords(Integer buildId) throws ServiceException
    {
       Map<Integer,Map<String,Object>> rval=null;
       // Asks ResourceMonitor to check and restore the "rh" connection before the thread-local
       // connection is fetched.
       ResourceMonitor.getInstance().checkAndRestoreRhConnection();           
       Connection rhConn=ServiceFactory.getThreadLocalConnection("rh");
       List<Map<String,Object>> ruleDimResults;
       try 
       {
            if (rhConn!=null)
            {
                Map<Integer,Map<String,Object>> ruleDim= new HashMap<Integer,Map<String,Object>>();
                Map<String,Integer> param=new HashMap<String,Integer>();
                param.put("buildId", buildId);
                 ruleDimResults=_dao.retrieveList("getRuleDimension", param, rhConn);            
                 if (ruleDimResults !=null){
                     Integer ruleId;
                     Date cur,max; 
                     Map<String,Object> rdata;           
                     for (Map<String,Object> data: ruleDimResults){
                         ruleId=(Integer)data.get("rule_id");
                         rdata=ruleDim.get(ruleId);                            
                         if (rdata==null){
                             ruleDim.put(ruleId,data);
                         } else{
                             cur=(Date)data.get("package_timestamp");                               
                             max=(Date)rdata.get("package_timestamp");
                             if (cur.getTime() > max.getTime()){
                                 ruleDim.put(ruleId,data);
                             }                            
                         }                        
                     }
                 }
                 // A result that is empty or null still caches an empty map, so that build is not
                 // queried again.
                 ruleDimMap.put(buildId,ruleDim);
                 rval=ruleDim;                       
                 log.info("Rule dimension data for build "+buildId+" has been loaded from the RH.");
           } else if (rhConn==null){
               log.warn("RH connection not available, so rule dimension records cannot be retrieved.");
           }
          
       } catch (Throwable t)
       {
           // SQL failures, whether thrown directly or as the cause, reset the "rh" connection
           // through ResourceMonitor; other errors are only logged.
           if (t instanceof SQLException || t.getCause() instanceof SQLException){
               ResourceMonitor.getInstance().resetRhConnection();
            }
           log.warn("Error  getting rule dimension records",t);
       }
       // Null on any failure, which tells getRuleDimension not to trust the cache.
       return rval;
    }
    

    /**
     * On a cache miss, asks the Server to reload queues and rules, then reads the build's rules
     * from "sor". The build id itself is the query parameter.
     */
    synchronized public List<Map<String,Object>> getDeployedRules(Integer buildId) throws ServiceException 
    {
        List<Map<String,Object>> rules= deployedRules.get(buildId);
        if (rules==null) 
        {
            Server.getInstance().reloadQueueAndRules();
            Connection sorConn=ServiceFactory.getThreadLocalConnection("sor");
            rules=_dao.retrieveList("getDeployedRules", buildId, sorConn);
            Date buildTimestamp=null;
            if (rules!=null && rules.size()>0)
            {
                Map<String,Object> rule=rules.get(0);
                buildTimestamp=(Date)rule.get("build_timestamp");
            }
            // A null result is stored as null, so the next call treats it as a miss and queries
            // again; an empty list stays cached.
            deployedRules.put(buildId,rules);  
         }
        // Logged on every call, including cache hits.
        log.info("Rule data for build "+buildId+" has been loaded from the SOR.");
        return rules;
        
    }
    
     /**
      * The key must match refreshQueueData's format: queueId 7L and resultId 3 give "7-3". A null
      * id returns null instead of building "null-3".
      */
     public Map<String,Object> getMerchantBBWIn(Long queueId,Integer resultId)
    {
         if (queueId==null || resultId==null)
         {
             return null;
         }
         String key=queueId+"-"+resultId;
         return merchantBBWInMap.get(key);
    }
    
    /**
     * Same key rule as getMerchantBBWIn, reading the not-in map.
     */
    public Map<String,Object> getMerchantBBWNotIn(Long queueId,Integer resultId)
    {
         if (queueId==null || resultId==null)
         {
             return null;
         }
         String key=queueId+"-"+resultId;
         return merchantBBWNotInMap.get(key);
    }
    
     /**
      * Same key rule, reading the MCC in map.
      */
     public Map<String,Object> getSicBBWIn(Long queueId,Integer resultId)
    {
         if (queueId==null || resultId==null)
         {
             return null;
         }
         String key=queueId+"-"+resultId;
         return sicBBWInMap.get(key);
    }
    
      /**
       * Same key rule, reading the MCC not-in map.
       */
      public Map<String,Object> getSicBBWNotIn(Long queueId,Integer resultId)
    {
         if (queueId==null || resultId==null)
         {
             return null;
         }
         String key=queueId+"-"+resultId;
         return sicBBWNotInMap.get(key);
    }
    
       /**
        * Same key rule, reading the ARD map.
        */
       public Map<String,Object> getArdBBW(Long queueId,Integer resultId)
    {
         if (queueId==null || resultId==null)
         {
             return null;
         }
         String key=queueId+"-"+resultId;
         return ardBBWMap.get(key);
    }
    
    /**
     * Same key rule, reading the POS map.
     */
    public Map<String,Object> getPosBBW(Long queueId,Integer resultId)
    {
         if (queueId==null || resultId==null)
         {
             return null;
         }
         String key=queueId+"-"+resultId;
         return posBBWMap.get(key);
    }
    
     public Map<String,Object> getQueue(Long queueId)
     {
         // Queue ids must be Long; an Integer with the same value does not match a Long key.
         return queueMap.get(queueId);
     }
     
     public Map<Long,Map<String,Object>> getQueues()
     {
         // Returns the cached map itself, not a copy; a later refresh assigns a new map and leaves
         // this one unchanged.
         return queueMap;
     }
   
     public Map<String,Object> getQueueCallResult(Long queueId,Integer resultId)
     {
         // Returns null when the queue has no call results at all, or has none for resultId.
         Map<Integer,Map<String,Object>> callResults=queueCallResultMap.get(queueId);
         return(callResults!=null)?callResults.get(resultId):null;
     }
     
      public Map<String,Object> getCallResult(Integer resultId)
     {
         return callResultMap.get(resultId);
     }
     
     
    
    
    /**
     * Every failure, including the missing-connection IllegalStateException, reaches the caller
     * wrapped in DataAccessRuntimeException.
     */
    public List<Map<String,Object>> getAlertForCustomer(String custNum)
    {
        try
        {
            Connection con=ServiceFactory.getThreadLocalConnection("sor");
            if (con==null)
            {
                throw new IllegalStateException(" A valid connection object is required");
            }
            List<Map<String,Object>> alert=_alertDao.getAlert(custNum,con);             
            return alert;
        } catch (Throwable t)
        {
            throw new DataAccessRuntimeException(t);
        }
    }
    
   
    /**
     * Looks up alert data for the given alert type and alert value.
     * @param alertType the type of alert, like, 'CN#', 'CC#', etc.
     * @param alertValue the alert value to look up
     * @return the alert data, if any, for the given type and value
     */    
    public  List<Map<String,Object>> getAlertForType(String alertType, String alertValue)
    {
        try
        {
            // Needs the thread's "sor" connection; a null connection is reported through the same
            // wrapper as DAO errors.
            Connection con=ServiceFactory.getThreadLocalConnection("sor");
            if (con==null)
            {
                throw new IllegalStateException(" A valid connection object is required");
            }
            List<Map<String,Object>> alerts=_alertDao.getAlert(alertType, alertValue,con);               
            return alerts;
        } catch (Throwable t)
        {
            throw new DataAccessRuntimeException(t);
        }
        
    }
    
   
    
    /**
     * The DAO result is cast to a raw List; anything that is not a List fails here and is wrapped
     * like other errors.
     */
    public  List<Map<String,Object>> getAlertForType(Map<String,String>params)
    {
        try
        {
            Connection con=ServiceFactory.getThreadLocalConnection("sor");
            if (con==null)
            {
                throw new IllegalStateException(" A valid connection object is required");
            }
            Object results=_alertDao.getAlertByType(params,con);    
            List<Map<String,Object>> alerts=(List)results;
            return alerts;
        } catch (Throwable t)
        {
            throw new DataAccessRuntimeException(t);
        }
        
    }
    
  /**
     * Retrieves the Gmt offset for the given customer.
     * @param custNum the customer number
     * @return the Gmt offset for the customer
     */
    public Double getGmtOffset(String custNum)
    {
        // The customer number itself is the query parameter, and the result is cast to Double.
        Connection con=ServiceFactory.getThreadLocalConnection("sor");
        return (Double) _dao.retrieve("getGmtOffset", custNum, con);
    }
        
    /**
     * Stamps all six timestamps with one instant, inserts the alert, stores its key as alert_id,
     * and inserts the first action without committing. It then commits both rows in one
     * transaction. The caller's map is changed in place and returned.
     */
    public Map createAlert(Map data)
    {
         Date date=new Date();
         data.put("create_timestamp", date);
         data.put("lstupdt_timestamp", date);
         data.put("next_service_timestamp", date);
         data.put("queue_entry_timestamp", date);
         data.put("system_service_timestamp", date);
         data.put("user_service_timestamp", date);
         // On failure createNakedAlert rolls back and throws, so no action row is attempted.
         Long value=createNakedAlert(data);
         if (log.isDebugEnabled())
         {
            log.debug("Alert created with surrogate key: "+value);
         }
         data.put("alert_id", value);
         // The action is created with commit set to false so that the single commit below covers
         // the alert as well.
         _createAlertAction(data,false); 
         Connection con=ServiceFactory.getThreadLocalConnection("sor");
         if (con==null)
         {
            throw new IllegalStateException(" A valid connection object is required");
         }
         try
         {
            // If the commit fails, the rollback is attempted, any rollback error is ignored, and
            // the commit's SQLException is wrapped.
            con.commit();
            return data;
         } catch (SQLException e)
         {
            try
            {
            con.rollback();
            } catch (Throwable t)
            {
            //  do nothing
            }
            throw new DataAccessRuntimeException("Error creating alert",e);
         }
         
    }
    
    /**
     * Inserts only the alert row and returns its generated key. It leaves the transaction open so
     * that the caller decides when to commit.
     */
    protected Long createNakedAlert(Map data) 
    {
        Connection con=null;
        try
        {
            con=ServiceFactory.getThreadLocalConnection("sor");
            if (con==null)
            {
                throw new IllegalStateException(" A valid connection object is required");
            }            
            Long key = _alertDao.createAlert(data,con);
            if (log.isDebugEnabled())
            {
                log.debug("New Alert created with key "+key+" ,alert type:  "+data.get("alert_type")+" ,value "+data.get("alert_value"));
            }
            return key;
         } catch (Throwable t)
         {
                // Rolls back before rethrowing, and only logs a rollback failure, so the original
                // error is the one the caller sees.
                if (con!=null)
                {
                    try
                    {
                         con.rollback();
                         log.info("Transaction rollback performed due to error "+t.getMessage());
                    } catch (Exception e1)
                    {
                         log.error("Error rolling back  alert creation. ",e1); 
                    }  
                }            
                // the first Exception encountered here will be rethrown
                throw new DataAccessRuntimeException(t);               
         }
     }
     
     /**
      * Public entry point that commits the action right away.
      */
     public Map createAlertAction(Map data)
    {
        return _createAlertAction(data, true);
         
    }           

    /**
     * Changes the caller's map: action_timestamp is set, and every contact indicator is forced to
     * "0", replacing any value the caller supplied.
     */
    public Map _createAlertAction(Map data,boolean commit) 
    {
        
        Date actionTimestamp=new Date();        
        data.put("action_timestamp", actionTimestamp);
        // Default the contact indicators to "0"
        data.put("sent_sms_ind","0");
        data.put("sent_email_ind","0");
        data.put("sent_letter_ind","0");
        data.put("contact_work_phone_ind","0");
        data.put("contact_home_phone_ind","0");
        data.put("contact_mobile_phone_ind","0");
        data.put("failed_contact_ind","0");                      
        // When the cached queue is found, strategy_id is copied from it; otherwise any strategy_id
        // already in data is kept. queue_id must be a Long or the cast fails.
        Object queueId=data.get("queue_id");
        if (queueId!=null)                
        {
            Map queue =getQueue((Long)queueId);
            if (queue!=null)
            {
                data.put("strategy_id", queue.get("strategy_id"));
            }
        }
        Long value=createNakedAlertAction(data);
        if (log.isDebugEnabled())
        {
            log.debug("Alert action created with surrogate key: "+value);
        }
        data.put("alert_action_id", value);
        // With commit false, the transaction stays open for the enclosing operation to commit.
        if (commit)
        {
            Connection con=ServiceFactory.getThreadLocalConnection("sor");
            if (con==null)
            {
                throw new IllegalStateException(" A valid connection object is required");
            }
            try
            {
                con.commit();
            } catch (SQLException e)
            {
                try
                {
                    con.rollback();
                } catch (Throwable t)
                {
                    // do nothing
                }
                throw new DataAccessRuntimeException("Error creating alert",e);
            }    
        }
        return data;
     }
      /**
       * Inserts the action row and returns its key, without committing; on failure it rolls back
       * and wraps the error in the same way as createNakedAlert.
       */
      protected Long createNakedAlertAction(Map data) 
    {
        Connection con=null;
        try
        {
            con=ServiceFactory.getThreadLocalConnection("sor");
            if (con==null)
            {
                throw new IllegalStateException(" A valid connection object is required");
            }            
            Long key =_alertDao.createAlertAction(data,con);
            if (log.isDebugEnabled())
            {
                log.debug("New alert action created with key "+key+" ,alert type:  "+data.get("alert_type")+" ,value "+data.get("alert_value"));    
            }
            
            return key;
         } catch (Throwable t)
         {
                if (con!=null)
                {
                    try
                    {
                         con.rollback();
                         log.info("Transaction rollback performed due to error "+t.getMessage());
                    } catch (Exception e1)
                    {
                         log.error("Error rolling back  alert action creation. ",e1); 
                    }  
                }            
                // the first Exception encountered here will be rethrown
                throw new DataAccessRuntimeException(t);               
         }
     }
     
    /**
     * Computes the next version into new_lstupdt_nbr: INITCLOSED resets it to 0, 32767 wraps to 0,
     * null becomes 1, and 5 becomes 6. lstupdt_nbr keeps the old value during the update and takes
     * the new one only after it succeeds.
     */
    public Map updateAlert(Map data)throws ServiceException
    {
        
        Date date=new Date();
    
        String actionType = (String)data.get("action_type");
        Integer newLstupdtNbr=(Integer)data.get("lstupdt_nbr");
        if ("INITCLOSED".equals(actionType))
        {
            // if it is closing the alert, reset the version number to 0
            newLstupdtNbr=new Integer(0);
            data.put("new_lstupdt_nbr", newLstupdtNbr);   
        } else
        {   
            // otherwise increment the version number, wrapping to 0 after 32767
            if (newLstupdtNbr!=null && newLstupdtNbr.intValue()==32767)
            {
                newLstupdtNbr=new Integer(0);
            } else
            {
                newLstupdtNbr=(newLstupdtNbr!=null)?(new Integer(newLstupdtNbr.intValue()+1)):new Integer(1);
            }
            data.put("new_lstupdt_nbr", newLstupdtNbr);   
            
        }
          // Each action type refreshes a different set of timestamps: closing resets all six,
          // queue-up sets three, resurfacing sets two, and the other types set only
          // lstupdt_timestamp.
          if ("INITCLOSED".equals(actionType))
          {
            data.put("create_timestamp", date);
            data.put("lstupdt_timestamp", date);
            data.put("next_service_timestamp", date);
            data.put("queue_entry_timestamp", date);
            data.put("system_service_timestamp", date);
            data.put("user_service_timestamp", date);
            // updateNakedAlert selects the DAO update from action_type.
            updateNakedAlert("updateAlertClosed",data);
          } else if ("UPDTALERT Q-UP".equals(actionType))
          {
            data.put("lstupdt_timestamp", date);
            data.put("next_service_timestamp", date);
            data.put("queue_entry_timestamp", date);
            updateNakedAlert("updateAlertQueue",data);
          } else if ("UPDTALERT RESURFACE".equals(actionType))     
          {
            data.put("lstupdt_timestamp", date);
            data.put("next_service_timestamp", date);
            updateNakedAlert("updateAlertResurface",data);
          } else if ("UPDTALERT HWM".equals(actionType) || "UPDTALERT SCORE".equals(actionType) || "UPDTALERT TRAN AMT".equals(actionType))     
          {
            data.put("lstupdt_timestamp", date);
            updateNakedAlert("updateAlertOther",data);
             if (log.isDebugEnabled())
             {
                log.debug("Alert  "+data.get("alert_id")+" updated successfully");
             }
          } else
          {
                 // Unsupported action types throw before any row is written.
                 throw new ServiceException("Unsupported alert action type: "+actionType);
          }
        // update the caller's object's version.  
        data.put("lstupdt_nbr", newLstupdtNbr); 
        // Every type except "UPDTALERT TRAN AMT" also records an action row, which commits the
        // update with it. TRAN AMT commits the update alone.
        if (!"UPDTALERT TRAN AMT".equals(actionType))
        {
            createAlertAction(data);
        } else
        {
            Connection con=ServiceFactory.getThreadLocalConnection("sor");
            if (con==null)
            {
                throw new IllegalStateException(" A valid connection object is required");
            }
            try
            {
                con.commit();
            } catch (SQLException e)
            {
                try
                {
                    con.rollback();
                } catch (Throwable t)
                {
                    // do nothing
                }
                throw new DataAccessRuntimeException("Error creating alert",e);
            }    
        }
        
        return data;
    }

    /**
     * Runs one alert update without committing. NoRecordsUpdatedException is rethrown unchanged
     * after rollback, while every other error is wrapped in DataAccessRuntimeException.
     */
    protected void updateNakedAlert(String command,Map data) 
    {
        Connection con=null;
        try
        {
            con=ServiceFactory.getThreadLocalConnection("sor");
            if (con==null)
            {
                throw new IllegalStateException(" A valid connection object is required");
            }           
            String actionType = (String)data.get("action_type");
          // Same routing as updateAlert; any type not matched here goes to updateAlertOther.
          if ("INITCLOSED".equals(actionType))
          {
            _alertDao.updateAlertClosed(data,con);
          } else if ("UPDTALERT Q-UP".equals(actionType))
          {
            _alertDao.updateAlertQueue(data,con);
          } else if ("UPDTALERT RESURFACE".equals(actionType))     
          {
            _alertDao.updateAlertResurface(data,con);
          } else
          {
            _alertDao.updateAlertOther(data,con);
          }   
                 
        } catch (NoRecordsUpdatedException e)
        {
            // Rolls back so that earlier uncommitted work on this connection is discarded too.
            if (con!=null)
            {
                try
                {
                     con.rollback();
                } catch (Exception e1)
                {
                     log.error("Error rolling back  alert update ",e1); 
                }  
            }
            throw e;
        } catch (Throwable t)
         {
                if (con!=null)
                {
                    try
                    {
                         con.rollback();
                         log.info("Alert rollback performed due to error "+t.getMessage());
                    } catch (Exception e1)
                    {
                         log.error("Error rolling back  alert update ",e1); 
                    }  
                }
                
                // the first Exception encountered here will be rethrown
                throw new DataAccessRuntimeException(t);
                
                
         }
        
    }
    
    public MultiOrg getMultiOrg(Integer multiOrgId) throws  ServiceException
    {           
        // Returns null for an unknown id or before init has run.
        return multiOrgMap.get(multiOrgId);
    }
 
    /**
     * Manual check: loads the "UnitTest" configuration, fetches one build's deployed rules and
     * prints the first. An empty or null result throws at get(0).
     */
    public static void main(String[] args) throws Exception {
        Controller.loadConfigProperties("UnitTest");
        AlertService alertService = ServiceFactory.getInstance().getAlertService(); 
        List<Map<String,Object>> rules = alertService.getDeployedRules(51983); 
        Map<String,Object> rule = rules.get(0);
        System.out.println(rule);    
    }
    
    
}
