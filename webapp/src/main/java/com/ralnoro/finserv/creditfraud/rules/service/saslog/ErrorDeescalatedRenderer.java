/*
 * Renders a de-escalated error line as a NOTE, blue and bold through NoteRenderer, with no anchor.
 */
package com.ralnoro.finserv.creditfraud.rules.service.saslog;

/**
 * Renders a de-escalated ERROR line as a NOTE.
 *
 */
public class ErrorDeescalatedRenderer extends LogLineRenderer {
    ErrorDeescalatedRenderer(final SasLog.LogLine line) {
        super(line);
    }

    @Override
    String render() {
        final String srcText = getLine().getText();
        // String.replace swaps every "ERROR" in the text, so a line starting "ERROR: " now starts
        // "NOTE: ".
        final String text = srcText.replace(SasLog.LinePrefix.ERROR.name(), SasLog.LinePrefix.NOTE.name());
        final SasLog.LogLine line = new SasLog.LogLine(SasLog.LineType.NOTE, text);
        final NoteRenderer delegate = new NoteRenderer(line);
        return delegate.render();
    }

}
