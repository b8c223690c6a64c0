package com.ralnoro.finserv.creditfraud.rules.service.saslog;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Translates SAS parser log entries (lines of text) into HTML-friendly strings.
 * <p>
 * The prolog and epilog sections are hidden by default and can be shown or hidden through toggle links; the body is
 * always displayed. Error and warning lines carry anchors so that each problem can link to the next one.
 *
 * @see SasLog.LogSection
 * @see LogLineRenderer
 * @see SasLog.LineType
 */
public class SasLogHtmlRenderer {

   /**
    * Produces the sequence of anchor ids given to error and warning lines.
    */
   static class AnchorIdFactory {

      private int count = 0;

      /**
       * @return the auto-incremented count
       */
      int getCount() {
         return count;
      }

      /**
       * @return the next anchor id in sequence.
       */
      String next() {
         // Returns the current count, then increments it. The first call returns "warnerr0", and a
         // following peek() gives "warnerr1".
         return ANCHOR_ID_PREFIX + (count++);
      }

      /**
       * @return the anchor id that the following call of {@link #next()} will return.
       */
      String peek() {
         return ANCHOR_ID_PREFIX + count;
      }
   }

   /**
    * A list of HTML elements and strings used while rendering a log—in addition to the inner content of the log's {@link SasLog.LogSection}s.
    */
   enum HTML {

      DIV_CLOSE("</div>"), DIV_OPEN("<div>"),

      EPILOG_DIV_OPEN("<div id=\"epilog\" style=\"display:none\">"), PRE_CLOSE("</pre>"), PRE_OPEN("<pre>"),

      PROLOG_DIV_OPEN("<div id=\"prolog\" style=\"display:none\">");

      final String code;

      private HTML(final String code) {
         this.code = code;
      }
   }

   /**
    * The summary lines shown with the prolog toggle.
    */
   enum Summary {

      /**
       * Typed ERROR or WARNING so getIntroLineRenderer gives the summary a problem renderer with a
       * link.
       */
      ERRORS(new SasLog.LogLine(SasLog.LineType.ERROR, "ERROR: Errors encountered.")),

      ERRORS_AND_WARNINGS(new SasLog.LogLine(SasLog.LineType.ERROR, "ERROR: Errors and warnings encountered.")),

      NO_ERROR_OR_WARNING(new SasLog.LogLine(SasLog.LineType.NOTE, "NOTE: No errors or warnings encountered.")),

      WARNINGS(new SasLog.LogLine(SasLog.LineType.WARNING, "WARNING: Warnings encountered."));

      final SasLog.LogLine line;

      Summary(final SasLog.LogLine line) {
         this.line = line;
      }
   }

   static final String ANCHOR_ID_PREFIX = "warnerr";

   /**
    * Produces the anchor ids of error and warning lines.
    */
   private final AnchorIdFactory anchorIdfactory = new AnchorIdFactory();

   /**
    * Represents the parsing of a log file.
    */
   private final SasLog log;

   /**
    * Starts before the first problem. Neither this nor anchorIdfactory is ever reset, so a second
    * render() on one instance continues where the first left off.
    */
   private int problemIndex = -1; // used when obtaining the ProblemLines

   /**
    * Provides the framework for rendering a SAS log
    *
    * @param sasLog
    *           the log object which contains all the desired info
    */
   public SasLogHtmlRenderer(final SasLog sasLog) {
      log = sasLog;
   }

   /**
    * Renders the corresponding SAS log in a complete list (including prolog and epilog) suitable for iterative string output.
    *
    * @return the rendered log
    */
   public List<String> render() {
      final List<String> answer = new ArrayList<>();
      if (log.getProlog() != null) {
         // The intro line is rendered before any log line, so its peek() sees the first problem's
         // id.
         answer.add(render1stPrologToggle(log.getMetrics()));
         answer.addAll(renderProlog());
         answer.add(render2ndPrologToggle());
      }
      if (log.getBody() != null) {
         answer.addAll(renderBody());
      }
      if (log.getEpilog() != null) {
         answer.add(render1stEpilogToggle());
         answer.addAll(renderEpilog());
         answer.add(render2ndEpilogToggle());
      }
      return answer;
   }

