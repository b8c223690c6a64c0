/*
 * Models a SAS log as up to three sections, prolog, body and epilog, each a LogSection built only
 * from a non-empty line list. Each LogSection counts its ERROR and WARNING lines into Metrics and
 * keeps those lines as problem lines. The constructor sums the section metrics and flattens the
 * problem lines, in prolog, body, epilog order, into ProblemLine objects tagged with their
 * section. LineType holds the regex patterns that classify raw text, and getParserLineTypes gives
 * the order in which those types are tried.
 */
package com.ralnoro.finserv.creditfraud.rules.service.saslog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Represents a SAS log with discernible prolog, body, and epilog
 * sections, each of which may contain error and warning lines.
 *
 * @see SasLogHtmlRenderer
 *
 */
public class SasLog {
    /**
     * Its text begins with "ERROR: ", so the ERROR pattern also matches it; it serves as the regex
     * of ERROR_DEESCALATED, whose lines are neither counted nor listed as problems.
     */
    static final String DEESCALATED_ERROR = "ERROR: Unable to clear or re-assign the library COMPILED because it is still in use";

    private static final List<LineType> PARSER_LINE_TYPES = new ArrayList<LineType>();

    /**
     * Built on the first call, then the same shared list is returned. From declaration order
     * COLORED, DEBUG, ERROR, ERROR_DEESCALATED, INFO, MACRO_STATEMENT, NOTE, WARNING it yields
     * ERROR_DEESCALATED, COLORED, DEBUG, ERROR, MACRO_STATEMENT, WARNING, NOTE, so
     * ERROR_DEESCALATED precedes ERROR, which also matches its text, and WARNING, whose extra
     * patterns begin with "NOTE: ", precedes NOTE.
     */
    static final List<LineType> getParserLineTypes() {

        if (PARSER_LINE_TYPES.isEmpty()) {

            PARSER_LINE_TYPES.addAll(Arrays.asList(LineType.values()));

            PARSER_LINE_TYPES.remove(LineType.ERROR_DEESCALATED);
            PARSER_LINE_TYPES.add(0, LineType.ERROR_DEESCALATED);

            PARSER_LINE_TYPES.remove(LineType.NOTE);
            PARSER_LINE_TYPES.add(LineType.NOTE);

            // INFO has no patterns, so it is left out rather than tried.
            PARSER_LINE_TYPES.remove(LineType.INFO);
        }

        return PARSER_LINE_TYPES;
    }

    private final LogSection prolog;
    private final LogSection body;
    private final LogSection epilog;

    private final Metrics metrics; // encapsulates error and warning counts aggregated over prolog/body/epilog

    private final List<ProblemLine> problemLines = new ArrayList<ProblemLine>();

    private final Integer resultCount;

    private final List<LogSection> sections = new ArrayList<LogSection>();

    /**
     * Null and empty lists are treated alike: that section stays null and is left out of sections,
     * which holds zero to three entries in prolog, body, epilog order.
     */
    SasLog(final List<LogLine> prologLines, final List<LogLine> bodyLines, final List<LogLine> epilogLines,
            final Integer resultCount) {

        this.prolog =
            prologLines != null && !prologLines.isEmpty() ? new LogSection(Context.PROLOG, prologLines) : null;
        if (this.prolog != null) {
            this.sections.add(this.prolog);
        }
        this.body = bodyLines != null && !bodyLines.isEmpty() ? new LogSection(Context.BODY, bodyLines) : null;
        if (this.body != null) {
            this.sections.add(this.body);
        }
        this.epilog =
            epilogLines != null && !epilogLines.isEmpty() ? new LogSection(Context.EPILOG, epilogLines) : null;
        if (this.epilog != null) {
            this.sections.add(this.epilog);
        }
        // Negative counts clamp to zero, for example -3 becomes 0; a null resultCount throws
        // NullPointerException when unboxed for Math.max.
        this.resultCount = Math.max(0, resultCount);
        // Both steps read sections, so they must come after it is filled above.
        this.metrics = determineMetrics();
        initializeProblemLines();
    }

    /**
     * Sums the per-section counts; with no sections the result is 0 errors and 0 warnings.
     */
    Metrics determineMetrics() {

        Integer errorCount = 0;
        Integer warningCount = 0;

        for (final LogSection section : this.sections) {

            final Metrics sectionMetrics = section.getMetrics();
            errorCount += sectionMetrics.errorCount;
            warningCount += sectionMetrics.warningCount;
        }

        return new Metrics(errorCount, warningCount);

    }

    public int getWarningCount() {
        return getMetrics().warningCount;
    }

    Metrics getMetrics() {
        return this.metrics;
    }

    LogSection getProlog() {
        return this.prolog;
    }

    LogSection getBody() {
        return this.body;
    }

    LogSection getEpilog() {
        return this.epilog;
    }

    /**
     * A log without problem lines leaves the list empty, so each call reruns
     * initializeProblemLines, which again adds nothing.
     */
    List<ProblemLine> getProblemLines() {
        if (this.problemLines.isEmpty()) {
            initializeProblemLines();
        }
        return this.problemLines;
    }

    Integer getResultCount() {
        return this.resultCount;
    }

    List<LogSection> getSections() {
        return this.sections;
    }

    static class LogSection {
        final Context context;
        final List<LogLine> lines;
        final Metrics metrics;
        final List<LogLine> problemLines;

