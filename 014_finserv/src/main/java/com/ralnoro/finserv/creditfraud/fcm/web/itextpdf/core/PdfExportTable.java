/*
 * Builds an iText table that shows a list of row maps as a PDF report grid, with the columns
 * described by a list of TextValueCell descriptors. The constructor that takes the list and the
 * request runs the whole pipeline. It copies each descriptor's title, format, parse pattern, type
 * and calc settings into parallel arrays, sizes the columns from the header text and loads fonts
 * through PdfFontSelector. It then adds one header cell per column and one cell per column for
 * each row map. Numeric and date columns can carry average and total calculations, which are
 * collected while rows are added and written as extra shaded rows after the data.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.MaskedIdValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.util.ITextUtils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfExportTable extends PdfPTable {

    /**
     * Keyword looked for at index 1 of a column's calc array; in addSummaryCells it also selects
     * total formatting when index is 1.
     */
    private static final String TOTAL = "total";

    /**
     * Keyword looked for at index 0 of a column's calc array; a match starts the running sum and
     * turns on the average row.
     */
    private static final String AVERAGE = "average";

    private final Logger log = LogManager.getLogger(PdfExportTable.class);

    private Locale locale;

    private Font headerFont;

    /**
     * Relative column widths; getHeaderWidth rebuilds them from headers on every call, so a value
     * set through setHeaderWidth is replaced the next time widths are computed.
     */
    private float[] headerWidth;

    /**
     * Holds the last data list passed to addDataRows; only its getter reads it back.
     */
    private Collection tableRows;

    private List columnList;

    /**
     * Parallel per-column arrays filled by setArrayValues in columnList order; formatters, parsers
     * and types default to the empty string.
     */
    private String[] headers;

    private String[] formatters;

    private String[] parsers;

    private String[] types;

    /**
     * Per-column calc keywords: index 0 is checked for AVERAGE and index 1 for TOTAL; a
     * descriptor's own array may hold fewer than two entries, which addSummaryCells guards
     * against.
     */
    private String[][] calc;

    /**
     * Label written in the first cell of the average row when that column has no computed value of
     * its own; setArrayValues resets it, as it does totalTitle.
     */
    private String averageTitle;

    private String totalTitle;

    /**
     * Exists from construction but holds no usable selectors until init has run; every header,
     * data and summary cell takes its font from here.
     */
    private PdfFontSelector pdfFontSelector = new PdfFontSelector();

    public Font titleFont;

    public PdfExportTable(final float[] hwidth) {
        super(hwidth);
    }

    public PdfExportTable(final int colSize) {
        super(colSize);
    }

    public PdfExportTable(final PdfPTable table) {
        super(table);
    }

    /**
     * Order matters here: setArrayValues must fill headers before getHeaderWidth and
     * addHeaderCells read them, and pdfFontSelector.init must run before any cell is built, since
     * the selectors are null until then. Failures here, in addDataRows and in addSummaryCells are
     * logged and rethrown as ApplicationException.
     */
    public PdfExportTable(final List colList, final List dataList, final HttpServletRequest req) throws ApplicationException {
        this(colList.size());
        try {
            setLocale(req);
            columnList = colList;
            setArrayValues();
            setWidths(getHeaderWidth());
            getDefaultCell().setBorderColor(new Color(127, 157, 185));
            ServletContext context = req.getSession().getServletContext();
            pdfFontSelector.init(context, req);
            addHeaderCells();
            setWidthPercentage(100);
            setSpacingBefore(15);
            // A null or empty list leaves a table holding only the header cells. setHeaderRows(1)
            // marks the first row as a header, which iText repeats on each page.
            if (dataList != null && dataList.size() > 0) {
                setHeaderRows(1);
                addDataRows(dataList, req);
            }
        } catch (Exception e) {
            log.error("Error in PdfExportTable class constructor method " + e.getMessage());
            throw new ApplicationException(e.getMessage());
        }
    }

    /**
     * Adds one centered, shaded cell per header, and nothing if setArrayValues has not filled
     * headers.
     */
    public void addHeaderCells() {
        if (headers != null) {
            for (String element : headers) {
                log.debug(" Header values " + element);
                final Paragraph p = new Paragraph();
                // wide tables use the smaller header font
                if (headers.length <= 23) {
                    p.add(pdfFontSelector.fsHeader.process(element));

                } else {
                    p.add(pdfFontSelector.fsSmallHeader.process(element));
                }
                final PdfPCell titleCell = new PdfPCell(p);
                titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                titleCell.setVerticalAlignment(Element.ALIGN_CENTER);
                titleCell.setBackgroundColor(new Color(247, 242, 223));
                addCell(titleCell);
            }
        }
    }

    /**
     * Walks rows in order and columns in columnList order, adding one cell per column whose
     * property is non-null, with values taken from each row's HashMap by the descriptor's
     * property. Each row must be a HashMap and each descriptor a TextValueCell, or the cast throws
     * and surfaces as ApplicationException.
     */
    public void addDataRows(final List dataList, final HttpServletRequest req) throws ApplicationException {
        try {
            if (dataList != null) {
                final int colSize = columnList.size();
                tableRows = dataList;
                PdfPCell pCell = null;
                // For text columns average[k] and total[k] stay null; numeric columns without calc
                // settings get empty strings.
                String[] average = new String[columnList.size()];
                String[] total = new String[columnList.size()];
                double colTotal = 0;
                boolean displayAvg = false;
                boolean displayTtl = false;
                // rowCount is the divisor for every average, so a row with a missing value counts
                // as zero: values 10, empty and 20 give a total of 30.0 and an average of 10.0.
                final int rowCount = dataList.size();
                for (int j = 0; j < rowCount; j++) {
                    HashMap map = (HashMap) dataList.get(j);
                    for (int k = 0; k < colSize; k++) {
                        final TextValueCell cell = (TextValueCell) columnList.get(k);

                        if (cell.getProperty() != null) {
                            // The 4-point font is set on the descriptor itself, so it stays on
                            // that descriptor after this table is built.
                            if (headers.length > 23) {
                                cell.setDataFont(FontFactory.getFont(FontFactory.HELVETICA, 4, Font.NORMAL));

                            }
                            // A missing key or null value becomes the empty string; anything else
                            // is rendered through toString.
                            String value = map.get(cell.getProperty()) != null ? map.get(cell.getProperty()).toString() : "";
                            // Numeric and date columns: the raw object's runtime class chooses the
                            // path, and the formatted text is right-aligned.
                            if (cell instanceof NumberValueCell || cell instanceof DateValueCell) {
                                String numValue = "";
                                if (map.get(cell.getProperty()) != null) {
                                    // Class names are compared as strings, so only exact
                                    // java.sql.Date and java.sql.Timestamp instances take these
                                    // branches; for either, only the localTime type produces text,
                                    // and any other type leaves the cell empty.
                                    if ("class java.sql.Date".equals(map.get(cell.getProperty()).getClass().toString())) {
                                        Date dateValue = (java.sql.Date) map.get(cell.getProperty());
                                        if ("localTime".equals(cell.getTypeAsString())) {
                                            numValue = NumberValueCell.getCellValue(req, locale, null, dateValue, cell.getFormat(),
                                                    cell.getParse());
                                        }
                                    } else if ("class java.sql.Timestamp".equals(map.get(cell.getProperty()).getClass().toString())) {
                                        Timestamp timestampValue = (java.sql.Timestamp) map.get(cell.getProperty());

                                        // Converted to java.util.Date through epoch milliseconds,
                                        // so the date path receives a plain Date.
                                        Date dateValue = new Date(timestampValue.getTime());
                                        if ("localTime".equals(cell.getTypeAsString())) {
                                            numValue = NumberValueCell.getCellValue(req, locale, null, dateValue, cell.getFormat(),
                                                    cell.getParse());
                                        }

                                    } else {
                                        // Other objects are formatted from their string form
                                        // according to the descriptor's type; unrecognised types
                                        // fall back to the format and parse patterns.
                                        if ("hours".equals(cell.getTypeAsString())) {
                                            numValue = NumberValueCell.getCellValue(locale, value);
                                        } else if ("dhms".equals(cell.getTypeAsString())) {
                                            numValue = NumberValueCell.getCellValue(value);
                                        } else if ("currency".equals(cell.getTypeAsString())) {
                                            numValue = NumberValueCell.getCurrencyFormat(value, cell.getFormat(), locale);
                                        } else if ("localTime".equals(cell.getTypeAsString())) {
                                            numValue = NumberValueCell.getCellValue(req, locale, value, null, cell.getFormat(), cell.getParse());
                                        } else {
                                            numValue = NumberValueCell.getCellValue(locale, value, cell.getFormat(), cell.getParse());
                                        }
                                    }

                                }
                                final Paragraph p = new Paragraph();

                                p.add(pdfFontSelector.fsNormal.process(StringUtil.isEmpty(numValue) ? "" : numValue));
                                pCell = new PdfPCell(p);

                                pCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                                // Calculations apply only when calc and calcTitle are both set and
                                // calcTitle is non-empty; other numeric columns reset their
                                // summary entries to empty strings.
                                if (cell.getCalc() != null && cell.getCalcTitle() != null) {
                                    if (cell.getCalcTitle().length > 0) {
                                        // The running sum lives as a string in total[k] and is
                                        // parsed again on each row; a value that is not a number
                                        // makes the parse throw and ends the export with
                                        // ApplicationException. average[k] is recomputed from the
                                        // sum on every row, so after the last row it holds sum
                                        // divided by rowCount.
                                        if (AVERAGE.equalsIgnoreCase(cell.getCalc()[0])) {
                                            if (j == 0) {
                                                colTotal = new Double((StringUtil.isEmpty(value) ? "0" : value));
                                            } else {
                                                colTotal = (Double.parseDouble(StringUtil.isEmpty(total[k]) ? "0" : total[k]) + Double
                                                        .parseDouble((StringUtil.isEmpty(value) ? "0" : value)));
                                            }
                                            average[k] = String.valueOf((colTotal / rowCount));
                                            total[k] = String.valueOf(colTotal);

                                            displayAvg = true;
                                        }
                                        // The total row is switched on by calc[1], but total[k] is
                                        // accumulated only inside the average branch above.
                                        if ((cell.getCalcTitle().length > 1) && (TOTAL.equalsIgnoreCase(cell.getCalc()[1]))) {
                                            displayTtl = true;
                                        }
                                    }
                                } else {
                                    average[k] = "";
                                    total[k] = "";

                                }

                            } else {
                                // valueToImg turns the value into an image location; if the image
                                // cannot be loaded the cell shows the text yes instead, and an
                                // empty location gives an empty cell.
                                if ("valueToImg".equals(cell.getTypeAsString())) {
                                    String imgValue = TextValueCell.valueToImage(req, value);
                                    if (!"".equals(imgValue)) {
                                        try {
                                            Image image = Image.getInstance(imgValue);
                                            pCell = new PdfPCell(image);
                                        } catch (Exception ex) {
                                            pCell = new PdfPCell(new Paragraph(pdfFontSelector.fsNormal.process("yes")));
                                        }
                                    } else {
                                        pCell = new PdfPCell(new Paragraph(pdfFontSelector.fsNormal.process("")));
                                    }
                                    pCell.setHorizontalAlignment(Element.ALIGN_CENTER);

                                } else if (cell.getMask()) {
                                    // Masked columns pass the value through MaskedIdValueCell and
                                    // keep the cell's default horizontal alignment.
                                    pCell = new PdfPCell(
                                            new Paragraph(pdfFontSelector.fsNormal.process(MaskedIdValueCell.getCellValue(cell.getMask(), value))));

                                } else {
                                    // The property name is matched case-insensitively, so
                                    // alertType and ALERTTYPE both get the alert type name lookup.
                                    if ("alerttype".equals(cell.getProperty().toLowerCase())) {

                                        pCell = new PdfPCell(
                                                new Paragraph(pdfFontSelector.fsNormal.process(TextValueCell.getAlertTypeName(req, value))));

                                    } else {
                                        pCell = new PdfPCell(
                                                new Paragraph(pdfFontSelector.fsNormal.process((StringUtil.isEmpty(value) ? "" : value))));

                                    }

                                    pCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                }
                            }
                            // Only the formatAsText alias keeps a cell on one line; every other
                            // cell may wrap.
                            if ("formatAsText".equals(cell.getAlias())) {
                                pCell.setNoWrap(true);
                            } else {
                                pCell.setNoWrap(false);
                            }
                            pCell.setVerticalAlignment(Element.ALIGN_CENTER);

                            addCell(pCell);
                        }
                    }
                }
                // The average row is always added before the total row.
                if (displayAvg) {
                    addSummaryCells(average, 0);
                }
                if (displayTtl) {
                    addSummaryCells(total, 1);
                }
            }
        } catch (Exception e) {
            // Any failure, including parse and cast errors, is logged and rethrown carrying only
            // its message.
            log.error("Error in PdfExportTable class addDataRows method " + e.getMessage());
            throw new ApplicationException(e.getMessage());
        }
    }

    /**
     * Removes the border and zeroes both the border width and the padding of the given cell.
     */
    public static void disableBordersAndPadding(final TextValueCell cell) {
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setBorderWidth(0f);
        cell.setPadding(0);
    }

    /**
     * Same as disableBordersAndPadding, but the padding is left unchanged.
     */
    public static void disableBorders(final TextValueCell cell) {
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setBorderWidth(0f);
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * This locale comes from PdfTableUtils with an empty second argument and drives all number,
     * currency and time formatting; PdfFontSelector picks fonts from the request's own locale
     * instead.
     */
    public void setLocale(final HttpServletRequest context) {
        this.locale = PdfTableUtils.getLocale(context, "");
    }

    public Font getHeaderFont() {
        return headerFont;
    }

    public void setHeaderFont(final Font headerFont) {
        this.headerFont = headerFont;
    }

    /**
     * A header whose first two words are both at most 10 characters, or a single word of at most
     * 10, gets width 2, and longer ones get 3: Account Number gives 2, TransactionReference gives
     * 3. Words after the second are ignored, and an empty header keeps 0f. headers must already be
     * set.
     */
    public float[] getHeaderWidth() {
        headerWidth = new float[headers.length];
        for (int i = 0; i < headers.length; i++) {
            String str = headers[i];
            String str1[] = str.split(" ");
            if (!StringUtil.isEmpty(str)) {

                if (str1.length > 1) {
                    if (str1[0].length() <= 10 && str1[1].length() <= 10) {
                        headerWidth[i] = 2f;
                    } else {
                        headerWidth[i] = 3f;

                    }
                } else if (str.length() > 10) {
                    headerWidth[i] = 3f;

                } else {
                    headerWidth[i] = 2f;

                }
            }
        }
        return headerWidth;
    }

    public void setHeaderWidth(final float[] headerWidth) {
        this.headerWidth = headerWidth;
    }

    public Collection getTableRows() {
        return tableRows;
    }

    public void setTableRows(final Collection rows) {
        this.tableRows = rows;
    }

    public List getColumnList() {
        return columnList;
    }

    public void setColumnList(final List columnList) {
        this.columnList = columnList;
    }

    /**
     * Rebuilds every per-column array from columnList, and a null list leaves them as they were. A
     * header is the descriptor's title, or its property passed through camelCaseToWord when the
     * title is empty.
     */
    public void setArrayValues() {
        if (columnList != null) {
            int colSize = columnList.size();
            headers = new String[colSize];
            formatters = new String[colSize];
            parsers = new String[colSize];
            types = new String[colSize];
            calc = new String[colSize][2];
            for (int i = 0; i < colSize; i++) {
                TextValueCell cell = (TextValueCell) columnList.get(i);
                if (StringUtil.isEmpty(cell.getTitle())) {
                    headers[i] = ITextUtils.camelCaseToWord(cell.getProperty());
                } else {
                    headers[i] = cell.getTitle();
                }
                formatters[i] = StringUtil.isEmpty(cell.getFormat()) ? "" : cell.getFormat();
                parsers[i] = StringUtil.isEmpty(cell.getParse()) ? "" : cell.getParse();
                types[i] = StringUtil.isEmpty(cell.getTypeAsString()) ? "" : cell.getTypeAsString();
                // A null or empty calc becomes two empty strings; a non-empty one is stored as is,
                // whatever its length.
                calc[i] = (cell.getCalc() != null && cell.getCalc().length > 0) ? cell.getCalc() : new String[] { "", "" };
                // Each column overwrites both titles, so the values left after the loop come from
                // the last column: its calcTitle entry when it has one and the title was already
                // non-empty from an earlier pass, otherwise Average or Total.
                averageTitle = (!StringUtil.isEmpty(this.averageTitle) && cell.getCalcTitle() != null && cell.getCalcTitle().length > 0) ? cell
                        .getCalcTitle()[0] : "Average";
                totalTitle = (!StringUtil.isEmpty(this.totalTitle) && cell.getCalcTitle() != null && cell.getCalcTitle().length > 1) ? cell
                        .getCalcTitle()[1] : "Total";
            }
        }
    }

    public String[] getHeaders() {
        return this.headers;
    }

    public String[] getFormatters() {
        return this.formatters;
    }

    public String[] getParsers() {
        return this.parsers;
    }

    public String[] getTypes() {
        return this.types;
    }

    public void setHeaders(final String[] headers) {
        this.headers = headers;
    }

    /**
     * Adds one shaded summary cell per entry; index 0 formats entries as averages and 1 as totals.
     * A column whose calc keyword at that index does not match shows the keyword text itself.
     * calc, types, formatters and parsers must already be filled by setArrayValues.
     */
    public void addSummaryCells(final String[] summary, final int index) throws ApplicationException {
        try {
            if (summary != null) {
                final int arrSize = summary.length;
                for (int i = 0; i < arrSize; i++) {

                    String str = null;
                    String summaryType = "";
                    // The first column shows the row label only when it has no computed value of
                    // its own; otherwise its value is formatted like any other column's.
                    if (i == 0 && StringUtil.isEmpty(summary[0])) {
                        if (index == 0) {
                            str = averageTitle;
                        }
                        if (index == 1) {
                            str = totalTitle;
                        }
                    } else {
                        if (index == 0) {
                            summaryType = PdfExportTable.AVERAGE;
                        }
                        if (index == 1) {
                            summaryType = PdfExportTable.TOTAL;
                        }
                        // A calc array with fewer entries than index needs gives null here instead
                        // of being indexed past its end.
                        String calcValue = index < calc[i].length ? calc[i][index] : null;
                        if (summaryType.equalsIgnoreCase(calcValue)) {
                            if ("hours".equals(types[i])) {
                                str = NumberValueCell.getCellValue(locale, summary[i]);
                            } else if ("dhms".equals(types[i])) {
                                str = NumberValueCell.getCellValue(summary[i]);
                            } else if ("currency".equals(types[i])) {
                                str = NumberValueCell.getCurrencyFormat(summary[i], formatters[i], locale);
                            } else {
                                // Summary values get the same type-based formatting as data cells,
                                // so an average in an hours column is shown as hours.
                                str = (!StringUtil.isEmpty(summary[i])) ? NumberValueCell
                                        .getCellValue(locale, summary[i], formatters[i], parsers[i]) : (summary[i]);
                            }
                        } else {
                            str = calcValue != null ? calcValue : "";
                        }
                    }

                    PdfPCell summaryCell = null;
                    final Paragraph p = new Paragraph();
                    // Empty text is replaced by a single space before the cell is built.
                    if (StringUtil.isEmpty(str)) {
                        str = " ";
                    }
                    if (headers.length <= 23) {
                        p.add(pdfFontSelector.fsHeader.process(str));

                    } else {
                        p.add(pdfFontSelector.fsSmallHeader.process(str));
                    }
                    summaryCell = new PdfPCell(p);
                    // The label column is left-aligned, and the value columns are right-aligned.
                    if (i == 0) {
                        summaryCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    } else {
                        summaryCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    }
                    summaryCell.setVerticalAlignment(Element.ALIGN_CENTER);

                    summaryCell.setBackgroundColor(new Color(241, 234, 203));
                    addCell(summaryCell);
                }
            }
        } catch (Exception e) {
            log.error("Error in PdfExportTable class addSummaryCells method " + e.getMessage());
            throw new ApplicationException(e.getMessage());
        }
    }

    public String getAverageTitle() {
        return averageTitle;
    }

    public void setAverageTitle(final String averageTitle) {
        this.averageTitle = averageTitle;
    }

    public String getTotalTitle() {
        return totalTitle;
    }

    public void setTotalTitle(final String totalTitle) {
        this.totalTitle = totalTitle;
    }

}
