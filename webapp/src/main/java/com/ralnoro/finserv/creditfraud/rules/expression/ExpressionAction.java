/*
 * Holds an action that an IfExpression branch refers to by id. Jackson writes version, id, name,
 * description and alertAction in that order, while the SAS macro is kept out of JSON and is read
 * only through getSasMacro.
 */
package com.ralnoro.finserv.creditfraud.rules.expression;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder({"version","id","name","description","alertAction"})
public class ExpressionAction {
	
    @JsonProperty("version")
    private int restSchemaVersion = 1;
    
	private int Id;
	
	private String name;
	
	private String description;
	
	private String sasMacro;
	
	private boolean alertAction;

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@JsonIgnore
	public String getSasMacro() {
		// Empties only the first parenthesised argument list, so MAC(a, b) becomes MAC();. The
		// macro must be set first.
		String sm =  sasMacro.replaceFirst("\\([^)]*\\)", "()");
		// add the semicolon if missing at the end
    	if(!sm.endsWith(";")) sm = sm + ";";
    	return sm;
	}

	@JsonIgnore
	public void setSasMacro(String sasMacro) {
		this.sasMacro = sasMacro;
	}

	public boolean isAlertAction() {
		return alertAction;
	}

	@JsonIgnore
	public void setActionType(String actionType) {
		// Only QUE, in any case and with surrounding spaces ignored, sets the flag, and nothing
		// here clears it again.
		if("QUE".equalsIgnoreCase(actionType.trim())) {
			this.alertAction = true;
		}
	}
	
}
