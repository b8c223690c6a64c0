package com.ralnoro.finserv.creditfraud.rules.service.saslog;

/**
 * Renders a debug log line for highlighting. Such lines are not
 * anchored.
 *
 * @see LogLineRenderer
 *
 */
public class DebugRenderer extends LogLineRenderer {

    DebugRenderer(final SasLog.LogLine line) {
        super(line);
    }

    @Override
    Color getColor() {
        return LogLineRenderer.Color.MAGENTA;
    }

    @Override
    String render() {
        // Debug lines are shown in magenta and, unlike errors and warnings, get no anchor.
        return colorIt();
    }

}
