/*
 * Carries one AgsCommand plus its whitespace-split arguments as a serializable request. Parameters
 * are tokenized once, at construction. Only the command word and the argument array go over the
 * wire. The receiving side rebuilds the constant by looking the word up in AgsCommand.
 */
package com.ralnoro.finserv.common.ags.startup;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Abstraction of an Alert Engine Controller command request
 * 
 */
public class AgsCommandRequest implements Externalizable {

    private static final long serialVersionUID = -9000013316749905856L;

    private AgsCommand agsCommand;
    private String[] args;

    /**
     * Externalizable needs this constructor to create the object before readExternal fills it.
     */
    public AgsCommandRequest() {
    }

    /**
     * Constructs an AgsCommandRequest for the specified <code>AgsCommand</code> and with no
     * parameters
     * 
     * @param agsCommand Valid <code>AgsCommand</code>
     */
    public AgsCommandRequest(AgsCommand agsCommand) {
        this(agsCommand, null);
    }

    /**
     * Constructs an AgsCommandRequest for the specified <code>AgsCommand</code> and with the passed
     * in parameters
     * 
     * @param agsCommand Valid <code>AgsCommand</code>
     * @param parameters Optional parameters
     */
    public AgsCommandRequest(AgsCommand agsCommand, String parameters) {
        this.agsCommand = agsCommand;

        if (StringUtil.isEmptyIgnoreSpace(parameters)) {
            // Empty parameters leave args null rather than an empty array, so callers of getArgs
            // must check for null.
            this.args = null;
        } else {
            this.args = convertParamsToArgs(parameters);
        }
    }

    public AgsCommand getAgsCommand() {
        return this.agsCommand;
    }

    public String[] getArgs() {
        return this.args;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // agsCommand must be non-null here. The word is written first and must match the read
        // order in readExternal.
        out.writeUTF(this.agsCommand.getCommand());
        out.writeObject(this.args);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String cmd = in.readUTF();
        // A word that AgsCommand does not know yields a null command.
        this.agsCommand = AgsCommand.getAgsCommand(cmd);
        this.args = (String[]) in.readObject();
    }

    private static String[] convertParamsToArgs(String params) {
        String[] args = null;

        if (params != null) {
            // Trims, collapses whitespace runs to one space, then splits, e.g. " ags  class Foo"
            // gives [ags, class, Foo].
            args = params.trim().replaceAll("\\s+", " ").split(" ");
        }

        return args;
    }

    public String toString() {
        StringBuffer bfr = new StringBuffer();
        bfr.append("\"");
        bfr.append(this.agsCommand);

        if (this.args != null) {
            for (String arg : this.args) {
                bfr.append(" ").append(arg);
            }
        }

        bfr.append("\"");

        return bfr.toString();
    }

}
