/*
 * Carries a command and its whitespace-split arguments between client and server with custom
 * Externalizable serialization. Only the command's wire name and the argument array are written,
 * and the receiving side maps the name back to a constant through AgsCommand.getAgsCommand.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The class encapsulates a command, which consists of the command and a variable number of arguments.
 * 
 */
public class AgsCommandRequest implements Externalizable {

	private static final long serialVersionUID = -9000013316749905856L;

	private AgsCommand agsCommand;
	private String[] args;

	public AgsCommandRequest() {
	}

	public AgsCommandRequest(AgsCommand agsCommand) {
		this(agsCommand, null);
	}

	public AgsCommandRequest(AgsCommand agsCommand, String parameters) {
		this.agsCommand = agsCommand;
		// Null or blank parameters leave args null rather than an empty array.
		if (!StringUtil.isEmptyIgnoreSpace(parameters))
			this.args = convertParamsToArgs(parameters);
		else
			this.args = null;
	}

	/**
	 * @return the agsCommand
	 */
	public AgsCommand getAgsCommand() {
		return this.agsCommand;
	}

	/**
	 * @return the args
	 */
	public String[] getArgs() {
		return this.args;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes the wire name rather than the enum, and readExternal must read the fields back in
		// this same order.
		out.writeUTF(this.agsCommand.getCommand());
		out.writeObject(this.args);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		String cmd = in.readUTF();
		// An unknown name yields a null command here instead of an exception.
		this.agsCommand = AgsCommand.getAgsCommand(cmd);
		this.args = (String[]) in.readObject();
	}

	private static String[] convertParamsToArgs(String params) {
		String[] args = null;
		if (params != null) {
			// Runs of whitespace collapse to single spaces before splitting; for example, " a
			// b\tc " becomes [a, b, c].
			args = params.trim().replaceAll("\\s+", " ").split(" ");
		}
		return args;
	}

	public String toString() {
		// Builds the quoted form used in logs, for example "getStats detailed=true", or the
		// command alone when args is null.
		StringBuffer bfr = new StringBuffer();
		bfr.append("\"");
		bfr.append(this.agsCommand);
		if (this.args != null) {
			for (String arg : this.args) {
				bfr.append(" ");
				bfr.append(arg);
			}
		}
		bfr.append("\"");
		return bfr.toString();
	}

}
