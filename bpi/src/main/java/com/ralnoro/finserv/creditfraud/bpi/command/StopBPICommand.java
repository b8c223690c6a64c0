/*
 * Handles the "stop bpi" console command, which stops the batch window service only when it
 * reports itself running and tells the user either way.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.BPI;

import java.util.List;

public class StopBPICommand extends Command {

	public boolean accept(String commandLine) {
		List<String> tokens = tokenize(commandLine);
		// Only the first two tokens are checked, so trailing words, as in "stop bpi now", still
		// match.
		return tokens.size() >= 2 && tokens.get(0).equalsIgnoreCase("stop") && tokens.get(1).equalsIgnoreCase("bpi");
	}

	public void execute(String commandLine, CommandContext context) {
		if (BPI.isBPIServiceRunning()) {
			BPI.stopBPIService();
			context.println("BPI service has been stopped");
		} else {
			context.println("BPI service is not running - command has no effect");
		}
	}

	public String getDescription() {
		return "Stops normal batch processing";
	}

	public String getName() {
		return "stop BPI";
	}

	public void printHelpText(CommandContext context) {
		String[] lines = new String[] { "", getName() + " - " + getDescription(), "",
				"usage: stops BPI", "", "This will stop the batch window service and terminate any transaction processing.", "" };
		context.println(lines);
	}

}
