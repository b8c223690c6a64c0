/*
 * Serves one connection to the command console: it prompts, reads a line, applies backspaces, and
 * hands the line to the first command in Command.getCommandList() that accepts it. It passes
 * itself as the CommandContext, so a command can print, read more input, end this session with
 * quit(), or stop the whole server with shutdown(). The streams are opened in run() and closed in
 * its finally block. Until run() opens them and after it closes them, the println methods do
 * nothing.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

import com.ralnoro.finserv.creditfraud.bpi.Stoppable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import org.apache.log4j.Logger;

public class TelnetClient implements Runnable, CommandContext {
    private static final Logger log = Logger.getLogger(TelnetClient.class);
    
    private static final String PROMPT = "BPI> ";
    
    private Socket                  socket;
    private Stoppable               server;
    private BufferedReader          in;
    private PrintWriter             out;
    /**
     * Checked only at the top of the loop, so quit() ends the session after the current command
     * returns.
     */
    private boolean                 quitCommandReceived;
    
    // Applies each backspace to the text, removing it and the character before it
    static String handleBackspace(String s) {
        while (true) {
            int p = s.indexOf('\b');
            if (p == -1) {
                break;
            }
            else if (p == 0) {
                // A backspace at the start has no character before it to erase, so only the
                // backspace is dropped.
                s = s.substring(1);
            }
            else {
                // For example "ab\bc" has p = 2, so "a" + "c" gives "ac".
                s = s.substring(0, p - 1) + s.substring(p + 1);
            }
        }
        return s;
    }
    
    public TelnetClient(Socket socket, Stoppable server) {
        log.info("Creating telnet client socket handler");
        this.socket = socket;
        this.server = server;
    }

    @Override
    public void run() {
        log.info("Starting telnet client socket handler");
        try {
            this.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
            // Reset here so that a quit() from an earlier run does not end this one.
            quitCommandReceived = false;
            while (!quitCommandReceived) {
                this.out.print(PROMPT);
                // Flushed so the prompt reaches the client before readLine() blocks.
                this.out.flush();
                String commandLine = null;
                try {
                    commandLine = in.readLine();
                }
                catch (SocketException e) {
                    log.debug("no more commands", e);
                    break;
                }
                // readLine() returns null at end of stream, meaning the client disconnected.
                if (commandLine == null) {
                    break;
                }
                
                commandLine = handleBackspace(commandLine);
                
                // Blank or all-space lines produce no output, only a new prompt.
                if (!commandLine.trim().equals("")) {
                    boolean handlerFound = false;
                    // Only the first command whose accept() matches runs, so the order of the list
                    // decides which command handles a line.
                    for (Command command : Command.getCommandList()) {
                        if (command.accept(commandLine)) {
                            handlerFound = true;
                            
                            command.execute(commandLine, this);
                            
                            break;
                        }
                    }
                    
                    if (!handlerFound) {
                        String message = String.format("%s is not a recognized command", commandLine);
                        println(message);
                    }
                }
            }
        }
        catch (IOException e) {
            log.warn("Unexpected I/O exception", e);
        }
        finally {
            log.info("Closing socket input and output streams and client socket");
            closeInputStream();
            closeOutputStream();
            closeSocket();
            log.info("Leaving command client socket handler");
        }
    }
    
    private void closeInputStream() {
        if (this.in != null) {
            try {
                this.in.close();
            }
            catch (IOException e) {
                log.warn("Unexpected error when closing input stream", e);
            }
            in = null;
        }
    }
    
    private void closeOutputStream() {
        if (this.out != null) {
            out.close();
            out = null;
        }
    }
    
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                log.warn("Unexpected error when closing the socket", e);
            }
            socket = null;
        }
    }

    @Override
    public void quit() {
        log.trace("Stopping telnet request handler");
        quitCommandReceived = true;
    }

    @Override
    public void shutdown() {
        log.trace("Telling the telnet server to shut down");
        // Only the listening socket is affected, and this session keeps running until it ends on
        // its own.
        this.server.shutdown();
    }

    @Override
    public void println(String string) {
        if (out != null) {
            // println() adds the line separator after the "\r\n", so the message is followed by a
            // blank line.
            out.println(string + "\r\n");
            out.flush();
        }
    }

    @Override
    public void println(String ... strings) {
        if (out != null) {
            for (String string : strings) {
                // The "\r" plus println()'s separator gives CR LF where the separator is "\n".
                out.println(string + "\r");
            }
            out.flush();
        }
    }

    @Override
    public void println(List<String> list) {
        if (out != null) {
            for (String string : list) {
                out.println(string + "\r");                
            }
            out.flush();
        }
    }

    @Override
    public String read(String prompt) {
        // A space is added after the prompt. The result is null at end of stream or after an I/O
        // error.
        this.out.print(prompt + " ");
        this.out.flush();
        String response = null;
        try {
            response = this.in.readLine();
        }
        catch (IOException e) {
            log.warn("Unexpected I/O exception reading response", e);
        }
        return response;
    }
}
