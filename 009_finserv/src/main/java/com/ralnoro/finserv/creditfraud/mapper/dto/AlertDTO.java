/*
 * Wraps a fraud Alert and exposes its fields through getters that Jackson serializes in the fixed
 * order given below. Alongside the alert fields it adds entity blocks, contact, demographic and
 * verification details, and a transaction list fetched on demand. The five-argument constructor
 * turns request options into state, handling exclusions first because the template, sorting and
 * row-count steps do nothing once transactions are excluded. Those steps fill the shared
 * TransactionParams and the customSortings count. getTransactions later completes the params with
 * alert data, a default grid template and default sort columns, then queries TransactionService
 * through beans looked up in the application registry.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Block;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams.SortColumn;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRService;
import com.ralnoro.finserv.creditfraud.ivr.util.TransactionDataUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * The AlertDTO maps the current CreditFraud Alert object to a JSON Object String.
 */

@JsonAutoDetect
@JsonPropertyOrder(value={"id","version","createTimestamp","type","entityID","parentEntityID","parentEntityType","contactID","contactType","multiOrgName","queueId","queueName","strategyId","strategyName","ruleId","ruleVersion","ruleName","alertReason","alertStatus","lastCallResult","lastServiceTimestamp","blocks","contact","demographics","verifications","transactions"})
public class AlertDTO  extends AnyDTO<Long> implements Serializable 
{

	private static final long serialVersionUID = -2729005773108936240L;
	private static final Log log = LogFactory.getLog(AlertDTO.class);

	// Name of a boolean system property, read with a default of false, that lets a numeric grid
	// template ID from the request be used directly.
	private static final String PROPRTY_UNRESTRICTED_GRID_TEMPLATE  = "rest.alerts.transactions.unrestrictedGridTempalte";
	// Tokens searched for, as substrings, in the upper-cased exclusions string.
	private static final String EXCLUDE_ENTITY_DETAILS = "ENTITYDETAILS";
	private static final String EXCLUDE_TRANSACTIONS = "TRANSACTIONS";
	// Template options matched case-insensitively; SYSTEM sets no template, so the IVR service's
	// default is applied later in getTransactions.
	private static final String SYSTEM_TEMPLATE = "SYSTEM";
	private static final String STRATEGY_TEMPLATE = "STRATEGY";		
	// Either this word or ASC after the column name selects ascending order; anything else leaves
	// descending.
	private static final String SORT_ASCEND = "ASCEND";
   
	private Alert  alert;
    // Set only by setExclusions; when true, the transaction options are ignored and
    // getTransactions returns null.
    private boolean excludeTransactions;
    // Number of sort columns accepted from the request, capped at five; zero makes getTransactions
    // add the default sort columns.
    private short customSortings;

    // Query built up by the constructor's setters and completed in getTransactions.
    private TransactionParams params = new TransactionParams();

    private AlertDTO()
    {
        alert = new Alert();
    }

    // Leaves all transaction options unset, so getTransactions uses the default grid template and
    // default sort columns.
    public AlertDTO(Alert alert)
    {
        this.alert = alert;
    }

    // Any option argument may be null, which leaves that option at its default; setExclusions must
    // run first because the three later setters check excludeTransactions.
    public AlertDTO(Alert alert, String exclusions, String txnTemplate, String txnSortings, Integer txnMaxRows) 
    {
        this.alert = alert;
        setExclusions(exclusions);
        setTransactionTemplate(txnTemplate);
        setTransactionSortings(txnSortings);
        setTransactionRows(txnMaxRows);
    }

    private void setExclusions(String exclusions) 
    {
        if(exclusions != null)
        {
            // Matching is a case-insensitive substring test, so "entityDetails,transactions"
            // excludes both; with null exclusions the alert's demographic loading is left
            // untouched.
            String ucExclusions = exclusions.toUpperCase();
            log.debug("AlertDTO content exclusions: "+ucExclusions);
            this.alert.setAutoLoadDemographics(ucExclusions.contains(EXCLUDE_ENTITY_DETAILS) == false);
            this.excludeTransactions = ucExclusions.contains(EXCLUDE_TRANSACTIONS);
        }
    }

    private void setTransactionTemplate(String txnTemplate)
    {
        if(txnTemplate != null && excludeTransactions == false)
        {
            log.debug("Custom Template Option: " + txnTemplate);

            // STRATEGY copies the alert's strategy grid template ID, which may itself be null and
            // then leaves the choice to the default in getTransactions.
            if(txnTemplate.equalsIgnoreCase(STRATEGY_TEMPLATE))
            {
                log.debug("Use strategy's grid template: "+alert.getStrategyGridTemplateId());
                params.setGridTemplateID(alert.getStrategyGridTemplateId());
            }
            else if(txnTemplate.equalsIgnoreCase(SYSTEM_TEMPLATE) == false)
            {
                // Any other value is taken as a numeric template ID, but only when the
                // unrestricted-template property is true.
                ConfigurationService config = (ConfigurationService)getServiceBean("configurationService");

                if(config.getSystemPropertyValueAsBoolean(PROPRTY_UNRESTRICTED_GRID_TEMPLATE,false))
                {
                    Long templateID = null;
                    // A non-numeric value such as "abc" fails to parse and is dropped silently,
                    // leaving the default template.
                    try
                    {
                        templateID = Long.valueOf(txnTemplate);
                    }
                    catch(Exception e)
                    {
                        //we don't care
                    }
                    if(templateID != null)
                    {
                        log.debug("Use specified grid template: " + templateID);
                        params.setGridTemplateID(templateID);
                    }
                }
            }
        }
    }