   /**
    * Render as a single string.
    *
    * @return the full HTML-friendly string presentation of this log.
    */
   public String renderAsString() {
      // Lines are joined with "\n", and a log with no sections gives an empty string.
      return StringUtils.collectionToDelimitedString(render(), "\n");
   }

   /**
    * Prepares the "Show prolog" toggle together with the summary line of the log.
    */
   String render1stPrologToggle(final SasLog.Metrics metrics) {
      // The "Show" link starts visible and the "Hide" link hidden, while the prolog div itself
      // starts with display:none.
      return renderPrologToggle("prologToggle1", "Show prolog", true, renderIntroLine(metrics));
   }

   /**
    * Prepares a prolog toggle link.
    *
    * @param id
    *           the id of the link
    * @param text
    *           the description of the link that may be clicked
    * @param isVisible
    *           whether or not to place the link in view
    * @param additionalInfo
    *           text appended after the link, if not {@code null}
    */
   String renderPrologToggle(final String id, final String text, final boolean isVisible, final String additionalInfo) {
      final StringBuilder sb = new StringBuilder("<div>\n<pre>\n<a id=\"").append(id).append(
            "\" href=\"javascript:void(0);\" onclick=\"Prolog.toggleDisplay(); return false;\" style=\"display:").append(isVisible ? "block" : "none").append("\">").append(text)
            .append("</a>\n");
      if (additionalInfo != null) {
         sb.append(additionalInfo);
      }
      // a closing anchor tag follows the closed div
      sb.append("</pre>\n</div>").append("</a>\n");
      return sb.toString();
   }

   /**
    * Renders the summary line for the log.
    */
   String renderIntroLine(final SasLog.Metrics metrics) {
      return getIntroLineRenderer(getIntroLine(metrics)).render();
   }

   /**
    * Dynamically selects the appropriate renderer to process the summary line.
    */
   LogLineRenderer getIntroLineRenderer(final SasLog.LogLine line) {

      switch (line.getType()) {
      case ERROR:
         // peek() does not advance the counter, so the summary points at the id the first problem
         // line will receive.
         return new ErrorRenderer(line, ANCHOR_ID_PREFIX, anchorIdfactory.peek(), getNextProblemContext());
      case WARNING:
         return new WarningRenderer(line, ANCHOR_ID_PREFIX, anchorIdfactory.peek(), getNextProblemContext());
      default:
         return new NoteRenderer(line);
      }
   }

   /**
    * Identifies the summarization of a SAS Log.
    * @param metrics
    *           the metrics
    */
   SasLog.LogLine getIntroLine(final SasLog.Metrics metrics) {
      SasLog.LogLine answer = Summary.NO_ERROR_OR_WARNING.line;
      final int errorCount = metrics.errorCount;
      final int warningCount = metrics.warningCount;
      // For example, 2 errors and 0 warnings give ERRORS, while 0 and 0 give NO_ERROR_OR_WARNING.
      if (errorCount > 0) {
         if (warningCount > 0) {
            answer = Summary.ERRORS_AND_WARNINGS.line;
         } else {
            answer = Summary.ERRORS.line;
         }
      } else {
         if (warningCount > 0) {
            answer = Summary.WARNINGS.line;
         }
      }
      return answer;
   }

   List<String> renderProlog() {
      return renderSection(log.getProlog(), HTML.PROLOG_DIV_OPEN.code, HTML.DIV_CLOSE.code);
   }

   /**
    * Prepares 2 of 2 prolog toggle links.
    *
    * @see #renderPrologToggle
    */
   String render2ndPrologToggle() {
      return renderPrologToggle("prologToggle2", "Hide prolog", false, null);
   }

   List<String> renderBody() {
      return renderSection(log.getBody());
   }

