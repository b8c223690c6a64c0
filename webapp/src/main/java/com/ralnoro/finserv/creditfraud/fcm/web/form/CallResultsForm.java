/*
 * Gathers call result rows posted as indexed request parameters into one DataTransferMap per
 * column, keyed by row index, and turns each row into a ResultSetting. The indexed setters only
 * store strings. getCallResultSettings walks the row keys of callResultId and builds a property
 * map for each row. It turns checkbox presence, the time choice, scores, amount and block inputs
 * into named properties, then populates a ResultSetting from that map. getDeletionList separately
 * parses the comma-separated ids queued for deletion. The getters read only what the setters have
 * stored, so the setters must run first.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.struts.action.ActionForm;

/**
 * Collects the per-row call result settings submitted by the form.
 */
public class CallResultsForm extends ActionForm {

	private static final long serialVersionUID = 1344813420759489345L;
	/**
	 * Raw comma-separated list of ids to delete, parsed by getDeletionList; it stays null when the
	 * request never set it.
	 */
	private String deletions;
	
	/**
	 * Each map holds one column of the grid, keyed by the row index string the setters receive, so
	 * the same key across maps forms one row. The keys of this map alone decide which rows
	 * getCallResultSettings emits.
	 */
	private DataTransferMap callResultId = new DefaultDataTransferMap();
	private DataTransferMap callResultName = new DefaultDataTransferMap();
	private DataTransferMap callResultType = new DefaultDataTransferMap();
	private DataTransferMap callResultStatus = new DefaultDataTransferMap();
	private DataTransferMap version = new DefaultDataTransferMap();
	private DataTransferMap sortOrder = new DefaultDataTransferMap();
	private DataTransferMap newQueueDefault = new DefaultDataTransferMap();
	private DataTransferMap autoClose = new DefaultDataTransferMap();
	
	/**
	 * Checkbox-style columns like this one are read only for presence: any stored value, even
	 * "false", turns the matching option on.
	 */
	private DataTransferMap applyAllowRerouteTo = new DefaultDataTransferMap();
	
	/**
	 * Per-row time choice, where 0, 1, 2 and 3 select the immediate, minutes, next-day and
	 * timestamp options. minutesValue and minutesUnit are read only for choice 1.
	 */
	private DataTransferMap time = new DefaultDataTransferMap();
	private DataTransferMap minutesValue = new DefaultDataTransferMap();
	private DataTransferMap minutesUnit = new DefaultDataTransferMap();
	
	/**
	 * scoreIncrease and score are presence flags that enable only the first score slot; the
	 * numbered value maps carry each slot's number.
	 */
	private DataTransferMap scoreIncrease = new DefaultDataTransferMap();
	private DataTransferMap score1IncreaseValue = new DefaultDataTransferMap();
	private DataTransferMap score2IncreaseValue = new DefaultDataTransferMap();
	private DataTransferMap score3IncreaseValue = new DefaultDataTransferMap();
	private DataTransferMap score4IncreaseValue = new DefaultDataTransferMap();
	
	private DataTransferMap score = new DefaultDataTransferMap();
	private DataTransferMap score1Value = new DefaultDataTransferMap();
	private DataTransferMap score2Value = new DefaultDataTransferMap();
	private DataTransferMap score3Value = new DefaultDataTransferMap();
	private DataTransferMap score4Value = new DefaultDataTransferMap();
	/**
	 * amount is a presence flag only; amountValue, when present, both enables the option and
	 * supplies its value.
	 */
	private DataTransferMap amount = new DefaultDataTransferMap();
	private DataTransferMap amountValue = new DefaultDataTransferMap();
	
	/**
	 * The apply and remove flags for each block kind are read independently, so a row may carry
	 * both.
	 */
	private DataTransferMap removeSystemBlock = new DefaultDataTransferMap();
	private DataTransferMap applySystemBlock = new DefaultDataTransferMap();
	private DataTransferMap systemBlocks = new DefaultDataTransferMap();
	
	private DataTransferMap removeTransactionBlock = new DefaultDataTransferMap();
	private DataTransferMap applyTransactionBlock = new DefaultDataTransferMap();
	private DataTransferMap transactionBlocks = new DefaultDataTransferMap();
	
