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
 * Organizes the lines of a SAS parser log in a convenient manner.
 * <p>
 * SasLogs are broken down into the following sections: Prolog, Body, and Epilog. Each section is optional; empty
 * sections are omitted.
 * <p>
 * <b>Log Processing Summary</b>
 * <ul>
 * <li>Each {@link LogSection} will contain all desired LogLines.
 * <li>Each desired LogLine will have a {@link LineType}.
 * <li>Each {@code LineType} will have a pattern—or a set of patterns—associated with it.
 * <li>These patterns are available through {@link LineType#getPatterns() getPatterns()}.
 * </ul>
 */
public class SasLog {

   final static String DEESCALATED_ERROR = "ERROR: Unable to clear or re-assign the library COMPILED because it is still in use";

   /**
    * A {@code LineType} is an enum which represents the types of log lines (aka, log entries) that make up the parser
    * logs. Each LineType contains the {@link Pattern Patterns} which help determine into which {@code LineType} bucket
    * the {@link LogLine} should be placed.
    */
   public enum LineType {

      /**
       * The two groups hold the fired and processed counts. For example, "... fired:processed in
       * the OSE: 40 : 1000" gives 40 and 1000.
       */
      TX_FIRED_PROCESSED_RATIO(java.util.regex.Pattern.compile("NOTE:.*\\s+Transactions ratio fired:processed in the OSE:\\s+(\\d+)\\s*:\\s*(\\d+)")),

      COLORED(java.util.regex.Pattern.compile("#[0123456789abcdefABCDEF]{6}: |RED: |GREEN: |BROWN: |BLUE: |NAVY: |PURPLE: |ORANGE: |MAGENTA: ")),

      /**
       * Accepts a bare "DEBUG: " prefix, or two numbers optionally split by a dash, such as "DEBUG
       * 12-345: ".
       */
      DEBUG(java.util.regex.Pattern.compile("DEBUG \\d+\\s*-?\\s*\\d+\\s*: |DEBUG: ")),

      DEBUG_ESTIMATION(java.util.regex.Pattern.compile("DEBUG.*?-Priming/Maturation*")),

      ERROR(java.util.regex.Pattern.compile("ERROR \\d+\\s*-?\\s*\\d+\\s*: |ERROR: ")),

      ERROR_DEESCALATED(java.util.regex.Pattern.compile(DEESCALATED_ERROR)),

      INFO,

      MACRO_STATEMENT(java.util.regex.Pattern.compile("MPRINT\\(")),

      NOTE(java.util.regex.Pattern.compile("NOTE \\d+\\s*-?\\s*\\d+\\s*: |NOTE: ")),

      /**
       * These NOTE-prefixed lines are classed as warnings, so they add to the warning count.
       */
      WARNING(java.util.regex.Pattern.compile("WARNING \\d+\\s*-?\\s*\\d+\\s*: |WARNING: "), java.util.regex.Pattern.compile("NOTE: Variable .* is uninitialized\\."),
            java.util.regex.Pattern.compile("NOTE: Missing values were generated as a result of performing an operation on missing values.*"),
            java.util.regex.Pattern.compile("NOTE: Character values have been converted to numeric values at the places given by*"),
            java.util.regex.Pattern.compile("NOTE: Numeric values have been converted to character values at the places given by*"));

      private final Set<java.util.regex.Pattern> patterns;

      private LineType(final java.util.regex.Pattern... patterns) {
         // Patterns of one type are kept unordered, so no pattern may rely on being tried before
         // another of the same type.
         this.patterns = new HashSet<>(Arrays.asList(patterns));
      }

      /** Returns a set holding the {@link Pattern}(s) specifically associated with this line type. */
      Set<java.util.regex.Pattern> getPatterns() {
         return patterns;
      }

      /** @return whether or not this is a DEBUG line type */
      public boolean isDebug() {
         return this == DEBUG;
      }

      /** @return whether or not this is the DEBUG_ESTIMATION line type */
      public boolean isDebugEstimation() {
         return this == DEBUG_ESTIMATION;
      }

      /** @return whether or not this is an ERROR line type */
      public boolean isError() {
         return this == ERROR;
      }

      /** @return whether or not this is a WARNING line type */
      public boolean isWarning() {
         return this == WARNING;
      }
   }

   /**
    * Represents the prefixes of SAS log problem and note lines.
    */
   enum LinePrefix {

      ERROR, NOTE, WARNING;
   }

   /**
    * Represents the 3 primary Contexts that a log block can reside in.
    */
   enum Context {

      BODY, EPILOG, PROLOG;
   }

   /**
    * LogLines are single lines of a SAS log, consisting of a {@link SasLog.LineType LineType} and the {@code String}
    * of actual text. It is the {@link SasLog.LineType LineType} which dictates the correct way to handle that
    * particular {@code String}.
    */
   static class LogLine {

      final String text;
      final LineType type;

      LogLine(final LineType type, final String text) {
         this.type = type;
         this.text = text;
      }

      /** {@inheritDoc} */
      @Override
      public String toString() {
         return "LogLine [type=" + type + ", text=" + text + "]";
      }

      /** @return the text */
      public String getText() {
         return text;
      }

      /** @return the type */
      public LineType getType() {
         return type;
      }
   }

   /**
    * A section of the log together with its metrics, problem lines and debug lines.
    */
   static class LogSection {

      final Context context;
      final List<LogLine> lines;
      final Metrics metrics;
      final List<LogLine> problemLines;
      final List<LogLine> debugLines;

      LogSection(final Context context, final List<LogLine> lines) {
         Objects.requireNonNull(context);
         Objects.requireNonNull(lines);
         this.context = context;
         // This is a read-only view, and the counts and sublists below are fixed here. Later
         // changes to the caller's list still show through getLines().
         this.lines = Collections.unmodifiableList(lines);
         // Lines must be assigned before these calls, because each of them reads them.
         metrics = determineMetrics();
         problemLines = determineProblemLines();
         debugLines = determineDebugLines();
      }

      /** @return the lines */
      List<LogLine> getLines() {
         return lines;
      }

      /**
       * @return the number of lines in this LogSection.
       */
      int getLineCount() {
         return lines.size();
      }

      /** @return the metrics */
      Metrics getMetrics() {
         return metrics;
      }

      /**
       * Only ERROR and WARNING are counted; ERROR_DEESCALATED, DEBUG and NOTE lines are not.
       */
      private Metrics determineMetrics() {
         Integer errorCount = 0;
         Integer warningCount = 0;
         for (final LogLine line : lines) {
            switch (line.getType()) {
            case ERROR:
               errorCount++;
               break;
            case WARNING:
               warningCount++;
               break;
            default:
            }
         }
         return new Metrics(errorCount, warningCount);
      }

      /**
       * @return a list with all DEBUG and DEBUG_ESTIMATION {@link LogLine}s included.
       */
      List<LogLine> determineDebugLines() {
         final List<LogLine> answer = new ArrayList<>();
         for (final LogLine logLine : getLines()) {
            final LineType lineType = logLine.getType();
            if (lineType.isDebug() || lineType.isDebugEstimation()) {
               answer.add(logLine);
            }
         }
         return answer;
      }

      /**
       * @return a list with all error and warning {@link LogLine}s included.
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

      /** {@inheritDoc} */
      @Override
      public String toString() {
         return String.valueOf(getLines());
      }
   }

   /**
    * Keeps track of this log's warnings and errors.
    */
   static class Metrics {

      final Integer errorCount;
      final Integer warningCount;

      /**
       * Constructor for the Metrics instance; negative counts are stored as 0.
       *
       * @param errorCount
       *           the number of errors
       * @param warningCount
       *           the number of warnings
       */
      Metrics(final Integer errorCount, final Integer warningCount) {
         Objects.requireNonNull(errorCount);
         Objects.requireNonNull(warningCount);
         // Null counts are rejected, and negative counts are stored as 0. For example, (-3, 2) is
         // kept as (0, 2).
         this.errorCount = Math.max(0, errorCount);
         this.warningCount = Math.max(0, warningCount);
      }
   }

   /**
    * Extends the functionality of a {@link LogLine}. The added effect of a {@link ProblemLine} is a specified {@link
    * SasLog.Context Context}.
    */
   public static class ProblemLine extends LogLine {

      final Context context;

      ProblemLine(final LogLine logLine, final Context context) {
         super(logLine.type, logLine.text);
         this.context = context;
      }

      /** @return the Context */
      Context getContext() {
         return context;
      }

      /** {@inheritDoc} */
      @Override
      public String toString() {
         return "ProblemLine [context=" + context + "type=" + type + ", text=" + text + "]";
      }
   }

   /**
    * A {@link LogLine} of a DEBUG or DEBUG_ESTIMATION type.
    */
   public static class DebugLine extends LogLine {

      DebugLine(final LogLine logLine) {
         super(logLine.type, logLine.text);
      }
   }

   /**
    * A list of the {@link LineType}s parsed by the Log Parser, filled lazily by {@link #getParserLineTypes()}.
    */
   private static final List<LineType> PARSER_LINE_TYPES = new ArrayList<>();

   /**
    * Returns a list holding the {@link LineType}s in the order they are to be tried: ERROR_DEESCALATED first,
    * DEBUG_ESTIMATION before DEBUG, NOTE last, and without INFO.
    */
   static final List<LineType> getParserLineTypes() {
      // Built on the first call; every later call returns this same list.
      if (PARSER_LINE_TYPES.isEmpty()) {
         PARSER_LINE_TYPES.addAll(Arrays.asList(SasLog.LineType.values()));
         PARSER_LINE_TYPES.remove(LineType.ERROR_DEESCALATED);
         // Moved to the front so it is tried before ERROR, whose "ERROR: " pattern also matches
         // this text.
         PARSER_LINE_TYPES.add(0, LineType.ERROR_DEESCALATED);
         final int debugIndex = PARSER_LINE_TYPES.indexOf(LineType.DEBUG);
         final int debugEstimationIndex = PARSER_LINE_TYPES.indexOf(LineType.DEBUG_ESTIMATION);
         // Swapped only when DEBUG comes first, so DEBUG_ESTIMATION lines, which may also carry a
         // DEBUG prefix, are tried before the generic DEBUG patterns.
         if (debugIndex < debugEstimationIndex) {
            Collections.swap(PARSER_LINE_TYPES, debugIndex, debugEstimationIndex);
         }
         PARSER_LINE_TYPES.remove(LineType.NOTE);
         // Moved last so the NOTE-prefixed WARNING patterns and the transaction ratio note are
         // tried before the generic "NOTE: " pattern.
         PARSER_LINE_TYPES.add(LineType.NOTE);
         // INFO has no patterns to try.
         PARSER_LINE_TYPES.remove(LineType.INFO);
      }
      return PARSER_LINE_TYPES;
   }

   private final LogSection prolog;
   private final LogSection body;
   private final LogSection epilog;

   private final Metrics metrics;
   private final List<ProblemLine> problemLines = new ArrayList<>();
   private final List<DebugLine> debugLines = new ArrayList<>();
   private final Integer resultCount;
   private final List<LogSection> sections = new ArrayList<>();

   // next two values are stored within the TX Fired/Processed note
   private final int totalTxProcessed;
   private final int totalTxFired;

   /**
    * Takes the lists of lines representing a SAS parser log and produces the corresponding SasLog object.
    *
    * @param prologLines
    *           the introduction (prolog) of the log
    * @param bodyLines
    *           all log entries
    * @param epilogLines
    *           the conclusion (epilog) of the log
    */
   SasLog(final List<LogLine> prologLines, final List<LogLine> bodyLines, final List<LogLine> epilogLines, final Integer resultCount,
         final Integer totalTxProcessed, final Integer totalTxFired) {

      // Null or empty input gives a null section, which is left out of sections. Sections stay in
      // prolog, body, epilog order.
      prolog = ((prologLines == null) || prologLines.isEmpty()) ? null : new LogSection(Context.PROLOG, prologLines);
      if (prolog != null) {
         sections.add(prolog);
      }
      body = ((bodyLines == null) || bodyLines.isEmpty()) ? null : new LogSection(Context.BODY, bodyLines);
      if (body != null) {
         sections.add(body);
      }
      epilog = ((epilogLines == null) || epilogLines.isEmpty()) ? null : new LogSection(Context.EPILOG, epilogLines);
      if (epilog != null) {
         sections.add(epilog);
      }
      // A null count throws NullPointerException on unboxing, and negatives are stored as 0.
      this.resultCount = Math.max(0, resultCount);
      this.totalTxProcessed = Math.max(0, totalTxProcessed);
      this.totalTxFired = Math.max(0, totalTxFired);

      // Must follow the section setup above, since both calls read sections.
      metrics = determineMetrics();
      // Filled here; getProblemLines refills only while the list is empty, so lines are never
      // added twice.
      initializeProblemLines();
   }

   Metrics determineMetrics() {
      Integer errorCount = 0;
      Integer warningCount = 0;
      for (final LogSection section : sections) {
         final Metrics sectionMetrics = section.getMetrics();
         // Sums only the sections that are present; absent ones add nothing.
         errorCount += sectionMetrics.errorCount;
         warningCount += sectionMetrics.warningCount;
      }
      return new Metrics(errorCount, warningCount);
   }

   /**
    * @return the warningCount
    */
   public int getWarningCount() {
      return getMetrics().warningCount;
   }

   /**
    * @return the errorCount
    */
   public int getErrorCount() {
      return getMetrics().errorCount;
   }

   /** @return the metrics */
   Metrics getMetrics() {
      return metrics;
   }

   /** @return the prolog */
   LogSection getProlog() {
      return prolog;
   }

   /** @return the body */
   public LogSection getBody() {
      return body;
   }

   /** @return the epilog */
   LogSection getEpilog() {
      return epilog;
   }

   /**
    * @return a list with all debug and debug estimation LogLines.
    */
   public List<DebugLine> getDebugLines() {
      // Built on the first request. For a log with no debug lines, the loop reruns on every call
      // and adds nothing.
      if (debugLines.isEmpty()) {
         initializeDebugLines();
      }
      return debugLines;
   }

   /**
    * @return a list with all error (and warning) LogLines.
    */
   public List<ProblemLine> getProblemLines() {
      if (problemLines.isEmpty()) {
         initializeProblemLines();
      }
      return problemLines;
   }

   /**
    * @return the resultCount
    */
   public Integer getResultCount() {
      return resultCount;
   }

   /**
    * @return the totalTxProcessed
    */
   public Integer getTotalTxProcessed() {
      return totalTxProcessed;
   }

   /**
    * @return the totalTxFired
    */
   public Integer getTotalTxFired() {
      return totalTxFired;
   }

   List<LogSection> getSections() {
      return sections;
   }

   /**
    * For each {@link SasLog.LogSection}, finds each problem line in that section and adds it to this SasLog's list
    * of problems.
    */
   private void initializeProblemLines() {
      // Problems are listed prolog, body, epilog, the same order in which SasLogHtmlRenderer
      // renders the sections.
      for (final LogSection section : sections) {
         final Context context = section.context;
         for (final LogLine sectionProblemLine : section.problemLines) {
            final ProblemLine problemLine = new ProblemLine(sectionProblemLine, context);
            problemLines.add(problemLine);
         }
      }
   }

   /**
    * For each {@link SasLog.LogSection}, finds each debug line in that section and adds it to this SasLog's list of
    * debug lines.
    */
   private void initializeDebugLines() {
      for (final LogSection section : sections) {
         for (final LogLine sectionDebugLine : section.debugLines) {
            final DebugLine debugLine = new DebugLine(sectionDebugLine);
            debugLines.add(debugLine);
         }
      }
   }
}