    private void setTransactionSortings(String txnSort) 
    {
        if(txnSort != null && excludeTransactions == false)
        {
            log.debug("Custom Sort Columns: " + txnSort);

            // Each comma-separated entry has the form COLUMN[/BUCKET][ ORDER] after upper-casing;
            // "a/10 asc,b" yields a bucketed ascending column and then a descending one, provided
            // both names map to sortable columns.
            String[] columns = txnSort.toUpperCase().split(",");
            for(String col : columns)
            {
                String[] parts = col.split(" ");

                String column = null;
                SortColumn.Order order = SortColumn.Order.DESC;

                String activity = null;
                Integer bucketSize = null;

                try
                {
                    if(parts.length > 0)
                    {
                        String[] subparts = parts[0].split("/");
                        // The request name is mapped to a sortable column name; a null result
                        // skips the entry without counting it.
                        column = TransactionDataUtil.getSortableColumnName(subparts[0]);
                        if(subparts.length > 1)
                        {
                            try
                            {
                                // A bucket that is not an integer is ignored, and the column is
                                // then sorted unbucketed.
                                bucketSize = Integer.valueOf(subparts[1]);
                            }
                            catch(Exception e)
                            {
                                //Let's just ignore
                            }
                        }
                    }

                    if(column != null)
                    {
                        if((parts.length > 1) && (SORT_ASCEND.equals(parts[1]) || 
                            SortColumn.Order.ASC.name().equals(parts[1])))
                        {
                            order = SortColumn.Order.ASC;
                        }

                        // The activity is looked up on the mapped name before any bucket suffix is
                        // appended.
                        activity = TransactionDataUtil.getSortableColumnActivities(column);
                        // A positive bucket appends " / N", so bucket 10 turns column X into "X /
                        // 10"; zero or negative buckets are dropped.
                        if(bucketSize != null && bucketSize > 0)
                        {
                            column += " / " + bucketSize;
                        }

                        log.debug("Add sort column: "+col);
                        if(activity == null)
                        {
                            params.addSortColumn(column,order);
                        }
                        else
                        {
                            params.addSortColumn(column,order,activity);
                        }
                                
                        // The loop stops after the fifth accepted column, so later entries are
                        // neither parsed nor logged.
                        customSortings++;
                        if(customSortings >= 5)
                        {
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    // A failure in one entry is logged, and the loop moves on to the next entry.
                    log.warn("Invalid sort column format: "+col);
                }
            }
        }
    }

    private void setTransactionRows(Integer txnMaxRows)
    {
        // shortValue keeps only the low 16 bits: 65536 gives 0 and 32768 gives a negative value,
        // so both are ignored, while values that pass are set in full.
        if(txnMaxRows != null && txnMaxRows.shortValue() > 0 && excludeTransactions == false)
        {
            log.debug("Set transaction max rows: "+txnMaxRows);
            params.setMaxRows(txnMaxRows);
        }
    }

    // Used when no request column was accepted: create_alert_ind first, then rrr_score_1 in
    // buckets when the IVR bucket size is positive, then the date, amount and time columns, all
    // descending.
    private void setTransactionDefaultSortings(int bucketSize)
    {
        params.addSortColumn("create_alert_ind",SortColumn.Order.DESC);

        if(bucketSize > 0)
        {
            params.addSortColumn("rrr_score_1 / " + bucketSize,SortColumn.Order.DESC);
        }
        
        params.addSortColumn("rqo_tran_date_alt",SortColumn.Order.DESC);
        params.addSortColumn("cmx_client_amt",SortColumn.Order.DESC);
        params.addSortColumn("rqo_tran_time_alt",SortColumn.Order.DESC);
    }

    @Override
	public Long getId() {
		return alert.getId();
	}

	public int getVersion() {
		return alert.getVersion();
	}

	public Date getCreateTimestamp() {
		return alert.getCreationTime();
	}

	// Alert type, parent type and contact type are objects; their type string is exposed, or null
	// when the object is absent.
	public String getType() {
		if(alert.getAlertType()!=null)
			return alert.getAlertType().getType();
		else
			return null;
	}

	public String getEntityID() {
		return alert.getEntityID();
	}

	public String getParentEntityID() {
		return alert.getParentEntityID();
	}

	public String getParentEntityType() {
		if(alert.getParentEntityType() != null)
			return alert.getParentEntityType().getType();
		else
			return null;
	}

	public String getContactID() {
		return alert.getContactID();
	}

	public String getContactType() {
		if(alert.getContactType() != null)
			return alert.getContactType().getType();
		else
			return null;
	}

	public String getMultiOrgName() {
		return alert.getOrgNodeName();
	}

	// Both queue getters return null for an alert with no queue.
	public Long getQueueId() {
		if (alert.getQueue() != null) {
			return alert.getQueue().getId();
		} else {
			return null;
		}
	}

	public String getQueueName() {
		if (alert.getQueue() != null) {
			return alert.getQueue().getName();
		} else {
			return null;
		}
	}

	public Long getStrategyId() {
		return alert.getStrategyId();
	}

	public String getStrategyName() {
		return alert.getStrategyDescription();
	}

	public Integer getRuleId() {
		return alert.getRuleID();
	}

	public Integer getRuleVersion() {
		return alert.getRuleVersion();
	}

	public String getRuleName() {
		return alert.getRuleName();
	}

	public String getAlertReason() {
		return alert.getAlertReason();
	}

	public String getAlertStatus() {
		return alert.getAlertStatus();
	}

	public String getLastCallResult() {
		return alert.getLastCallResult();
	}

    // The last service time is only exposed when a last call result exists; otherwise null is
    // returned even if a time is stored.
    public Date getLastServiceTimestamp(){
        if(alert.getLastCallResult() != null){
            return alert.getLastService();
        }
        return null;
    }

    // Keeps the entity's two system blocks and its transaction block, in that order, when each has
    // a code.
    public List getBlocks()
    {
        List<Block> blocks = new ArrayList<Block>();
        try
        {
            Entity entity = alert.getEntity();
            if(entity != null)
            {
                if(entity.getSystemBlock1().hasCode())
                {
                    blocks.add(entity.getSystemBlock1());
                }
                if(entity.getSystemBlock2().hasCode())
                {
                    blocks.add(entity.getSystemBlock2());
                }
                if(entity.getTransactionBlock().hasCode())
                {
                    blocks.add(entity.getTransactionBlock());
                }
            }
        }
        catch(Exception e)
        {
        }
        // An exception while reading the entity is swallowed and keeps the blocks found so far; an
        // empty result becomes null rather than an empty list.
        return(blocks.isEmpty() ? null : blocks); 
    }
    
    // These three detail getters return null when the entity is missing, because the resulting
    // exception is caught, or when the detail group is null.
    public List getContact() 
    {
        try
        {
            return convertToList(alert.getEntity().getContactDetails());
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public List getDemographics() 
    {
        try
        {
            return convertToList(alert.getEntity().getDemographics());
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public List getVerifications() 
    {
        try
        {
            return convertToList(alert.getEntity().getVerifications());
        }
        catch(Exception e)
        {
            return null;
        }
    }

    // Copies each detail's name and value into a name/value pair, keeping the group's order.
    private List<NVPairDTO> convertToList(DetailGroup dg)
    {
        if(dg == null)
        {
            return null;
        }
        List<NVPairDTO> list = new ArrayList<NVPairDTO>();
        for(DetailProperty dp : dg.getDetails())
        {
            list.add(new NVPairDTO(dp.getName(), dp.getValue()));
        }
        return list;
    }

    // Runs a query on every call, including each time Jackson serializes this DTO; it returns null
    // when transactions are excluded or when any step fails, and a failure is logged.
    public List getTransactions()
    {
        if(excludeTransactions)
        {
            return null;
        }
        try
        {
            // Copies the alert's entity, type, organisation node and alert transaction into the
            // query; the activity acronym may be empty.
            params.setActivityAcronym(getActivityAcronym());
            params.setEntityID(alert.getEntityID());
            params.setEntityType(alert.getAlertType());
            params.setOrgNodeName(alert.getOrgNodeName());
            params.setAlertTransID(alert.getAlertTransID());
                        
            IVRService ivr = (IVRService)getServiceBean("ivrService");
            
            // When the request gave no template, or the strategy template was null, the IVR
            // service's default template is used.
            if(params.getGridTemplateID() == null) 
            {
                params.setGridTemplateID(ivr.getDefaultGridTemplate());
            }

            if(customSortings == 0)
            {
                setTransactionDefaultSortings(ivr.getFraudScoreBucketSize());
            }

            TransactionService txnService = (TransactionService)getServiceBean("transactionService");
            // Rows returned by the transaction service are converted into IVR transaction objects
            // for output.
            return TransactionDataUtil.createIVRTransactions(txnService.getTransactionData(params));
        }
        catch(Exception e)
        {
            log.error("Failed to retrieve transactions for alert: "+alert.getId(),e);
            return null;
        }
    }

    // Looks up a named bean in the application registry; callers cast the result to the service
    // type they need.
    private Object getServiceBean(String beanName)
    {
        return AppRegistryFactory.getAppRegistry().getBean(beanName);
    }

    // Joins account type and activity type, so "X" and "Y" give "XY"; if either is null, the
    // result is the empty string.
    private String getActivityAcronym()
    {
        if(alert.getAlertTransAccountType() != null && alert.getAlertTransActivityType() != null)
        {
            return (alert.getAlertTransAccountType()+alert.getAlertTransActivityType()); 
        }
        else
        {
            return "";
        } 
    }
}
