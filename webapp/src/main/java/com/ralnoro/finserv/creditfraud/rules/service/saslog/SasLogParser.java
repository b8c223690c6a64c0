/*
 * Splits a list of log lines into prolog, body and epilog sections at marker lines, classifies
 * each line as a LineType, and builds a SasLog that also carries a result count and a two-number
 * ratio. parse() calls pasreIntoSections, which asks getSectionsRanges for inclusive index ranges;
 * those ranges come from marker positions found by getSectionDelimiterIndexes through
 * getLineIndex. The sections are subList views of the constructor's list. The count and the ratio
 * are searched across all lines, and parseLine tries SasLog's parser line types in order.
 */
package com.ralnoro.finserv.creditfraud.rules.service.saslog;

import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog.LineType;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog.LogLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SasLogParser {
    /**
     * Stored as given; the section lists are subList views over it, so it must not be structurally
     * changed while they are in use.
     */
    private final List<String> lines;
    
    /**
     * END_PROLOG and BEGIN_EPILOG must equal an entire line to be found, while RESULT_COUNT only
     * has to begin a line, with the count after it.
     */
    enum SfmTag {
        BEGIN_EPILOG("__BEGIN_EPILOG__"), END_PROLOG("__END_PROLOG__"), RESULT_COUNT("__RESULTS_COUNT__");
        
        final String indicator;

        SfmTag(String indicator) {
            this.indicator = indicator;
        }
    }
    
    public SasLogParser(List<String> lines) {
        Objects.requireNonNull(lines);
        this.lines = lines;
    }

    public SasLogParser(String[] lines) {
        // Arrays.asList wraps the caller's array without copying, giving a fixed-size list backed
        // by it.
        this(Arrays.asList((lines)));
    }
    
    public SasLog parse() {
        //split the log into prolog, body and epilog sections using the SFM tags
        List<List<String>> sectionsLines = pasreIntoSections();
                
        List<String> prologLines = sectionsLines.get(0);
        List<String> bodyLines = sectionsLines.get(1);
        List<String> epilogLines = sectionsLines.get(2);
        
        // Both values are searched over every line, not one section; with no matching line the
        // count is 0 and the ratio {0, 0}.
        Integer resultCount = parseResultCount(lines);
        Integer [] ratio = parseFiredAndProcessedRatio(lines);

        // Sections are null only for a log with no lines; SasLog then receives null rather than
        // empty lists.
        List<LogLine> parsedPrologLines = prologLines != null ? parseSectionLines(prologLines) : null; 
        List<LogLine> parsedBodyLines = bodyLines != null ? parseSectionLines(bodyLines) : null; 
        List<LogLine> parsedEpilogLines = epilogLines != null ? parseSectionLines(epilogLines) : null;
        
        // The ratio's second captured number is passed before its first.
        return new SasLog(
                parsedPrologLines, 
                parsedBodyLines, 
                parsedEpilogLines, 
                resultCount, 
                ratio[1], 
                ratio[0] );
    }    
    
    private Integer[] parseFiredAndProcessedRatio(List<String> bodyLines) {
        // Only the first pattern that TX_FIRED_PROCESSED_RATIO yields is used, and only the first
        // line where it matches anywhere in the text.
        Pattern p = SasLog.LineType.TX_FIRED_PROCESSED_RATIO.getPatterns().toArray(new Pattern[]{})[0];
        return parseRatioValue(getCountLine(bodyLines, p), p);
    }

    private Integer[] parseRatioValue(String line, Pattern rp) {
        Matcher m = null;
        // Group 1 lands at index 0 and group 2 at index 1; a group that is not a decimal integer
        // throws NumberFormatException.
        return 
                (line != null && !line.isEmpty() && (m = rp.matcher(line)).find()) ?
                (new Integer [] {Integer.valueOf(Integer.valueOf(m.group(1))), Integer.valueOf(Integer.valueOf(m.group(2)))}) :
                (new Integer [] {0, 0});
    }

    String getCountLine(List<String> bodyLines, Pattern p) {
        for (String line : bodyLines) {
            if(p.matcher(line).find()) {
                return line;
            }
        }
        return null;
    }

    /**
     * parse() passes the whole log here, so the first line starting with the tag anywhere is used.
     */
    Integer parseResultCount(List<String> epilogLines) {
        return parseResultCount(getResultCountLine(epilogLines));
    }

    String getResultCountLine(List<String> epilogLines) {
        for (String line : epilogLines) {
            if (line.startsWith(SfmTag.RESULT_COUNT.indicator)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Parses the trimmed text after the tag, so "__RESULTS_COUNT__ 42" gives 42; no line gives 0,
     * and nothing or non-digits after the tag throws NumberFormatException.
     */
    Integer parseResultCount(String line) {
        return 
                (line != null && !line.isEmpty()) ? 
                    Integer.parseInt(line.substring(SfmTag.RESULT_COUNT.indicator.length()).trim()) : 0;
    }

    List<List<String>> pasreIntoSections() {
        // Without this guard an empty log would get prolog range 0..0 and subList(0, 1) would
        // throw.
        if (lines.isEmpty()) {
            return Arrays.asList(null, null, null);
        }
        
        List<SectionRange> sectionsRanges = getSectionsRanges();
        
        //prolog
        SectionRange prologSectionRange = sectionsRanges.get(0);
        // Ranges are inclusive, so endIndex + 1 is the exclusive bound subList expects; an empty
        // range 0..-1 becomes subList(0, 0).
        List<String> prologLines = lines.subList(prologSectionRange.beginIndex, prologSectionRange.endIndex + 1);
        
        //body
        SectionRange bodySectionRange = sectionsRanges.get(1);
        List<String> bodyLines = lines.subList(bodySectionRange.beginIndex, bodySectionRange.endIndex + 1);
        
        //epilog
        SectionRange epilogSectionRange = sectionsRanges.get(2);
        List<String> epilogLines = lines.subList(epilogSectionRange.beginIndex, epilogSectionRange.endIndex + 1);
        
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
     * Compares whole lines with equals, so a marker with extra spaces is not found; returns the
     * first occurrence or -1.
     */
    private int getLineIndex(String line) {
        int n = lines.size();
        for (int i = 0; i < n; i++) {
            if (lines.get(i).equals(line)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example with 10 lines, END_PROLOG at 3 and BEGIN_EPILOG at 7: prolog 0..2, body 4..6, epilog
     * 8..9, so neither marker line lands in a section.
     */
    List<SectionRange> getSectionsRanges() {
        int totalLineCount = lines.size();
        List<Integer> sectionDelimiterIndexes = getSectionDelimiterIndexes(totalLineCount);
        
        int prologEndDelimiterIndex = sectionDelimiterIndexes.get(0);
        int prologBeginIndex = 0;
        int prologEndIndex = Math.max(0, prologEndDelimiterIndex - 1);
        SectionRange prologSectionRange = new SectionRange(prologBeginIndex, prologEndIndex);
        
        int epilogBeginDelimiterIndex = sectionDelimiterIndexes.get(1);
        boolean isEpilogBeginDelimiterIndexUnknown = epilogBeginDelimiterIndex == -1;

        SectionRange bodySectionRange = null;
        // Without an epilog tag the body runs to the last line. With only an epilog tag both
        // indexes are equal, which empties the body.
        if (prologEndDelimiterIndex == epilogBeginDelimiterIndex) {
            //Note: An empty body section is denoted with from index: 0, to index: -1
            bodySectionRange = new SectionRange(0, -1);
        } else {
            // Math.min caps the start at the line count: a prolog marker on the last line, or no
            // markers (index set to the count), gives begin n and end n-1, an empty subList(n, n).
            int bodyBeginIndex = Math.min(totalLineCount, prologEndDelimiterIndex + 1);
            int bodyEndIndex = isEpilogBeginDelimiterIndexUnknown
                ? totalLineCount - 1
                : Math.max(bodyBeginIndex, epilogBeginDelimiterIndex - 1);
            bodySectionRange = new SectionRange(bodyBeginIndex, bodyEndIndex);
        }
        
        SectionRange epilogSectionRange = null;
        if (isEpilogBeginDelimiterIndexUnknown){
            //Note: An empty epilog section is denoted with from index: 0, to index: -1
            epilogSectionRange = new SectionRange(0, -1);
        } else {
            // A BEGIN_EPILOG on the last line gives begin n and end n-1, so the epilog is empty.
            int epilogBeginIndex = Math.min(totalLineCount, epilogBeginDelimiterIndex + 1);
            int epilogEndIndex = totalLineCount - 1;
            epilogSectionRange = new SectionRange(epilogBeginIndex, epilogEndIndex);
        }
        
        return Arrays.asList(prologSectionRange, bodySectionRange, epilogSectionRange);
    }    

    List<Integer> getSectionDelimiterIndexes(int totalLineCount) {
        int prologEndDelimiterIndex = getLineIndex(SfmTag.END_PROLOG.indicator);
        int epilogBeginDelimiterIndex = getLineIndex(SfmTag.BEGIN_EPILOG.indicator);
        
        // A missing END_PROLOG falls back to the epilog marker, so the prolog becomes every line
        // before it; a missing BEGIN_EPILOG stays -1.
        if (prologEndDelimiterIndex == -1) {
            if (epilogBeginDelimiterIndex != -1) {
                prologEndDelimiterIndex = epilogBeginDelimiterIndex;
            } else {
                //no delimiters found: the whole log is treated as prolog
                prologEndDelimiterIndex = totalLineCount;
            }
        } 
        return Arrays.asList(prologEndDelimiterIndex, epilogBeginDelimiterIndex);
    }
    /*
     * Convert a list of lines into a list of LogLines.
     * @param lines the lines to parse into LogLines. not null.
     * @return a List<LogLine> containing an entry for each line parsed, in the same order as the input lines.
     */
    List<LogLine> parseSectionLines(List<String> lines) {
        List<LogLine> answer = new ArrayList<LogLine>();
        for (String line : lines) {
            answer.add(parseLine(line));
        }
        return answer;
    }

    LogLine parseLine(String line) {
        // Types are tried in the order SasLog.getParserLineTypes returns them, over a copy of that
        // collection, and the first matching pattern decides; types with null patterns are
        // skipped.
        for (LineType lineType : new ArrayList<>(SasLog.getParserLineTypes())) {
            if (lineType.getPatterns() != null) {
                for (Pattern pattern : lineType.getPatterns()) {
                    // DEBUG_ESTIMATION may match anywhere in the line (find); every other type
                    // must match from the line's first character (lookingAt).
                    if (lineType == SasLog.LineType.DEBUG_ESTIMATION) {
                        if (pattern.matcher(line).find()) {
                            return new LogLine(lineType, line);
                        }
                    } else if (pattern.matcher(line).lookingAt()) {
                        return new LogLine(lineType, line);
                    }
                }
            }
        }
        // Lines that no pattern matches are classified as INFO.
        return new LogLine(LineType.INFO, line);
    }    
}
