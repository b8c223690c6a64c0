/*
 * Splits a SAS log, or a flat log marked with __END_PROLOG__ and __BEGIN_EPILOG__ lines, into
 * prolog, body and epilog, tags every line with a line type, reads the result count, and packs
 * everything into a SasLog. parse() drives the work: getSectionDelimiterIndexes finds the
 * delimiter positions, getSectionsRanges turns them into inclusive ranges, and pasreIntoSections
 * turns those into subList views of the stored list. Each view is then classified line by line
 * through parseLine, and the count comes from the first __RESULTS_COUNT__ line anywhere in the
 * log. A non-empty log with no delimiters is all prolog, with an empty body and epilog.
 */
package com.ralnoro.finserv.creditfraud.rules.service.saslog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public class SasLogParser {

    /**
     * Kept as given, not copied; every section list from pasreIntoSections is a subList view of
     * it, so later changes to the caller's list show through.
     */
    private final List<String> lines;

    SasLogParser(List<String> logLines) {
        // A null list fails here with NullPointerException rather than later during parsing.
        Objects.requireNonNull(logLines);
        this.lines = logLines;         
    }

    public SasLogParser(String[] lines) {
        // Arrays.asList wraps the array without copying, so the parser reads the caller's array
        // directly.
        this(Arrays.asList(lines));
    }

    /**
     * Parse @code{lines} into three sections (prolog, body, epilog), classify each line of every section by its
     * @code{LineType} and read the result count from the @code{__RESULTS_COUNT__} line.
     */
    public SasLog parse() {
            
        // Either three nulls for an empty log or three lists, possibly empty, for a non-empty one.
        List<List<String>> sectionsLines = pasreIntoSections();
        
        List<String> prologLines =  sectionsLines.get(0);
        List<String> bodyLines   =  sectionsLines.get(1);
        List<String> epilogLines =  sectionsLines.get(2);
        
        // Scans the whole log, not only the epilog, so a count line in any section is found.
        Integer resultCount = parseResultCount(this.lines);
        
        // The null checks matter only for an empty log, where all three sections come back null
        // and the SasLog receives null lists.
        List<SasLog.LogLine> parsedPrologLines   = (prologLines != null) ? parseSectionLines(prologLines) : null;
        List<SasLog.LogLine> parsedBodyLines     = (bodyLines != null)   ? parseSectionLines(bodyLines)   : null;
        List<SasLog.LogLine> parsedEpilogLines   = (epilogLines != null) ? parseSectionLines(epilogLines) : null;

        return new SasLog(
            parsedPrologLines,
            parsedBodyLines,
            parsedEpilogLines,
            resultCount);
    }

    Integer parseResultCount(List<String> epilogLines) {
        String resultCountLine = this.getResultCountLine(epilogLines);
        return this.parseResultCount(resultCountLine);
    }

    /**
     * Prefix match: the first line starting with the tag wins and later ones are ignored; null
     * when none matches.
     */
    String getResultCountLine(List<String> epilogLines) {
        for (String line : epilogLines) {
            if (line.startsWith(SfmTag.RESULT_COUNT.indicator)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Takes the text after the tag, trims it and parses it, so "__RESULTS_COUNT__ 42" yields 42. A
     * null or empty line yields 0, and any non-numeric text after the tag makes parseInt throw
     * NumberFormatException.
     */
    Integer parseResultCount(String line) {
        return (line != null && !line.isEmpty()) 
            ? Integer.parseInt(line.substring(SfmTag.RESULT_COUNT.indicator.length()).trim()) 
            : 0;
        }

    /**
     * Given @code{lines}, this method will return Prolog, Body, and Epilog sections' lines.
     * 
     *  The method is handles both actual SAS logs and the old (flat) SFM logs.
     *  The flat SFM logs are flat text files with three special delimited lines:
     *  <nl>
     *  a) __END_PROLOG__
     *  b) __BEGIN_EPILOG__
     *  c) __RESULTS_COUNT__ = /&lt;&lt;counts&gt;&gt;/
     *  <nl> 
     *  For backwards compability, this method will consider files without delimiters to have no body and no epilog 
     *  but containing all in prolog.
     */
    List<List<String>> pasreIntoSections() {
        // An empty log gives three null sections rather than empty lists, and parse() passes those
        // nulls on.
        if (this.lines.isEmpty()) {
            return Arrays.asList(null, null, null);
        }

        List<SectionRange> sectionsRanges = this.getSectionsRanges();

        SectionRange prologSectionRange = sectionsRanges.get(0);
        // Ranges hold inclusive end indexes, hence the +1 for subList's exclusive end; a range of
        // (0, -1) becomes subList(0, 0), an empty list.
        List<String> prologLines = this.lines.subList(prologSectionRange.beginIndex, prologSectionRange.endIndex + 1);

        SectionRange bodySectionRange = sectionsRanges.get(1);
        List<String> bodyLines = this.lines.subList(bodySectionRange.beginIndex, bodySectionRange.endIndex + 1);

        SectionRange epilogSectionRange = sectionsRanges.get(2);
        List<String> epilogLines = this.lines.subList(epilogSectionRange.beginIndex, epilogSectionRange.endIndex + 1);

        return Arrays.asList(prologLines, bodyLines, epilogLines);
    }

    static class SectionRange {
        final int beginIndex;
        final int endIndex;

        private SectionRange(int beginIndex, int endIndex) {
            this.beginIndex = beginIndex;
            this.endIndex = endIndex;
        }
    }

    /**
     * Exact whole-line equality and first occurrence only; a delimiter with extra spaces is not
     * recognised and gives -1.
     */
    private int getLineIndex(String line) {
        int n = this.lines.size();

        for (int i = 0; i < n; i++) {
            if (this.lines.get(i).equals(line)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: for the seven lines [a, __END_PROLOG__, b, c, __BEGIN_EPILOG__, d,
     * __RESULTS_COUNT__ 3] the delimiters sit at 1 and 4, giving prolog (0,0)=[a], body
     * (2,3)=[b,c] and epilog (5,6)=[d, count line]; the delimiter lines belong to no section.
     */
    List<SectionRange> getSectionsRanges() {
        int totalLineCount = this.lines.size();
        List<Integer> sectionDelimiterIndexes = getSectionDelimiterIndexes(totalLineCount);

        // calculate prolog section range
        int prologEndDelimiterIndex = sectionDelimiterIndexes.get(0);
        int prologBeginIndex = 0;
        // Math.max keeps the end from dropping below 0 when __END_PROLOG__ is the first line,
        // which leaves that delimiter line itself as a one-line prolog.
        int prologEndIndex = Math.max(prologBeginIndex, prologEndDelimiterIndex - 1);
        SectionRange prologSectionRange = new SectionRange(prologBeginIndex, prologEndIndex);

        // calculate body section range
        int epilogBeginDelimiterIndex = sectionDelimiterIndexes.get(1);
        boolean isEpilogBeginDelimiterIndexUnknown = (epilogBeginDelimiterIndex == -1);
        SectionRange bodySectionRange = null;
        // The indexes are equal when only __BEGIN_EPILOG__ exists, because
        // getSectionDelimiterIndexes copies its index into the prolog end; the body is then empty.
        if (prologEndDelimiterIndex == epilogBeginDelimiterIndex) {
            // there is no body
            bodySectionRange = new SectionRange(0, -1);
        } else {
            // With no delimiters the prolog end is the line count n, so the body begins at n and
            // ends at n-1, which makes it empty.
            int bodyBeginIndex = Math.min(totalLineCount, prologEndDelimiterIndex + 1);
            int bodyEndIndex = isEpilogBeginDelimiterIndexUnknown
                ? totalLineCount - 1
                : Math.max(bodyBeginIndex, epilogBeginDelimiterIndex - 1);
            bodySectionRange = new SectionRange(bodyBeginIndex, bodyEndIndex);
        }

        //calculate epilog section range
        SectionRange epilogSectionRange = null;
        // Without __BEGIN_EPILOG__ the epilog is empty and the body runs to the last line.
        if (isEpilogBeginDelimiterIndexUnknown) {
            epilogSectionRange = new SectionRange(0, -1);
        } else {
            // Math.min caps the start at the line count, so a __BEGIN_EPILOG__ on the last line
            // yields an empty epilog instead of an out-of-range subList.
            int epilogBeginIndex = Math.min(totalLineCount, epilogBeginDelimiterIndex + 1);
            int epilogEndIndex = totalLineCount - 1;
            epilogSectionRange = new SectionRange(epilogBeginIndex, epilogEndIndex);
        }

        return Arrays.asList(prologSectionRange, bodySectionRange, epilogSectionRange);
    }

    /**
     * Returns [prolog end, epilog begin]. A missing __END_PROLOG__ takes the epilog delimiter's
     * index, or the line count when both delimiters are missing; a missing __BEGIN_EPILOG__ stays
     * -1.
     */
    List<Integer> getSectionDelimiterIndexes(int totalLineCount) {
        int prologEndDelimiterIndex = getLineIndex(SfmTag.END_PROLOG.indicator);
        int epilogBeginDelimiterIndex = getLineIndex(SfmTag.BEGIN_EPILOG.indicator);
        if (prologEndDelimiterIndex == -1) {
            if (epilogBeginDelimiterIndex != -1) {
                prologEndDelimiterIndex = epilogBeginDelimiterIndex;
            } else {
                prologEndDelimiterIndex = totalLineCount;
            }
        }

        return Arrays.asList(prologEndDelimiterIndex, epilogBeginDelimiterIndex);
    }

    List<SasLog.LogLine> parseSectionLines(List<String> lines) {
        List<SasLog.LogLine> answer = new ArrayList<>();

        for (String line : lines) {
            answer.add(this.parseLine(line));
        }
        return answer;
    }

    /**
     * Types are tried in getParserLineTypes order, and each type's patterns in their own order.
     * lookingAt needs a match only at the start of the line, and the first hit wins, so reordering
     * types changes results; a line matching nothing becomes INFO.
     */
    SasLog.LogLine parseLine(String line) {

        for (SasLog.LineType lineType : SasLog.getParserLineTypes()) {
            for (Pattern pattern : lineType.getPatterns()) {
                if (pattern.matcher(line).lookingAt()) {
                    return new SasLog.LogLine(lineType, line);
                }
            }
        }
        return new SasLog.LogLine(SasLog.LineType.INFO, line);
    }

    /**
     * Represents special tags in flat log files.
     */
    enum SfmTag {
        /**
         * END_PROLOG and BEGIN_EPILOG must equal a whole line, while RESULT_COUNT is matched as a
         * line prefix followed by the number.
         */
        BEGIN_EPILOG("__BEGIN_EPILOG__"), END_PROLOG("__END_PROLOG__"), RESULT_COUNT("__RESULTS_COUNT__");

        final String indicator;

        SfmTag(String indicator) {
            this.indicator = indicator;
        }
    }

}
