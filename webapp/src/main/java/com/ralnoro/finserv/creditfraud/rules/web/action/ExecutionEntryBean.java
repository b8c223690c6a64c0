/*
 * Carries the display data for one rule in an execution listing: ids, priority, name, states,
 * deployment time, rule type and two ordering values. Each String field starts as an empty string
 * rather than null, both order fields start at -1, and resolved starts true. Besides plain
 * accessors, the bean derives a rule-type abbreviation and a one-line label, and toString lists
 * every field, including the abbreviation.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

public class ExecutionEntryBean
{
    private String id = "";
    private String baseRuleId = "";
    private String baseRuleIdZeroPad = "";
    private int priority;
    private String name = "";
    private String state = "";
    private String deployedTimestamp = "";
    private String ruleTypeName = "";
    private String workFlowState = "";
    private boolean resolved=true;
    /**
     * Both stay -1 until a setter assigns an order. This class only stores, returns and prints
     * them.
     */
    private int ruleTypeExecutionOrder = -1;
    private int ruleWorkflowOrder = -1;

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + id);
        sb.append(", baseRuleId=" + baseRuleId);
        sb.append(", baseRuleIdZeroPad=" + baseRuleIdZeroPad);
        sb.append(", priority=" + priority);
        sb.append(", name=" + name);
        sb.append(", state=" + state);
        sb.append(", deployedTimestamp=" + deployedTimestamp);
        sb.append(", ruleTypeName=" + ruleTypeName);
        // This calls the abbreviation getter, so toString throws whenever that getter does.
        sb.append(", ruleTypeAbbreviation=" + getRuleTypeAbbreviation());
        sb.append(", workFlowState=" + workFlowState);
        sb.append(", resolved=" +  resolved);
        sb.append(", ruleTypeExecutionOrder=" + ruleTypeExecutionOrder);
        sb.append(", ruleWorkflowOrder=" + ruleWorkflowOrder);
        return sb.toString();
    }
    
    public ExecutionEntryBean() 
    {
    }
    
    public String getDeployedTimestamp() {
        return deployedTimestamp;
    }
    
    public void setRuleTypeExecutionOrder (int order) {
        this.ruleTypeExecutionOrder = order;
    }
    
    public int getRuleTypeExecutionOrder() {
        return this.ruleTypeExecutionOrder;
    }
    
    public void setDeployedTimestamp(String deployedTimestamp) {
        this.deployedTimestamp = deployedTimestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
    
    // rule types starting with "A" are abbreviated as "ARD", others by their first three letters
    public String getRuleTypeAbbreviation() {
        // "Queue" gives "QUE". A type name shorter than three characters, including the empty
        // default, makes substring throw, and a null name throws as well.
        return ruleTypeName.startsWith("A") ? "ARD" : ruleTypeName.substring(0,3).toUpperCase();
    }

    public String getRuleTypeName() {
        return ruleTypeName;
    }

    public void setRuleTypeName(String ruleTypeName) {
        this.ruleTypeName = ruleTypeName;
    }

    public String  getWorkFlowState() {
        return this.workFlowState;
    }
    
    public void setWorkFlowState(String workFlowstate) {
        
        this.workFlowState=workFlowstate;
    }

    public boolean isResolved()
    {
        return resolved;
    }

    public void setResolved(boolean resolved)
    {
        this.resolved = resolved;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getBaseRuleId() {
        return baseRuleId;
    }

    public void setBaseRuleId(String baseRuleId) {
        this.baseRuleId = baseRuleId;
    }

    public String getBaseRuleIdZeroPad() {
        return baseRuleIdZeroPad;
    }

    public void setBaseRuleIdZeroPad(String baseRuleIdZeroPad) {
        this.baseRuleIdZeroPad = baseRuleIdZeroPad;
    }
    
    public void setRuleWorkflowOrder (int order) {
        this.ruleWorkflowOrder = order;
    }
    
    public int getRuleWorkflowOrder() {
        return this.ruleWorkflowOrder;
    }
    
    public String getLabel () {
        // Null type and name are shown as the text "null", but an empty type name still makes
        // substring(0,1) throw.
        String type = (ruleTypeName == null ? "null" : ruleTypeName);
        String name = getName();
        name = (name == null ? "null" : name);
        // Double quotes in the name become two single quotes and backslashes become forward
        // slashes, so the label holds neither character from the name. Type "Queue", padded id
        // "0042", name He said "hi" and state S give "#Q0042: He said ''hi'' - S".
        String value = "#" + type.substring(0,1) + getBaseRuleIdZeroPad() + ": " + name.replaceAll("\"","''").replaceAll("\\\\","/") + " - " + workFlowState;
        return value;
    }
}
