/*
 * Shell command that ends the session when the whole line is "quit" or "exit" in any letter case,
 * and prints usage text naming both words.
 */
package com.ralnoro.finserv.creditfraud.bpi.command;

/**
 * Quit/exit the shell.
 */
public class QuitCommand extends Command {

  @Override
  public boolean accept(String commandLine) {
    // Upper-casing makes the match case-insensitive, but the whole line must equal the word, so
    // "quit now" or "quit " is not accepted.
    String uc = commandLine.toUpperCase();
    if (uc.equals("QUIT")) return true;
    if (uc.equals("EXIT")) return true;
    return false;
  }

  @Override
  public void execute(String commandLine, CommandContext context) {
    context.quit();
  }

  @Override
  public String getDescription() {
    return "Causes this telnet session to stop";
  }

  @Override
  public String getName() {
    return "quit";
  }

  @Override
  public void printHelpText(CommandContext context) {
    // The empty first and last entries frame the help block with blank lines.
    String[] lines =
      new String[] { "", getName() + " - " + getDescription(), "", "usage: quit",
        "or     exit (an alias for quit)", "" };
    context.println(lines);
  }

}
