/*
 * Collects a grid template's edit-screen input into three maps of GridTemplateConfig objects. The
 * maps are keyed by account id, activity id and grid field id, and a private lookup creates each
 * entry on first use by parsing its key as a long. The two-argument setters route each submitted
 * value into its entry, while plain properties hold the template's own id, name, version and
 * propagation flags. The three list getters stamp form-wide ids onto every stored entry and return
 * the entries, so those ids must be set before the getters are read.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionForm;

public class GridTemplateForm extends ActionForm
{
    private static final long serialVersionUID = 5646947712492742518L;
    /**
     * Both start at -99 and keep that value until their setters run.
     */
    private long id = -99;
    private int version = -99;
    private String name;
    private String description;
    /**
     * Defaults to the string TXN_ACTIVITY until set, while the three propagate flags default to
     * false.
     */
    private String fieldPropagationPolicy = "TXN_ACTIVITY";
    private boolean propagateFieldEdits;
    private boolean propagateFieldSelections;
    private boolean propagateFieldDeselections;
    /**
     * These three ids also start at -99, and getFieldConfigs copies them into field entries as
     * they stand, so an unset id reaches every field as -99.
     */
    private long gridTemplateId = -99;
    private long accountTypeId = -99;
    private long activityTypeId = -99;
    /**
     * Each map is keyed by the id string exactly as received, so "7" and "07" become two separate
     * entries even though both parse to 7.
     */
    private Map<String,GridTemplateConfig> gridFields = new HashMap<String,GridTemplateConfig>();
    private Map<String,GridTemplateConfig> activityConfigs = new HashMap<String,GridTemplateConfig>();
    private Map<String,GridTemplateConfig> gridAccounts = new HashMap<String,GridTemplateConfig>();
    
    /**
     * Returns the account entry for the key, or creates one whose account type id is the parsed
     * key and stores it. Repeated setters for one id therefore write to the same object. A
     * non-numeric id makes Long.parseLong throw NumberFormatException before anything is stored.
     */
    private GridTemplateConfig getGridTemplateConfigByAccountID(final String accountID)
    {
        GridTemplateConfig account = gridAccounts.get(accountID);
        if(account == null)
        {
            account = new GridTemplateConfig();
            account.setAccountTypeId(Long.parseLong(accountID));
            gridAccounts.put(accountID, account);
        }
        return account;
    }
    
    /**
     * Each id/value setter edits only the entry for its id, so order, selection and version sent
     * for the same account id all land on one config.
     */
    public void setGridAccountOrder(final String id, final Integer value)
    {
        getGridTemplateConfigByAccountID(id).setAccountOrder(value);
    }
    
    public void setGridAccountSelected(final String id, final Boolean value)
    {
        getGridTemplateConfigByAccountID(id).setAccountSelected(value);
    }
    
    public void setGridAccountVersion(final String id,  final Integer value)
    {
        getGridTemplateConfigByAccountID(id).setVersion(value);
    }
    
    /**
     * Follows the same get-or-create pattern as the account lookup, but it seeds the transaction
     * activity id and stores into activityConfigs. An id used for both an account and an activity
     * therefore yields two distinct objects.
     */
    private GridTemplateConfig getActivityConfig(final String activityID)
    {
        GridTemplateConfig activityConfig = activityConfigs.get(activityID);
        if(activityConfig == null)
        {
            activityConfig = new GridTemplateConfig();
            activityConfig.setTransActivityId(Long.parseLong(activityID));
            activityConfigs.put(activityID, activityConfig);
        }
        return activityConfig;
    }
    
    public void setActivityOrder(final String id, final Integer value)
    {
        getActivityConfig(id).setActivityOrder(value);
    }
    
    public void setActivitySelected(final String id, Boolean value)
    {
        getActivityConfig(id).setActivitySelected(value);
    }
    
    public void setActivityVersion(final String id, final Integer value)
    {
        getActivityConfig(id).setVersion(value);
    }
    
    /**
     * Sets the account type on one activity entry, and getActivityConfigs leaves this value in
     * place.
     */
    public void setActivityAccountTypeId(final String id, final Long value)
    {
        getActivityConfig(id).setAccountTypeId(value);
    }
    
    /**
     * Uses the same get-or-create pattern on gridFields, seeding the grid field id from the parsed
     * key.
     */
    private GridTemplateConfig getGridTemplateConfigByFieldID(final String fieldID)
    {
        GridTemplateConfig field = gridFields.get(fieldID);
        if(field == null)
        {
            field = new GridTemplateConfig();
            field.setGridFieldId(Long.parseLong(fieldID));
            gridFields.put(fieldID, field);
        }
        
        return field;
    }
    
    public void setGridFieldDataPopEnabled(final String id, final Boolean value)
    {
        getGridTemplateConfigByFieldID(id).setDataPopEnabledInd(value);
    }
    
    public void setGridFieldAlignment(final String id, final String value)
    {
        getGridTemplateConfigByFieldID(id).setFieldAlignment(value);
    }
    
    public void setGridFieldOrder(final String id, final Integer value)
    {
        getGridTemplateConfigByFieldID(id).setFieldOrder(value);
    }
    
    public void setGridFieldSelected(final String id, final Boolean value)
    {
        getGridTemplateConfigByFieldID(id).setFieldSelected(value);
    }
    
    public void setGridFieldVersion(final String id, final Integer value)
    {
        getGridTemplateConfigByFieldID(id).setVersion(value);
    }

    public void setGridFieldLabel(final String id, final String value)
    {
        getGridTemplateConfigByFieldID(id).setGridFieldHeader(value);
    }
    
    
    public void setGridFieldLabelDesc(final String id, final String value)
    {
        getGridTemplateConfigByFieldID(id).setGridFieldHeaderDesc(value);
    }

    /**
     * Writes the current gridTemplateId into each stored account entry, then returns a new list
     * holding those same objects. List order follows HashMap iteration, so callers needing display
     * order must sort on each entry's account order.
     */
    public List<GridTemplateConfig> getGridTemplateConfigForAccounts()
    {
        for(final GridTemplateConfig gtc : gridAccounts.values())
        {
            gtc.setGridTemplateId(this.gridTemplateId);
        }
        return new ArrayList<GridTemplateConfig>(gridAccounts.values());
    }

    /**
     * Besides the template id, this overwrites each field entry's account type and transaction
     * activity ids with the form-wide values. Any per-entry values are replaced, and unset form
     * values arrive as -99.
     */
    public List<GridTemplateConfig> getFieldConfigs()
    {
        for(final GridTemplateConfig gtc : gridFields.values())
        {
            gtc.setGridTemplateId(this.gridTemplateId);
            gtc.setAccountTypeId(this.accountTypeId);
            gtc.setTransActivityId(this.activityTypeId);
        }
        return new ArrayList<GridTemplateConfig>(gridFields.values());
    }

    /**
     * Stamps only the template id, so activity entries keep whatever account type
     * setActivityAccountTypeId gave them.
     */
    public List<GridTemplateConfig> getActivityConfigs()
    {
        for(final GridTemplateConfig gtc : activityConfigs.values())
        {
           gtc.setGridTemplateId(this.gridTemplateId);
        }
        return new ArrayList<GridTemplateConfig>(activityConfigs.values());
    }

   
    public long getId()
    {
        return id;
    }

    public void setId(final long id)
    {
        this.id = id;
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(final int version)
    {
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public long getGridTemplateId()
    {
        return gridTemplateId;
    }

    public void setGridTemplateId(long gridTemplateId)
    {
        this.gridTemplateId = gridTemplateId;
    }

    public long getAccountTypeId()
    {
        return accountTypeId;
    }

    public void setAccountTypeId(long accountTypeId)
    {
        this.accountTypeId = accountTypeId;
    }

    public long getActivityTypeId()
    {
        return activityTypeId;
    }

    public void setActivityTypeId(long activityTypeId)
    {
        this.activityTypeId = activityTypeId;
    }

    @Override
    public String toString()
    {
        final StringBuffer buf = new StringBuffer();

        buf.append("Type Info").append("\n");
        buf.append("Type Desc: " + getDescription()).append("\n");
        buf.append("Field Ids: ");
        
        return buf.toString();
    }

    public String getFieldPropagationPolicy()
    {
        return fieldPropagationPolicy;
    }

    public void setFieldPropagationPolicy(final String fieldPropagationPolicy)
    {
        this.fieldPropagationPolicy = fieldPropagationPolicy;
    }

    public boolean isPropagateFieldEdits()
    {
        return propagateFieldEdits;
    }

    public void setPropagateFieldEdits(boolean propagateFieldEdits)
    {
        this.propagateFieldEdits = propagateFieldEdits;
    }

    public boolean isPropagateFieldSelections()
    {
        return propagateFieldSelections;
    }

    public void setPropagateFieldSelections(boolean propagateFieldSelections)
    {
        this.propagateFieldSelections = propagateFieldSelections;
    }

    public boolean isPropagateFieldDeselections()
    {
        return propagateFieldDeselections;
    }

    public void setPropagateFieldDeselections(boolean propagateFieldDeselections)
    {
        this.propagateFieldDeselections = propagateFieldDeselections;
    }
}