        LogSection(final Context context, final List<LogLine> lines) {
            Objects.requireNonNull(context);
            Objects.requireNonNull(lines);
            this.context = context;
            // The section keeps a read-only view over the caller's list rather than a copy.
            this.lines = Collections.unmodifiableList(lines);
            // Both derived values read this.lines, so it is assigned first.
            this.metrics = determineMetrics();
            this.problemLines = determineProblemLines();
        }

        List<LogLine> getLines() {
            return this.lines;
        }

        int getLineCount() {
            return this.lines.size();
        }

        Metrics getMetrics() {
            return this.metrics;
        }

        private Metrics determineMetrics() {
            Integer errorCount = 0;
            Integer warningCount = 0;

            for (final LogLine line : this.lines) {

                // Only the exact ERROR and WARNING types count; ERROR_DEESCALATED, NOTE and the
                // rest fall to default.
                switch (line.getType()) {

                    case ERROR:
                        errorCount++;
                        break;

                    case WARNING:
                        warningCount++;
                        break;

                    default:
                        // nothing
                }
            }

            return new Metrics(errorCount, warningCount);
        }

        /**
         * Picks the same lines that determineMetrics counts, so its size equals errorCount plus
         * warningCount.
         */
        List<LogLine> determineProblemLines() {
            final List<LogLine> answer = new ArrayList<>();

            for (final LogLine logLine : getLines()) {
                final LineType lineType = logLine.getType();
                if (lineType.isError() || lineType.isWarning()) {
                    answer.add(logLine);
                }
            }
            return answer;
        }
    }

    static class LogLine {
        final String text;
        final LineType type;

        LogLine(final LineType type, final String text) {
            this.type = type;
            this.text = text;
        }

        String getText() {
            return this.text;
        }

        LineType getType() {
            return this.type;
        }

        @Override
        public String toString() {
            return "LogLine [type=" + this.type + ", text=" + this.text + "]";
        }
    }

    /**
     * Adds the section's Context to a copied type and text; SasLogHtmlRenderer reads it when
     * linking each anchor to the next problem.
     */
    static class ProblemLine extends LogLine {
        final Context context;

        ProblemLine(final LogLine logLine, final Context context) {
            super(logLine.type, logLine.text);
            this.context = context;
        }

        Context getContext() {
            return this.context;
        }

        @Override
        public String toString() {
            return "ProblemLine [context=" + this.context + "type=" + this.type + ", text=" + this.text + "]";
        }
    }

    enum Context {
        BODY,
        EPILOG,
        PROLOG;
    }

    enum LineType {
        COLORED(Pattern.compile("#[0123456789abcdefABCDEF]{6}: |RED: |GREEN: |BROWN: |BLUE: |NAVY: |PURPLE: |ORANGE: |MAGENTA: ")),
        DEBUG(Pattern.compile("DEBUG \\d+\\s*-?\\s*\\d+\\s*: |DEBUG: ")),
        /**
         * Matches a bare "ERROR: " or "ERROR" with two digit groups, optionally hyphen-separated,
         * then ": ", e.g. "ERROR 22-322: ".
         */
        ERROR(Pattern.compile("ERROR \\d+\\s*-?\\s*\\d+\\s*: |ERROR: ")),
        ERROR_DEESCALATED(Pattern.compile(DEESCALATED_ERROR)),
        INFO(),

        MACRO_STATEMENT(Pattern.compile("MPRINT\\(")),

        // NOTE lines are those that should get parsed last.
        NOTE(Pattern.compile("NOTE \\d+\\s*-?\\s*\\d+\\s*: |NOTE: ")),

        /**
         * Besides "WARNING: " lines, these NOTE messages are typed as warnings, so they are
         * counted and anchored like warnings.
         */
        WARNING(Pattern.compile("WARNING \\d+\\s*-?\\s*\\d+\\s*: |WARNING: "),
                Pattern.compile("NOTE: Variable .* is uninitialized\\."),
                Pattern.compile("NOTE: Missing values were generated as a result of performing an operation on missing values.*"),
                Pattern.compile("NOTE: Character values have been converted to numeric values at the places given by*"),
                Pattern.compile("NOTE: Numeric values have been converted to character values at the places given by*"));

        private final Set<Pattern> patterns;

        LineType(final Pattern... pattern) {

            final List<Pattern> patternList = Arrays.asList(pattern);

            // A HashSet holds the patterns, so iterating them follows no declared order.
            this.patterns = new HashSet<>(patternList);
        }

        Set<Pattern> getPatterns() {
            return this.patterns;
        }

        /**
         * Compares by name, which for an enum is true only for ERROR itself.
         */
        boolean isError() {
            return this.name()
                .equals(ERROR.name());
        }

        boolean isWarning() {
            return this.name()
                .equals(WARNING.name());
        }
    }

    enum LinePrefix {
        ERROR,
        NOTE,
        WARNING;
    }

    /**
     * Rejects null counts with NullPointerException and clamps negatives to zero.
     */
    static class Metrics {
        final Integer errorCount, warningCount;

        Metrics(final Integer errorCount, final Integer warningCount) {
            Objects.requireNonNull(errorCount);
            Objects.requireNonNull(warningCount);

            this.errorCount = Math.max(0, errorCount);
            this.warningCount = Math.max(0, warningCount);
        }
    }

    /**
     * Appends without clearing, so it needs problemLines empty; the constructor calls it once and
     * getProblemLines only while the list is still empty.
     */
    private void initializeProblemLines() {
        for (LogSection section : this.sections) {
            final Context context = section.context;
            for (LogLine sectionProblemLine : section.problemLines) {
                final ProblemLine problemLine = new ProblemLine(sectionProblemLine, context);
                this.problemLines.add(problemLine);
            }
        }
    }

}
