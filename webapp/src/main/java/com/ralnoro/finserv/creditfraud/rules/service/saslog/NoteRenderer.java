package com.ralnoro.finserv.creditfraud.rules.service.saslog;

/**
 * Renders a log line from a NOTE statement in a SAS log.
 *
 * @see LogLineRenderer
 *
 */
public class NoteRenderer extends LogLineRenderer {

    NoteRenderer(final SasLog.LogLine line) {
        super(line);
    }

    @Override
    Color getColor() {
        return LogLineRenderer.Color.BLUE;
    }

    @Override
    String render() {
        // Notes are blue and unanchored; de-escalated errors are rendered through this class too.
        return colorIt();
    }

}
