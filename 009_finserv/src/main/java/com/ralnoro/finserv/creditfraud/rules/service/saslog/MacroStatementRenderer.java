package com.ralnoro.finserv.creditfraud.rules.service.saslog;

/**
 * Styles and italicizes a log line produced by a SAS invocation with
 * the MPRINT system option enabled.  The macro name is taken from
 * between the first pair of parens and the statement text from after
 * the closing paren.  The algorithm used is simplistic and does not
 * handle parens inside the macro name.
 *
 * @see LogLineRenderer
 *
 */
public class MacroStatementRenderer extends LogLineRenderer {
    private final MacroStatement statement;

    MacroStatementRenderer(final SasLog.LogLine line) {
        super(line);
        // The line is parsed once, in the constructor.
        this.statement = getMacroStatement(getLine().getText());
    }

    @Override
    String doGetDisplayText() {
        return this.statement.text;
    }

    @Override
    Color getColor() {
        return LogLineRenderer.Color.GRAY;
    }

    @Override
    String render() {
        final StringBuilder sb = new StringBuilder();
        // The name is shown in gray italics; the statement text is escaped and shown unstyled in a
        // code element.
        sb.append("<span style=\"color:")
            .append(getColor())
            .append("\"><i>")
            .append(htmlEscape(this.statement.name))
            .append(":</i></span><code>")
            .append(getDisplayText())
            .append("</code>");
        return sb.toString();
    }

    /**
     * Expects a '(' and a later ')' followed by at least one character. For "MPRINT(MYMAC): data
     * x;" the name is "MYMAC" and the text is "data x;", since the +2 skips the ')' and the ':'
     * after it.
     */
    static MacroStatement getMacroStatement(final String line) {
        final int leftParenIndex = line.indexOf('(');
        final int rightParenIndex = line.indexOf(')');
        final String name = line.substring(leftParenIndex + 1, rightParenIndex);
        final String text = line.substring(rightParenIndex + 2);
        return new MacroStatement(name, text);
    }

    static class MacroStatement {
        private final String name;
        private final String text;

        MacroStatement(final String name, final String text) {
            this.name = name;
            this.text = text;
        }
    }

}
