package com.ralnoro.finserv.creditfraud.rules.service.saslog;

/**
 * Reads and transforms a line of text in a typical SAS parser log file that was produced from a SAS Macro.
 */
public class MacroStatementRenderer extends LogLineRenderer {

   /**
    * Represents the macro statement line's name and displayable text
    */
   static class MacroStatement {

      private final String name;
      private final String text;

      MacroStatement(final String name, final String text) {
         this.name = name;
         this.text = text;
      }
   }

   private final MacroStatement statement;

   MacroStatementRenderer(final SasLog.LogLine line) {
      super(line);
      // Parsed once here, so a malformed line fails when the renderer is built rather than when it
      // renders.
      statement = getMacroStatement(getLine().getText());
   }

   @Override
   String doGetDisplayText() {
      return statement.text;
   }

   @Override
   Color getColor() {
      return Color.GRAY;
   }

   @Override
   String render() {
      // The name is shown in italics inside the gray span, followed by the rest of the text.
      return "<span style=\"color:" + getColor() + "\"><i>" + statement.name + ":</i></span>" + getDisplayText();
   }

   /**
    * Captures the name and the displayable part of a text from a typical parsed macro statement line.
    *
    * @param line
    *           the given log line
    *
    * @return the macro statement's name and displayable text
    */
   static MacroStatement getMacroStatement(final String line) {
      // Expects a name in parentheses followed by one separator character. For example,
      // "MPRINT(FOO): data x;" gives the name "FOO" and the text " data x;". A line with no ')' or
      // one that ends right after it throws StringIndexOutOfBoundsException.
      final int leftParenIndex = line.indexOf('(');
      final int rightParenIndex = line.indexOf(')');
      final String name = line.substring(leftParenIndex + 1, rightParenIndex);
      final String text = line.substring(rightParenIndex + 2);
      return new MacroStatement(name, text);
   }
}
