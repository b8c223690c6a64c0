/*
 * Turns a SasLog into a list of HTML fragments: a present prolog gets a visible "Show prolog"
 * toggle with a summary line and is hidden in a display:none div, the body sits in a plain div,
 * and the epilog is hidden between its own toggles. ERROR and WARNING lines become anchors whose
 * href points at the next problem line, with ids from anchorIdfactory and section names read in
 * step from the log's problem lines through problemIndex. Both counters live in the instance and
 * are never reset, so a second render() continues the numbering.
 */
package com.ralnoro.finserv.creditfraud.rules.service.saslog;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Renders styled HTML from a {@link SasLog}. The prolog and epilog
 * sections are rendered hidden with toggles to show them; error and
 * warning lines are linked to each other by anchors.
 *
 * @see SasLog
 *
 */
public class SasLogHtmlRenderer {

    enum HTML {
        DIV_CLOSE("</div>"),
        DIV_OPEN("<div>"),
        EPILOG_DIV_OPEN("<div id=\"epilog\" style=\"display:none\">"),
        PRE_CLOSE("</pre>"),
        PRE_OPEN("<pre>"),
        PROLOG_DIV_OPEN("<div id=\"prolog\" style=\"display:none\">");

        final String code;

        HTML(final String code) {
            this.code = code;
        }
    }

    /**
     * Each summary line's LineType picks its renderer, so both error summaries render as red
     * anchors, the warning summary as a warning anchor and the all-clear line as a note.
     */
    enum Summary {
        ERRORS(new SasLog.LogLine(SasLog.LineType.ERROR, "ERROR: Errors encountered.")),
        ERRORS_AND_WARNINGS(new SasLog.LogLine(SasLog.LineType.ERROR, "ERROR: Errors and warnings encountered.")),
        NO_ERROR_OR_WARNING(new SasLog.LogLine(SasLog.LineType.NOTE, "NOTE: No errors or warnings encountered.")),
        WARNINGS(new SasLog.LogLine(SasLog.LineType.WARNING, "WARNING: Warnings encountered."));

        final SasLog.LogLine line;

        Summary(final SasLog.LogLine line) {
            this.line = line;
        }
    }

    /**
     * Use to generate distinct anchor id values for problem lines when
     * rendering {@link SasLog} instances.
     */
    static class AnchorIdFactory {

        /**
         * Number of ids handed out by next(); peek() shows the id the next call will return
         * without consuming it.
         */
        private int count = 0;

        int getCount() {
            return this.count;
        }

        String next() {
            return ANCHOR_ID_PREFIX + this.count++;
        }

        String peek() {
            return ANCHOR_ID_PREFIX + this.count;
        }
    }

    static final String ANCHOR_ID_PREFIX = "warnerr";

    private final AnchorIdFactory anchorIdfactory = new AnchorIdFactory();

    private final SasLog log;
    private int problemIndex = -1;

    public SasLogHtmlRenderer(final SasLog sasLog) {
        this.log = sasLog;
    }

    /**
     * Order matters: the summary line is rendered before any section line, takes the first context
     * and links to the first problem anchor.
     */
    public List<String> render() {
        final List<String> answer = new ArrayList<>();

        if (this.log.getProlog() != null) {
            answer.add(render1stPrologToggle(this.log.getMetrics()));
            answer.addAll(renderProlog());
            answer.add(render2ndPrologToggle());
        }

        if (this.log.getBody() != null) {
            answer.addAll(renderBody());
        }

        if (this.log.getEpilog() != null) {
            answer.add(render1stEpilogToggle());
            answer.addAll(renderEpilog());
            answer.add(render2ndEpilogToggle());
        }

        return answer;
    }

    public String renderAsString() {
        // Joins the fragments with newlines using Spring's StringUtils.
        return StringUtils.collectionToDelimitedString(render(), "\n");
    }

    String render1stPrologToggle(final SasLog.Metrics metrics) {
        return renderPrologToggle("prologToggle1", "Show prolog", true, renderIntroLine(metrics));
    }

    /**
     * The first toggle starts visible and carries the summary; the second starts hidden with
     * additionalInfo null; both call a page script, Prolog.toggleDisplay.
     */
    String renderPrologToggle(final String id, final String text, final boolean isVisible,
            final String additionalInfo) {

        final StringBuilder sb = new StringBuilder();
        sb.append("<div>\n") //
            .append("<pre>\n") //
            .append("<a id=\"")
            .append(id)
            .append("\" href=\"javascript:void(0);\" onclick=\"Prolog.toggleDisplay(); return false;\" style=\"display:")
            .append(isVisible ? "block" : "none")
            .append("\">")
            .append(text)
            .append("</a>\n");
        if (additionalInfo != null) {
            sb.append(additionalInfo);
        }
        sb.append("</pre>\n")
            .append("</div>")
            .append("</a>\n");

        return sb.toString();
    }

    String renderIntroLine(final SasLog.Metrics metrics) {
        final SasLog.LogLine logLine = getIntroLine(metrics);
        final LogLineRenderer renderer = getIntroLineRenderer(logLine);
        return renderer.render();
    }

