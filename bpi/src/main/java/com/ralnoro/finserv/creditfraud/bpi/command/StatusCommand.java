/*
 * Handles the single-word "status" console command. It first runs the shared ping check against
 * the OSE, then inspects the batch window service thread, and only when that thread is alive
 * prints the connection details and the next seven days of batch windows.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.BPI;

import java.util.ArrayList;
import java.util.List;

public class StatusCommand extends Command {

	public boolean accept(String commandLine) {
		List<String> tokens = tokenize(commandLine);
		// Only a line that is exactly this one word, case ignored, matches; "status now" is
		// rejected.
		return tokens.size() == 1 && tokens.get(0).equalsIgnoreCase("status");
	}

	public void execute(String commandLine, CommandContext context) {
		
		// check to see if we can talk to the OSE
		PING.execute("ping", context);
		
		// check BPI service thread
		if (BPI.getBatchWindowServiceThread() == null 
				|| BPI.getBatchWindowServiceThread().getState() == Thread.State.NEW) {
			// A null thread and a thread that was never started both count as not running. This
			// check must come before isAlive, because a NEW thread is also not alive and would
			// otherwise be reported as terminated.
			context.println("BPI service is not running");
			return;
		}
		if (!BPI.getBatchWindowServiceThread().isAlive()) {
			context.println("BPI service has terminated");
			return;
		}
		// The header lines go out in one println call, so they appear above the batch window
		// listing.
		List<String> lines = new ArrayList<String>();
		lines.add("BPI service is running");
		lines.add("OSE host is " + BPI.getConfiguration().getOSEHost() + ":" + BPI.getConfiguration().getOSEPort());
		lines.add("API level is " + BPI.getTransactionMetadata().getAPIVersion().toString());
		lines.add("Batch windows over the next week:");
		context.println(lines);
		// The seven-day span is fixed by this literal command text, which SHOW_BATCH_WINDOWS
		// parses as if the user had typed it.
		SHOW_BATCH_WINDOWS.execute("show batch windows 7 days", context);
	}

	public String getDescription() {
		return "Displays system status";
	}

	public String getName() {
		return "status";
	}

	public void printHelpText(CommandContext context) {
		String[] lines = new String[] { "", getName() + " - " + getDescription(), "",
				"usage: status", "", "Shows the status of the batch window service and the transaction processor", "" };
		context.println(lines);
	}

}
