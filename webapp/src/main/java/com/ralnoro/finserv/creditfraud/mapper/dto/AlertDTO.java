/*
 * Presents an Alert as a JSON object whose getters read straight from the wrapped alert,
 * unwrapping typed sub-objects only when present. The five-argument constructor turns request
 * options into state: exclusions, grid template, sort columns and row limit go into
 * TransactionParams and two counters. setExclusions runs first because the later setters check
 * excludeTransactions. getTransactions completes the params with alert identifiers plus a default
 * template and default sortings, then queries TransactionService found through the app registry.
 * Entity-based lists turn any exception into null.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Block;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams.SortColumn.Order;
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
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder({"id", "version", "createTimestamp", "type", "entityID", "parentEntityID", "parentEntityType",
	"contactID", "contactType", "multiOrgName", "queueId", "queueName", "strategyId", "strategyName", "ruleId",
	"ruleVersion", "ruleName", "alertReason", "alertStatus", "lastCallResult", "lastServiceTimestamp",
	"blocks", "contact", "demographics", "verifications", "transactions"})
public class AlertDTO extends AnyDTO<Long> implements Serializable {

	private static final long serialVersionUID = -2729005773108936240L;

	private static final Log log = LogFactory.getLog(AlertDTO.class);
	
	// System property key that, when true, allows a numeric grid template id to be passed as the
	// template option.
	private static final String PROPRTY_UNRESTRICTED_GRID_TEMPLATE = "rest.alerts.transactions.unrestrictedGridTempalte";
	private static final String EXCLUDE_ENTITY_DETAILS = "ENTITYDETAILS";
	private static final String EXCLUDE_TRANSACTIONS = "TRANSACTIONS";
	private static final String SYSTEM_TEMPLATE = "SYSTEM";
	private static final String STRATEGY_TEMPLATE = "STRATEGY";
	private static final String SORT_ASCEND = "ASCEND";

	private Alert alert;
	// Set by setExclusions; when true the template, sort and row options are not applied and
	// getTransactions returns null.
	private boolean excludeTransactions;
	// Counts accepted custom sort columns; zero makes getTransactions apply the default sortings,
	// and parsing stops once it reaches 5.
	private short customSortings;
	private TransactionParams params = new TransactionParams();

	// Gives a blank Alert so the getters never dereference a null alert.
	private AlertDTO() {
		this.alert = new Alert();
	}

	public AlertDTO(Alert alert) {
		this.alert = alert;
	}
	
	public AlertDTO(Alert alert, String exclusions, String transactionTemplate, String transactionSortings,
			Integer transactionRows) {
		this.alert = alert;
		// Must come first, since the three following setters skip their work when transactions are
		// excluded.
		setExclusions(exclusions);
		setTransactionTemplate(transactionTemplate);
		setTransactionSortings(transactionSortings);
		setTransactionRows(transactionRows);
	}
	
	private void setExclusions(String exclusions) {
		if (exclusions != null) {
			// Matching is case-insensitive and by substring, e.g. "entityDetails,transactions"
			// upper-cases to a string containing both tokens and sets both flags.
			String ucExclusions = exclusions.toUpperCase();
			log.debug("AlertDTO content exclusions: " + ucExclusions);
			
			alert.setAutoLoadDemographics(!ucExclusions.contains(EXCLUDE_ENTITY_DETAILS));
			excludeTransactions = ucExclusions.contains(EXCLUDE_TRANSACTIONS);
		}
	}
	
	private void setTransactionTemplate(String transactionTemplate) {
		if (transactionTemplate != null && excludeTransactions == false) {
			log.debug("Custom Template Option: " + transactionTemplate);
			// STRATEGY uses the alert's strategy template; SYSTEM sets nothing, so getTransactions
			// later falls back to the IVR default; any other value counts only if the property is
			// true (default false).
			if (transactionTemplate.equalsIgnoreCase(STRATEGY_TEMPLATE)) {
				log.debug("Use strategy's grid template: " + alert.getStrategyGridTemplateId());
				params.setGridTemplateID(alert.getStrategyGridTemplateId());
			} else if (!transactionTemplate.equalsIgnoreCase(SYSTEM_TEMPLATE)) {
				ConfigurationService config =
						(ConfigurationService)getServiceBean("configurationService");
				if (config.getSystemPropertyValueAsBoolean(PROPRTY_UNRESTRICTED_GRID_TEMPLATE,
						Boolean.valueOf(false))) {
					Long templateID = null;
					try {
						// A non-numeric value such as "abc" leaves templateID null and no template
						// is set.
						templateID = Long.valueOf(transactionTemplate);
					} catch (Exception e) {/* Ignore */}
					if (templateID != null) {
						log.debug("Use specified grid template: " + templateID);
						params.setGridTemplateID(templateID);
					}
				}
			}
		}
	}
	
	private void setTransactionSortings(String transactionSortings) {
		if (transactionSortings != null && excludeTransactions == false) {
			log.debug("Custom Sort Columns: " + transactionSortings);
			
			// Entries are comma separated, each "COLUMN[/bucket] [ASC|ASCEND]", e.g. "AMOUNT/10
			// ASC,DATE" gives two entries after upper-casing.
			String[] columns = transactionSortings.toUpperCase().split(",");
			for (String col : columns) {
				String[] parts = col.split(" ");
				String column = null;
				Order order = Order.DESC;
				String activity = null;
				Integer bucketSize = null;
				
				try {
					if (parts.length > 0) {
						String[] subparts = parts[0].split("/");
						
						// The first token's part before any slash is passed through
						// TransactionDataUtil; a null result skips the entry without counting it.
						column = TransactionDataUtil.getSortableColumnName(subparts[0]);
						
						if (subparts.length > 1) {
							try {
								// A non-numeric bucket is ignored and the column is used without
								// one.
								bucketSize = Integer.valueOf(subparts[1]);
							} catch (Exception e) {/* Ignore */}
						}
					}
					
					if (column != null) {
						// Only ASCEND or ASC as the second token switch to ascending; anything
						// else keeps the DESC default.
						if (parts.length > 1 && (SORT_ASCEND.equals(parts[1]) ||
								Order.ASC.name().equals(parts[1]))) {
							order = Order.ASC;
						}
						activity = TransactionDataUtil.getSortableColumnActivities(column);
						if (bucketSize != null && bucketSize.intValue() > 0) {
							// A positive bucket yields e.g. "name / 10", the same "column / size"
							// form the default score sort uses.
							column += " / " + bucketSize.intValue();
						}
						
						log.debug("Add sort column: " + col);
						if (activity == null) {
							params.addSortColumn(column, order);
						} else {
							params.addSortColumn(column, order, activity);
						}
						customSortings++;
						// At most five custom columns are taken; later entries are not read.
						if (customSortings >= 5) {
							break;
						}
					}
				} catch (Exception e) {
					log.warn("Invalid sort column format: " + col);
				}
			}
		}
	}
	
	private void setTransactionRows(Integer transactionRows) {
		// Null, zero or negative limits are ignored, leaving the params' own max rows.
		if (transactionRows != null && transactionRows.shortValue() > 0 && excludeTransactions == false) {
			log.debug("Set transaction max rows: " + transactionRows);
			params.setMaxRows(transactionRows);
		}
	}
	
	// Default order: alert indicator, score bucket when one is defined, then date, amount and
	// time, all descending.
	private void setTransactionDefaultSortings(int bucketSize) {
        params.addSortColumn("create_alert_ind", Order.DESC);
        // Only add the RRR score if a bucket size is defined.
        if (bucketSize > 0) {
        	params.addSortColumn("rrr_score_1 / " + bucketSize, Order.DESC);
        }
        params.addSortColumn("rqo_tran_date_alt", Order.DESC);
        params.addSortColumn("cmx_client_amt", Order.DESC);                   
        params.addSortColumn("rqo_tran_time_alt", Order.DESC);
	}

	@Override
	public Long getId() {
		return alert.getId();
	}

	public int getVersion() {
		return alert.getVersion();
	}

	@Override
	public Date getCreateTimestamp() {
		return alert.getCreationTime();
	}

	public String getType() {
		if (alert.getAlertType() != null) {
			return alert.getAlertType().getType();
		}
		return null;
	}

	public String getEntityID() {
		return alert.getEntityID();
	}

	public String getParentEntityID() {
		return alert.getParentEntityID();
	}

	public String getParentEntityType() {
		if (alert.getParentEntityType() != null) {
			return alert.getParentEntityType().getType();
		}
		return null;
	}

	public String getContactID() {
	    return alert.getContactID();
	}

	public String getContactType() {
		if (alert.getContactType() != null) {
		    return alert.getContactType().getType();
		}
		return null;
	}
	
	public String getMultiOrgName() {
		return alert.getOrgNodeName();
	}

	public Long getQueueId() {
		if (alert.getQueue() != null) {
			return alert.getQueue().getId();
		}
		return null;
	}

	public String getQueueName() {
		if (alert.getQueue() != null) {
			return alert.getQueue().getName();
		}
		return null;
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

	public Date getLastServiceTimestamp() {
		// The last service time is reported only when a last call result exists.
		if (alert.getLastCallResult() != null) {
			return alert.getLastService();
		}
		return null;
	}

	// Collects up to three blocks that carry a code; an empty result becomes null, and an
	// exception midway returns whatever was gathered before it.
	public List getBlocks() {
	    List<Block> blocks = new ArrayList<Block>();
        try {
        	Entity entity = alert.getEntity();
        	if (entity != null) {
        		if (entity.getSystemBlock1().hasCode()) {
        			blocks.add(entity.getSystemBlock1());
        		}
	    		if (entity.getSystemBlock2().hasCode()) {
	    			blocks.add(entity.getSystemBlock2());
	    		}
	    		if (entity.getTransactionBlock().hasCode()) {
	    			blocks.add(entity.getTransactionBlock());
	    		}
	    	}
        } catch (Exception e) {
        	// Ignore
        }
        return !blocks.isEmpty() ? blocks : null;
	}

    public List getContact() {
        try {
        	// A null entity raises an exception here, which is caught and reported as null.
        	return convertToList(alert.getEntity().getContactDetails());
        } catch (Exception e) {
            return null;
        }
    }

    public List getDemographics() {
    	try {
    		return convertToList(alert.getEntity().getDemographics());
        } catch (Exception e) {
            return null;
        }
    }

    public List getVerifications() {
    	try {
    		return convertToList(alert.getEntity().getVerifications());
        } catch (Exception e) {
            return null;
        }
    }

    // A null group gives null rather than an empty list; each name is trimmed by the NVPairDTO
    // constructor.
    private List<NVPairDTO> convertToList(DetailGroup dg) {
    	if (dg == null) {
    		return null;
    	}
    	List<NVPairDTO> list = new ArrayList<NVPairDTO>();
    	for (DetailProperty dp : dg.getDetails())
    		list.add(new NVPairDTO(dp.getName(), dp.getValue()));
    	return list;
    }

    // Each call runs a fresh transaction query with the current params.
    public List getTransactions() {
	    if (excludeTransactions) {
	    	return null;
	    }
        try {
            params.setActivityAcronym(getActivityAcronym());
            params.setEntityID(alert.getEntityID());
            params.setEntityType(alert.getAlertType());
            params.setOrgNodeName(alert.getOrgNodeName()); 
            params.setAlertTransID(alert.getAlertTransID());
            IVRService ivr = (IVRService)getServiceBean("ivrService");
            // Applies the IVR default only when the constructor chose no template.
            if (params.getGridTemplateID() == null) {
            	params.setGridTemplateID(ivr.getDefaultGridTemplate());
            }
            // Defaults are used only when no custom sort column was accepted.
            if (customSortings == 0) {
            	setTransactionDefaultSortings(ivr.getFraudScoreBucketSize());
            }
            TransactionService txnService = (TransactionService)getServiceBean("transactionService");
            return TransactionDataUtil.createIVRTransactions(txnService.getTransactionData(params));
        } catch (Exception e) {
            // Any failure in building params or querying is logged with the alert id and returns
            // null.
            log.error("Failed to retrieve transactions for alert: " + alert.getId(), e);
            return null;
        }
    }
    
    private Object getServiceBean(String beanName) {
    	return AppRegistryFactory.getAppRegistry().getBean(beanName);
    }
	
    private String getActivityAcronym() {
        // When either part is missing, an empty acronym is used; otherwise the two values are
        // joined with no separator.
        if (alert.getAlertTransAccountType() == null || alert.getAlertTransActivityType() == null) {
            return "";
        }

        return alert.getAlertTransAccountType() + alert.getAlertTransActivityType();
    }
}
