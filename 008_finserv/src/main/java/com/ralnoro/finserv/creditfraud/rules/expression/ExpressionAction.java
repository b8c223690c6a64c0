package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * An expression action contains the information for a sas macro call, including the optional
 * arguments to pass into the macro.
 * 
 *
 */
@JsonAutoDetect
public class ExpressionAction implements Externalizable {
 
    /** The actionId. */
    private int actionId;
    
    /** The name of the action. */
    private String name;
    
    /** The description of the action. */
    private String description;
    
    /** The sas code that calls the macro. */
    private String sasMacro;
    
    /** The list of arguments names. */
    private String arguments;
    
    /** The list of argument types that describe the type of the expected value. */
    private String argumentTypes;
    
    /** The list of values for the arguments. */
    private String[] argumentValues;
  
    /**
     * Get the action id.
     * @return the action id
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * Set the action id.
     * @param actionId the action id
     */
    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    /**
     * Get the name of the action.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the action.
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the description of the action.
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description of the action.
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the SAS macro to be called.
     * @param args The argument values
     * 
     * @return the SAS code
     */
    @JsonIgnore
    public String getSasMacro(String[] args) {
        final StringBuilder sb = new StringBuilder();
        sb.append(sasMacro);
        sb.append("(");
        
        if (args != null && args.length > 0) {
            final String[] argTypes = getArgumentTypes();
            for (int ii = 0; ii < args.length; ii++) {
                if (ii != 0)
                    sb.append(", ");
                switch (argTypes[ii].substring(3)) {
                    case "str":
                    case "unk":
                        sb.append("'"+String.valueOf(args[ii]).replace("'", "''")+"'");
                        break;
                    case "num":
                        final String num = String.valueOf(args[ii]).trim();
                        if (!num.matches("[-+]?[0-9]*\\.?[0-9]*([eE][-+]?[0-9]+)?"))
                            throw new IllegalArgumentException("Invalid numeric argument at position " + ii);
                        sb.append(num);
                        break;
                }
            }
        }
        sb.append(");\n");
        return sb.toString();
    }

    /**
     * Set the SAS macro to call.
     * @param sasMacro the macro to set.
     */
    public void setSasMacro(String sasMacro) {
        this.sasMacro = sasMacro;
    }

    /**
     * Get the list of argument names.
     * @return the list
     */
    public String[] getArguments() {
        if (arguments != null) {
            return StringUtil.splitAndTrim(arguments, ' ');
        } 
        return null;    
    }

    /**
     * Set the list of argument names.
     * @param arguments the arguments names.
     */
    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    /**
     * Get the list of argument types.
     * @return the list
     */
    public String[] getArgumentTypes() {
        if (argumentTypes != null) {
            return StringUtil.splitAndTrim(argumentTypes, ' ');
        }
        return null;
    }

    /**
     * Set the list of argument types.
     * @param argumentTypes the ordered list of argument types.
     */
    public void setArgumentTypes(String argumentTypes) {
        this.argumentTypes = argumentTypes;
    }

    /**
     * Get the list of argument values.
     * @return the values
     */
    public String[] getArgumentValues() {
        return argumentValues;
    }

    /**
     * Set the list of argument values.
     * @param values the ordered list of values
     */
    public void setArgumentValues(String[] values) {
        this.argumentValues = values;
    }

    /** {@inheritDoc} */
    @JsonIgnore
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(actionId);
        if (argumentValues == null) {
            out.writeInt(0);
        } else {
            out.writeInt(argumentValues.length);
            for (String arg : argumentValues) {
                out.writeUTF(arg);
            }
        }
    }

    /** {@inheritDoc} */
    @JsonIgnore
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        actionId = in.readInt();
        final int argsLength = in.readInt();
        if (argsLength > 0)
            argumentValues = new String[argsLength];
        for (int ii = 0; ii < argsLength; ii++) {
            argumentValues[ii] = in.readUTF();
        }
    }
}