   /**
    * Prepares 1 of 2 epilog toggle links.
    *
    * @see #renderEpilogToggle
    */
   String render1stEpilogToggle() {
      return renderEpilogToggle("epilogToggle1", "Show epilog", true);
   }

   /**
    * Prepares an epilog toggle link.
    */
   String renderEpilogToggle(final String id, final String text, final boolean isVisible) {
      return new StringBuilder().append("<div>\n<pre>\n").append(
            "<a id=\"").append(id).append("\" href=\"javascript:void(0);\" onclick=\"Epilog.toggleDisplay(); return false;\" style=\"display:").append(isVisible ? "block" : "none").append("\">")
            .append(text)
            .append("</a>\n</pre>\n</div>").toString();

   }

   List<String> renderEpilog() {
      return renderSection(log.getEpilog(), HTML.EPILOG_DIV_OPEN.code, HTML.DIV_CLOSE.code);
   }

   /**
    * Prepares 2 of 2 epilog toggle links.
    *
    * @see #renderEpilogToggle
    */
   String render2ndEpilogToggle() {
      return renderEpilogToggle("epilogToggle2", "Hide epilog", false);
   }

   /**
    * Renders sections of the log.
    *
    * @param section
    *           the LogSection
    *
    * @return all lines which are renderable
    */
   List<String> renderSection(final SasLog.LogSection section) {
      // The body uses a plain div, so unlike the prolog and epilog it is always shown.
      return renderSection(section, HTML.DIV_OPEN.code, HTML.DIV_CLOSE.code);
   }

   List<String> renderSection(final SasLog.LogSection section, final String prefix, final String suffix) {
      final List<String> answer = new ArrayList<>();
      answer.add(prefix);
      answer.add(HTML.PRE_OPEN.code);
      // Every line is rendered, so each ERROR and WARNING line uses up exactly one anchor id and
      // one problem context.
      for (final SasLog.LogLine line : section.getLines()) {
         answer.add(renderLine(line));
      }
      answer.add(HTML.PRE_CLOSE.code);
      answer.add(suffix);
      return answer;
   }

   /**
    * Returns the rendered line.
    *
    * @param line the desired LogLine
    *
    * @return the output string
    */
   String renderLine(final SasLog.LogLine line) {
      return getRenderer(line).render();
   }

   /**
    * Selects the renderer which translates a SAS log line into HTML.
    *
    * @param line
    *           contains both its original text and its type
    *
    * @return the renderer specific to the line's {@code LineType}
    */
   LogLineRenderer getRenderer(final SasLog.LogLine line) {

      switch (line.getType()) {
      case ERROR:
         // Arguments are evaluated left to right, so next() claims this line's id before peek()
         // names the following problem's id. For example, the third problem line gets "warnerr2"
         // and links to "warnerr3".
         return new ErrorRenderer(line, anchorIdfactory.next(), anchorIdfactory.peek(), getNextProblemContext());
      case WARNING:
         return new WarningRenderer(line, anchorIdfactory.next(), anchorIdfactory.peek(), getNextProblemContext());
      case NOTE:
         return new NoteRenderer(line);
      case COLORED:
         return new ColoredLineRenderer(line);
      case DEBUG:
         return new DebugRenderer(line);
      case DEBUG_ESTIMATION:
         return new DebugEstimationRenderer(line);
      case ERROR_DEESCALATED:
         return new ErrorDeescalatedRenderer(line);
      case MACRO_STATEMENT:
         return new MacroStatementRenderer(line);
      // Any other type falls back to the plain renderer.
      default:
         return new LogLineRenderer(line);
      }
   }

   /**
    * Moves on one problem per call and returns null once all have been used. Calls must therefore
    * come in log order, which is the order render() makes them.
    */
   SasLog.Context getNextProblemContext() {
      return problemIndex < (log.getProblemLines().size() - 1) ? log.getProblemLines().get(++problemIndex).context : null;
   }
}