	public void setDeletions(String deletions) {
		this.deletions = deletions;
	}
	
	/**
	 * Mapped-property setter storing the id under the row index; a row reaches
	 * getCallResultSettings only if this setter ran for its index.
	 */
	public void setCallResultId(String index, String id) {
		callResultId.put(index, id);
	}

	public void setCallResultName(String index, String name) {
		this.callResultName.put(index, name);
	}	

	public void setCallResultType(String index, String type) {
		this.callResultType.put(index, type);
	}

	public void setCallResultStatus(String index, String status) {
		this.callResultStatus.put(index, status);
	}
	
	public void setVersion(String index, String version) {
		this.version.put(index, version);
	}
	
	public void setSortOrder(String index, String sortOrder) {
		this.sortOrder.put(index, sortOrder);
	}

	public void setNewQueueDefault(String index, String newQueueDefault) {
		this.newQueueDefault.put(index, newQueueDefault);
	}
	
	public void setAutoClose(String index, String autoClose) {
		this.autoClose.put(index, autoClose);
	}

	public void setApplyAllowRerouteTo(String index, String applyAllowRerouteTo) {
		this.applyAllowRerouteTo.put(index, applyAllowRerouteTo);
	}
	
	
	public void setTime(String index, String time) {
		this.time.put(index, time);
	}

	public void setMinutesValue(String index, String minutesValue) {
		this.minutesValue.put(index, minutesValue);
	}
	
	public void setMinutesUnit(String index, String minutesUnit) {
		this.minutesUnit.put(index, minutesUnit);
	}
	
	public void setScoreIncrease(String index, String scoreIncreaseValue) {
		this.scoreIncrease.put(index, scoreIncreaseValue);
	}

	public void setScore1IncreaseValue(String index, String score1IncreaseValue) {
		this.score1IncreaseValue.put(index, score1IncreaseValue);
	}
	
	public void setScore2IncreaseValue(String index, String score2IncreaseValue) {
		this.score2IncreaseValue.put(index, score2IncreaseValue);
	}
	
	public void setScore3IncreaseValue(String index, String score3IncreaseValue) {
		this.score3IncreaseValue.put(index, score3IncreaseValue);
	}
	
	public void setScore4IncreaseValue(String index, String score4IncreaseValue) {
		this.score4IncreaseValue.put(index, score4IncreaseValue);
	}
	
	public void setScore(String index, String score) {
		this.score.put(index, score);
	}
		
	public void setScore1Value(String index, String score1Value) {
		this.score1Value.put(index, score1Value);
	}
	
	public void setScore2Value(String index, String score2Value) {
		this.score2Value.put(index, score2Value);
	}
	
	public void setScore3Value(String index, String score3Value) {
		this.score3Value.put(index, score3Value);
	}
	
	public void setScore4Value(String index, String score4Value) {
		this.score4Value.put(index, score4Value);
	}
	
	public void setAmount(String index, String amount) {
		this.amount.put(index, amount);
	}
	
	public void setAmountValue(String index, String amountValue) {
		this.amountValue.put(index, amountValue);
	}
	
	/** Comma-separated system block codes. */
	public void setSystemBlocks(String index, String systemBlocks) {
		this.systemBlocks.put(index, systemBlocks);
	}

	public void setApplySystemBlock(String index, String applySystemBlock) {
		this.applySystemBlock.put(index, applySystemBlock);
	}
	
	public void setRemoveSystemBlock(String index, String removeSystemBlock) {
		this.removeSystemBlock.put(index, removeSystemBlock);
	}
	
	/** Comma-separated transaction block codes. */
	public void setTransactionBlocks(String index, String transactionBlocks) {
		this.transactionBlocks.put(index, transactionBlocks);
	}

	public void setApplyTransactionBlock(String index, String applyTransactionBlock) {
		this.applyTransactionBlock.put(index, applyTransactionBlock);
	}
	
