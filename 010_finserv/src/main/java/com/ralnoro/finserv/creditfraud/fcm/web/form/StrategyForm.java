/*
 * Carries a strategy's editable data between Struts request binding and the action code. Scalar
 * fields use plain getters and setters. The *Str setters split a colon-joined string into a list
 * (queue IDs, memos, call scripts, users, block codes), which callers then read back through the
 * matching list getter. Each call to setNewStrategyPriority adds one map to strategyPriorities, so
 * several priority changes from one request build up in call order. Each list getter returns null
 * until its *Str setter has run, and again after reset.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class StrategyForm extends ActionForm {

    private static final long serialVersionUID = 3257005453866054963L;
    /**
     * Separator shared by every *Str setter and by setNewStrategyPriority, so every packed value
     * this form accepts is colon-joined.
     */
    private static final String DELIMETER = ":";
    /**
     * -99 is both the starting value and what reset restores for id and version, so code reading
     * them after a reset sees -99 rather than 0.
     */
    private long id = -99;
    
    private int version = -99;
    
    private String name;
    
    private String description;
    
    private String type;
    
    private String status;
    
    private String serviceMode;  
    
    private String groupId;
    
    private Long businessUnit;

    private List<Long> queueIds;
    
    private List<Long> predefinedMemos;

    private List<Long> callScripts;
    
    private List<Long> users;

    // TODO Use enum instead of string
    private List<String> blockCodes;    
    
    private String gridTemplate;
    
    /**
     * Kept beside businessUnit so the previous and the submitted business unit can both be read
     * from one form.
     */
    private Long oldBusinessUnit; 
    
    private Long defaultPredefinedMemo;
    
    private Long defaultCallScript;
        
    /**
     * Created once and emptied by reset rather than set to null, so setNewStrategyPriority can
     * always add to it and getStrategyPriorities never returns null.
     */
    private List<DataTransferMap<String, Object>> strategyPriorities = new ArrayList<DataTransferMap<String, Object>>();
    
    /**
     * Splits on the colon, so "5:9:12" gives the pieces "5", "9", "12", which ListUtil turns into
     * the List<Long> returned by getQueueIds; a null argument throws NullPointerException at
     * split, and String.split drops trailing empty pieces.
     */
    public void setQueueIdsStr(String queueIdStr) {
        queueIds = ListUtil.convertItemsToNewType(ListUtil.asList(queueIdStr.split(DELIMETER)), Long.class);
    }
    
    public List<Long> getQueueIds() {
        return this.queueIds;
    }
    
    public List<String> getBlockCodes() {
        return this.blockCodes;
    }
    
    /**
     * Unlike the other *Str setters the pieces stay strings, so "A:B" becomes ["A", "B"] with no
     * type conversion.
     */
    public void setBlockCodesStr(String codes) {
        this.blockCodes = ListUtil.asList(codes.split(DELIMETER));
    }

    public List<Long> getCallScripts() {
        return callScripts;
    }
    
    /**
     * Same split-and-convert path as setQueueIdsStr, feeding getCallScripts.
     */
    public void setCallScriptsStr(String scripts) {
        this.callScripts = ListUtil.convertItemsToNewType(ListUtil.asList(scripts.split(DELIMETER)), Long.class);
    }
    
    public List<Long> getPredefinedMemos() {
        return predefinedMemos;
    }

    public void setPredefinedMemosStr(String memos) {
        this.predefinedMemos = ListUtil.convertItemsToNewType(ListUtil.asList(memos.split(DELIMETER)), Long.class);
    }
    
    public List<Long> getUsers() {
        return users;
    }

    public void setUsersStr(String usersStr) {
        this.users = ListUtil.convertItemsToNewType(ListUtil.asList(usersStr.split(DELIMETER)), Long.class);
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String strategyDescription) {
        this.description = strategyDescription;
    }

    public String getName() {
        return name;
    }

    public void setName(String strategyName) {
        this.name = strategyName;
    }  
    
    public String getServiceMode() {
        return serviceMode;
    }

    public void setServiceMode(String strategyServiceMode) {
        this.serviceMode = strategyServiceMode;
    }
    
    public void setGridTemplate(String gridTemplate) {
        this.gridTemplate = gridTemplate;
    }
    
    public String getGridTemplate() {
        return gridTemplate;
    }
    public String getStatus() {
        return status;
    }

    public void setStatus(String strategyStatus) {
        this.status = strategyStatus;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String strategyTypeCode) {
        this.type = strategyTypeCode;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String toString() {
        return "StrategyForm(" + this.name + ")";
    }
    
    /**
     * Builds a multi-line dump of every field declared on the runtime class, one "name = value"
     * line each, as a longer alternative to toString, which shows only the name.
     */
    public String toString2() {
        StringBuffer sb = new StringBuffer(3000);
        Class cls = this.getClass();
        // getDeclaredFields includes the static serialVersionUID and DELIMETER, so they appear
        // too; Field.get ignores the instance argument for statics.
        Field[] fields = cls.getDeclaredFields();          
        sb.append("FORM-------------------------------------------------\r\n");
        for (int i = 0; i < fields.length; i++) {
            try {
                 // If get fails, the name and tab are already appended, so that entry ends without
                 // a value or line break and the loop moves on to the next field.
                 sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }     
        return sb.toString();
    }
     
    /**
     * Struts calls this before populating the form from a request; the superclass reset runs
     * first, then the field clearing below.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        reset();
    }
    
    /**
     * businessUnit, oldBusinessUnit and gridTemplate are not touched here, so they keep whatever
     * an earlier request set.
     */
    public void reset() {
        this.id = -99;
        this.version = -99;
        this.name = null;
        this.description = null;
        this.type = null;
        this.status = null;
        this.serviceMode = null;
        this.groupId = null;
        this.queueIds = null;
        this.predefinedMemos = null;
        this.callScripts = null;
        this.users = null;
        this.blockCodes = null;
        this.strategyPriorities.clear();
        this.defaultPredefinedMemo = null;
        this.defaultCallScript = null;
    }

    /**
     * The second argument packs priority and version as "priority:version", so strategyId "42"
     * with "3:7" adds a map holding strategyId 42L, strategyPriority 3 and strategyVersion 7. A
     * value without a colon throws ArrayIndexOutOfBoundsException, and non-numeric text throws
     * NumberFormatException; either way nothing is added.
     */
    public void setNewStrategyPriority(String strategyId, String newPriorityWithVersionString) {
        String[] newPriorityWithVersion = newPriorityWithVersionString.split(DELIMETER);
        DataTransferMap<String, Object> priority = new DefaultDataTransferMap();
        priority.put("strategyId", new Long(strategyId));
        priority.put("strategyPriority", new Integer(newPriorityWithVersion[0]));
        priority.put("strategyVersion", new Integer(newPriorityWithVersion[1]));
        this.strategyPriorities.add(priority);
    }
    
    /**
     * Returns the live list, so a caller's changes stay in the form until the next reset.
     */
    public List<DataTransferMap<String, Object>> getStrategyPriorities() {
        return this.strategyPriorities;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String strategyGroupId) {
        this.groupId = strategyGroupId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int strategyVersion) {
        this.version = strategyVersion;
    }

    public Long getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(Long businessUnit) {
        this.businessUnit = businessUnit;
    }
    
    public Long getOldBusinessUnit() {
        return oldBusinessUnit;
    }

    public void setOldBusinessUnit(Long oldBusinessUnit) {
        this.oldBusinessUnit = oldBusinessUnit;
    }
    
    public Long getDefaultPredefinedMemo() {
		return defaultPredefinedMemo;
	}

	public void setDefaultPredefinedMemo(Long defaultPredefinedMemo) {
		this.defaultPredefinedMemo = defaultPredefinedMemo;
	}

	public Long getDefaultCallScript() {
		return defaultCallScript;
	}

	public void setDefaultCallScript(Long defaultCallScript) {
		this.defaultCallScript = defaultCallScript;
	}
}
