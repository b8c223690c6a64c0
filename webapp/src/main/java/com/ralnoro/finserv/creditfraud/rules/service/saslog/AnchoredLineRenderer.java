package com.ralnoro.finserv.creditfraud.rules.service.saslog;

/**
 * Base for {@link ErrorRenderer} and {@link WarningRenderer}, an HTML
 * A-tag based anchor to (and from) a problem line in the SAS log.
 *
 * @see ErrorRenderer
 * @see LogLineRenderer
 * @see WarningRenderer
 *
 */
public class AnchoredLineRenderer extends LogLineRenderer {
    static final String LINK_ID_PREFIX = "to_";

    final String anchorId;
    final String nextAnchorId;
    final String nextAnchorContext;

    AnchoredLineRenderer(final SasLog.LogLine line, final String anchorId,
            final String nextAnchorId, final SasLog.Context context) {

        super(line);

        this.anchorId = anchorId;
        this.nextAnchorId = nextAnchorId;
        // Context names are lower-cased, so BODY gives "body". A null context (no later problem
        // line) gives an empty attribute.
        this.nextAnchorContext = context != null ? context.name()
            .toLowerCase()
            : "";
    }

    @Override
    String render() {
        final StringBuilder sb = new StringBuilder();
        // The anchor's own id, plus a link to the next problem line's id, lets each error or
        // warning jump to the following one. The data attribute carries the section of that next
        // line.
        sb.append("<a id=\"")
            .append(this.anchorId)
            .append("\" data-next-anchor-context=\"")
            .append(this.nextAnchorContext)
            .append("\" href=\"#")
            .append(this.nextAnchorId)
            .append("\">")
            .append(colorIt())
            .append("</a>");
        return sb.toString();
    }
}