	public void setRemoveTransactionBlock(String index, String removeTransactionBlock) {
		this.removeTransactionBlock.put(index, removeTransactionBlock);
	}
	
	
	/**
	 * Returns the tokens of deletions that parse as int, in their original order. For "4,,x,7" the
	 * tokens are "4", "", "x" and "7", giving [4, 7]. A token with a space, such as " 7", fails to
	 * parse and is dropped. Null deletions gives an empty list.
	 */
	public List<Integer> getDeletionList() {
		List<Integer> idList = new ArrayList<Integer>();
		if(deletions != null) {
			String[] tokens = deletions.split(",");
			for (String s : tokens) {
				if (isInteger(s)) {
					idList.add(Integer.parseInt(s));
				}
			}
		}
		
		return idList;
	}	
	
	public List<ResultSetting> getCallResultSettings() {
		List<ResultSetting> resultSettings = new ArrayList<ResultSetting>();
		
		// Rows come from the keys of callResultId, so an index set only on other columns is
		// ignored, and output order follows this map's key set.
		Set keys = callResultId.keySet();
		if ( keys != null ) {
			Iterator iter = keys.iterator();

			while ( iter.hasNext() ) {
				// rs and map are rebuilt for each row, so no values carry over between rows.
				ResultSetting rs = new ResultSetting();
				
				String key = (String) iter.next();
				
				DataTransferMap map = new DefaultDataTransferMap();
				
				// skip result types that are not supported
				if (!ResultSetting.isTypeSupported((String) callResultType.get(key))) {
					continue;
				}
				
				String id = (String) callResultId.get(key);
				// A missing or non-numeric id leaves the id property out of the map instead of
				// failing the row; isInteger returns false for null.
				if (isInteger(id)) {
					map.put("id", callResultId.get(key));
				}
				
				// Plain columns are copied as strings and are null when the row did not submit
				// them.
				map.put("callResult", callResultName.get(key));
				map.put("type", callResultType.get(key));
				map.put("status", callResultStatus.get(key));
				map.put("version", version.get(key));
				map.put("sortOrder", sortOrder.get(key));
				map.put("newQueueDefault", newQueueDefault.get(key));
				map.put("autoClose", autoClose.get(key));
				if (applyAllowRerouteTo.get(key) != null) {
					map.put("allowRerouteToEnabled", "true");
				}
				
				// Time Settings
				if (time.get(key) != null) {
					// getIntValue turns the stored choice into a number for the switch; values
					// outside 0 to 3 fall to default and set no time option.
					Integer timeValue = time.getIntValue(key);
					
					switch (timeValue) {
					case 0:
						map.put("immediatelyEnabled", "true");
						break;
					case 1:
						map.put("minutesEnabled", "true");
						if(minutesValue.get(key) != null) {
							// store in minutes; any unit other than "min" is multiplied by 60
							int min = minutesUnit.getString(key).equals("min") ? minutesValue.getIntValue(key) : minutesValue.getIntValue(key) * 60;
							map.put("minutes", new Integer(min));
						}
						break;
					case 2:
						map.put("nextDayEnabled", "true");
						break;
					case 3:
						map.put("timestampEnabled", "true");
						break;						
					default:
						break;
					}
				}
				
				// score increase and score values are tracked separately
				if (scoreIncrease.get(key) != null) {
					// The flag alone enables slot 1 without a value; a numeric slot-1 value below
					// sets the same flag again and adds the number.
					map.put("score1IncreaseEnabled", "true");
				}
				// Each slot is enabled only when its value parses as an int. A non-numeric entry
				// such as "abc" leaves that slot off and drops the value, unless the flag above
				// already enabled slot 1.
				if (score1IncreaseValue.get(key) != null && isInteger((String) score1IncreaseValue.get(key))) {
					map.put("score1IncreaseEnabled", "true");
					map.put("score1Increase", score1IncreaseValue.get(key));
				}
				if (score2IncreaseValue.get(key) != null && isInteger((String) score2IncreaseValue.get(key))) {
					map.put("score2IncreaseEnabled", "true");
					map.put("score2Increase", score2IncreaseValue.get(key));
				}
				if (score3IncreaseValue.get(key) != null && isInteger((String) score3IncreaseValue.get(key))) {
					map.put("score3IncreaseEnabled", "true");
					map.put("score3Increase", score3IncreaseValue.get(key));
				}
				if (score4IncreaseValue.get(key) != null && isInteger((String) score4IncreaseValue.get(key))) {
					map.put("score4IncreaseEnabled", "true");
					map.put("score4Increase", score4IncreaseValue.get(key));
				}				
				// Same pattern as the increase slots: the flag enables slot 1, and each numeric
				// value enables and fills its own slot.
				if (score.get(key) != null) {
					map.put("score1Enabled", "true");
				}

				if (score1Value.get(key) != null && isInteger((String) score1Value.get(key))) {
					map.put("score1Enabled", "true");
					map.put("score1", score1Value.get(key));
				}
				if (score2Value.get(key) != null && isInteger((String) score2Value.get(key))) {
					map.put("score2Enabled", "true");
					map.put("score2", score2Value.get(key));
				}
				if (score3Value.get(key) != null && isInteger((String) score3Value.get(key))) {
					map.put("score3Enabled", "true");
					map.put("score3", score3Value.get(key));
				}
				if (score4Value.get(key) != null && isInteger((String) score4Value.get(key))) {
					map.put("score4Enabled", "true");
					map.put("score4", score4Value.get(key));
				}
				
				
				// amount category
				if (amountValue.get(key) != null) {
					// amountValue wins over the flag and is passed on without a numeric check.
					map.put("amountEnabled", "true");
					map.put("amount", amountValue.get(key));
				} else if (amount.get(key) != null) {
					map.put("amountEnabled", "true");
				}
				
				// one set for apply/remove sys block, one for apply/remove tran block
				if (applySystemBlock.get(key) != null) {
					// Block codes are read only when the apply flag is present; otherwise any
					// submitted codes are ignored.
					map.put("applySystemBlock", "true");
					if(systemBlocks.get(key) != null) {
						List systemBlockList = new ArrayList();
						// Each comma-separated code becomes a one-entry map under "blockCode", so
						// "A,B" yields two maps, {blockCode=A} and {blockCode=B}.
						List sysList = ListUtil.asList(systemBlocks.get(key).toString().split(","));
						for (int i =0; i<sysList.size(); i++) {
							Map sysMap = new HashMap();
							sysMap.put("blockCode", sysList.get(i));
							systemBlockList.add(sysMap);
						}
						
						map.put("systemBlocks", systemBlockList);
					}
				}
				// The remove flag is recorded whether or not the apply flag was set.
				if (removeSystemBlock.get(key) != null) {
					map.put("removeSystemBlock", "true");
				}		
				
				if (applyTransactionBlock.get(key) != null) {
					map.put("applyTransactionBlock", "true");
					if(transactionBlocks.get(key) != null) {
						List tranBlockList = new ArrayList();
						// Transaction block codes are expanded the same way as the system block
						// codes.
						List transList = ListUtil.asList(transactionBlocks.get(key).toString().split(","));
						for (int i =0; i<transList.size(); i++) {
							Map transMap = new HashMap();
							transMap.put("blockCode", transList.get(i));
							tranBlockList.add(transMap);
						}
						
						map.put("transactionBlocks", tranBlockList);
					}
				}
				if (removeTransactionBlock.get(key) != null) {
					map.put("removeTransactionBlock", "true");
				}

				try {
					// Populates rs from the collected property map. If population throws either
					// exception, the trace is printed and the row is still added with whatever
					// properties were set.
					BeanUtils.populate(rs, map);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				
				// suppress auto fulfill for every known result type
				if (!rs.isTypeUnknown()) {
					rs.setSuppressAutoFulfill(true);
				}
				
				// Every row that passed the type check yields exactly one ResultSetting.
				resultSettings.add(rs);
			}
		}	
		
		return resultSettings;
	}
	
	/**
	 * Returns true if the value parses as an int.
	 */
	private boolean isInteger(String str) {
		// Any exception from parseInt yields false, including for null or out-of-range input such
		// as "3000000000".
		try {
			Integer.parseInt(str);
			
			return true;
		} catch (Exception e) {			
			return false;
		}
	}
	
}