    /**
     * The summary anchor's id is the bare prefix "warnerr" and its href uses peek(), so it links
     * to "warnerr0" without advancing the id counter, though it still advances problemIndex.
     */
    LogLineRenderer getIntroLineRenderer(final SasLog.LogLine line) {

        switch (line.getType()) {

            case ERROR:
                return new ErrorRenderer(line, ANCHOR_ID_PREFIX, this.anchorIdfactory.peek(),
                        getNextProblemContext());

            case WARNING:
                return new WarningRenderer(line, ANCHOR_ID_PREFIX, this.anchorIdfactory.peek(),
                        getNextProblemContext());

            default:
                // includes NOTE case
                return new NoteRenderer(line);
        }
    }

    /**
     * Examples: 2 errors and 1 warning give ERRORS_AND_WARNINGS, 2 and 0 give ERRORS, 0 and 3 give
     * WARNINGS, 0 and 0 keep NO_ERROR_OR_WARNING.
     */
    SasLog.LogLine getIntroLine(final SasLog.Metrics metrics) {
        SasLog.LogLine answer = Summary.NO_ERROR_OR_WARNING.line;
        final int errorCount = metrics.errorCount;
        final int warningCount = metrics.warningCount;

        if (errorCount > 0) {

            if (warningCount > 0) {
                answer = Summary.ERRORS_AND_WARNINGS.line;

            } else {
                answer = Summary.ERRORS.line;
            }

        } else if (warningCount > 0) {
            answer = Summary.WARNINGS.line;
        }

        return answer;
    }

    List<String> renderProlog() {
        return renderSection(this.log.getProlog(), HTML.PROLOG_DIV_OPEN.code, HTML.DIV_CLOSE.code);
    }

    String render2ndPrologToggle() {
        return renderPrologToggle("prologToggle2", "Hide prolog", false, null);
    }

    List<String> renderBody() {
        return renderSection(this.log.getBody());
    }

    String render1stEpilogToggle() {
        return renderEpilogToggle("epilogToggle1", "Show epilog", true);
    }

    String renderEpilogToggle(final String id, final String text, final boolean isVisible) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<div>\n") //
            .append("<pre>\n") //
            .append("<a id=\"")
            .append(id)
            .append("\" href=\"javascript:void(0);\" onclick=\"Epilog.toggleDisplay(); return false;\" style=\"display:")
            .append(isVisible ? "block" : "none")
            .append("\">")
            .append(text)
            .append("</a>\n")
            .append("</pre>\n")
            .append("</div>");
        return sb.toString();
    }

    List<String> renderEpilog() {
        return renderSection(this.log.getEpilog(), HTML.EPILOG_DIV_OPEN.code, HTML.DIV_CLOSE.code);
    }

    String render2ndEpilogToggle() {

        return renderEpilogToggle("epilogToggle2", "Hide epilog", false);
    }

    List<String> renderSection(final SasLog.LogSection section) {
        return renderSection(section, HTML.DIV_OPEN.code, HTML.DIV_CLOSE.code);
    }

    /**
     * Yields prefix, "<pre>", one rendered string per line, "</pre>" and suffix, so an n-line
     * section gives n + 4 entries.
     */
    List<String> renderSection(final SasLog.LogSection section, final String prefix, final String suffix) {

        final List<String> answer = new ArrayList<String>();
        answer.add(prefix);
        answer.add(HTML.PRE_OPEN.code);

        for (final SasLog.LogLine line : section.getLines()) {
            answer.add(renderLine(line));
        }

        answer.add(HTML.PRE_CLOSE.code);
        answer.add(suffix);

        return answer;
    }

    String renderLine(final SasLog.LogLine line) {
        final LogLineRenderer renderer = getRenderer(line);
        return renderer.render();
    }

    LogLineRenderer getRenderer(final SasLog.LogLine line) {

        switch (line.getType()) {

            // Arguments evaluate left to right, so next() returns the current id and peek() the
            // following one: with count 3 this line gets id "warnerr3" and href "#warnerr4".
            case ERROR:
                return new ErrorRenderer(line, this.anchorIdfactory.next(), this.anchorIdfactory.peek(),
                        getNextProblemContext());

            case WARNING:
                return new WarningRenderer(line, this.anchorIdfactory.next(), this.anchorIdfactory.peek(),
                        getNextProblemContext());

            case NOTE:
                return new NoteRenderer(line);

            case COLORED:
                return new ColoredLineRenderer(line);

            case DEBUG:
                return new DebugRenderer(line);

            case ERROR_DEESCALATED:
                return new ErrorDeescalatedRenderer(line);

            case MACRO_STATEMENT:
                return new MacroStatementRenderer(line);

            // INFO and any other type land here and render as escaped plain text.
            default:
                return new LogLineRenderer(line);
        }

    }

    /**
     * Returns the context of entry ++problemIndex while one remains, else null, which
     * AnchoredLineRenderer turns into an empty data-next-anchor-context. With problems P0 in
     * prolog and P1 in body, the summary gets PROLOG, P0 gets BODY and P1 gets null.
     */
    SasLog.Context getNextProblemContext() {
        return this.problemIndex < this.log.getProblemLines()
            .size() - 1
                ? this.log.getProblemLines()
                    .get(++this.problemIndex).context
                : null;
    }
}
