package com.ralnoro.finserv.creditfraud.rules.service.saslog;

/**
 * Renders a log line from an HTML A-tag related anchor to (and from)
 * other such anchors in the SAS log.
 *
 * @see AnchoredLineRenderer
 * @see LogLineRenderer
 *
 */
public class ErrorRenderer extends AnchoredLineRenderer {

    ErrorRenderer(final SasLog.LogLine line, final String anchorId, final String nextAnchorId,
            final SasLog.Context context) {

        super(line, anchorId, nextAnchorId, context);
    }

    /**
     * Errors are red; the anchor linking each to the next problem line comes from
     * AnchoredLineRenderer.
     */
    @Override
    Color getColor() {
        return LogLineRenderer.Color.RED;
    }
}
