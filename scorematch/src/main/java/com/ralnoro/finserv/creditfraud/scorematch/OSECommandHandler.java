package com.ralnoro.finserv.creditfraud.scorematch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * This class holds utility methods that use Telnet to communicate with OSE @
 * the OSE command port.
 *
 */
public class OSECommandHandler {

	/*
	 * Constants
	 */
	private static final String READY = "ready->";
	/**
	 * The trailing space makes the prefix match only a line that starts with the word "AlertQ".
	 */
	private static final String ALERT_Q = "AlertQ ";
	private static final String CLEAR_MEH_COMMAND = "clobbermeh";
	private static final String GET_STATE_COMMAND = "getstate";
	/**
	 * Caps the lines read by each loop. readLine itself has no timeout here.
	 */
	private static final int MAX_LINES_TO_READ = 1000;

	/**
	 * Queries target OSE instance to find out whether AlertQ is enabled
	 * @param oseHost OSE host domain name
	 * @param oseTelnetPort OSE command port
	 * @return true if AlertQ is enabled, otherwise false
	 * @throws IOException upon an I/O exception
	 */
	static boolean isAlertQEnabled(String oseHost, int oseTelnetPort) throws IOException{
		// A new connection is opened per call. Reader and writer use the platform default charset.
		Socket socket = new Socket(oseHost, oseTelnetPort);
		PrintWriter out =
				new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Skip lines until the ready prompt
		for (int i = 0; i < MAX_LINES_TO_READ; i++) {
			String line = in.readLine();
			if (line == null)
				break;
			if (line.endsWith(READY))
				break;
		}
		// Send the get state command
		out.println(GET_STATE_COMMAND);
		out.flush();
		// Accumulate what it says about the alert Q
		boolean result = false;
		for (int i = 0; i < MAX_LINES_TO_READ; i++) {
			String line = in.readLine();
			if (line == null)
				break;
			if (line.endsWith(READY))
				break;
			if (line.startsWith(ALERT_Q)) {
				// For example "AlertQ enabled x" splits into three tokens and sets true. A line
				// with fewer tokens is ignored and the search goes on. The first decisive line
				// ends the read.
				String [] tokens = line.split("\\s+");
				if (tokens.length > 2) {		
					if (tokens[1].equals("enabled")) {
						result = true;
					}
					break;
				}
			}
		}
		// Cleanly close the resources
		in.close();
		out.close();
		socket.close();
		return result;
	}

	/**
	 * Sends a "clobbermeh" command to OSE which clears the MEH database.
	 * @param oseHost OSE host domain name
	 * @param oseTelnetPort OSE command port
	 * @throws IOException upon an I/O exception
	 */
	static void clearMEH(String oseHost, int oseTelnetPort) throws IOException {
		// Progress and the banner before the prompt go to stderr.
		System.err.printf("Clearing MEH database...\n");
		Socket socket = new Socket(oseHost, oseTelnetPort);
		PrintWriter out =
				new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Echo lines until the ready prompt
		for (int i = 0; i < MAX_LINES_TO_READ; i++) {
			String line = in.readLine();
			if (line == null)
				break;
			if (line.endsWith(READY))
				break;
			System.err.println(line);
		}
		// Send the clear MEH command
		out.println(CLEAR_MEH_COMMAND);
		out.flush();
		// Read until the next ready prompt
		for (int i = 0; i < MAX_LINES_TO_READ; i++) {
			String line = in.readLine();
			if (line == null)
				break;
			if (line.endsWith(READY))
				break;
		}
		// Cleanly close the resources
		in.close();
		out.close();
		socket.close();
		System.err.printf("Done clearing MEH database\n");
	}
}
