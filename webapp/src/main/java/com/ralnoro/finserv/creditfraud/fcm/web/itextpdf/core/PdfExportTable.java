package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.MaskedIdValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.util.ITextUtils;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic PdfPtable class that is helps to generate grid columns and rows dynamically by columnList, dataList.
 * 
 */
public class PdfExportTable extends PdfPTable {

	private static final String TOTAL = "total";
	private static final String AVERAGE = "average";
	/**
	 * Log variable used for logging.
	 */
	private final Log log = LogFactory.getLog(PdfExportTable.class);
	/**
	 * Locale object.
	 */
	private Locale locale;
	/**
	 * Font variable.
	 */
	private Font headerFont;
	/**
	 * headerWidth variable to set widths to DataTable headers.
	 */
	private float[] headerWidth;
	/**
	 * Collection Variable that has the records shown in the table.
	 */
	private Collection tableRows;
	/**
	 * columnList variable has collection of columns that to be shown on PDF table.
	 */
	private List columnList;
	/**
	 * headers contain list of column names of his table.
	 */
	private String[] headers;
	/**
	 * array that stores list of formatting columns in columnList.
	 */
	private String[] formatters;
	/**
	 * array that stores list of parsing columns in columnList.
	 */
	private String[] parsers;
	/**
	 * array that stores list of TypeAsString values in columnList.
	 */
	private String[] types;
	/**
	 * two dimensional array that stores list of calc values in columnList.
	 */
	private String[][] calc;
	/**
	 * averageTitle that stores average title.
	 */
	private String averageTitle;
	/**
	 * totalTitle that stores total title.
	 */
	private String totalTitle;
	/**
	 * font selectors used for the table cells.
	 */
	private PdfFontSelector pdfFontSelector = new PdfFontSelector();
	/**
	 * titleFont variable.
	 */
	public Font titleFont;

	/**
	 * Constructor.
	 * 
	 * @param hwidth
	 *            float[]
	 */
	public PdfExportTable(float[] hwidth) {
		super(hwidth);
	}

	/**
	 * Constructor.
	 * 
	 * @param colSize
	 *            - number of columns in the table
	 */
	public PdfExportTable(int colSize) {
		super(colSize);
	}

	/**
	 * Constructor.
	 * 
	 * @param table
	 */
	public PdfExportTable(PdfPTable table) {
		super(table);
	}

	/**
	 * Constructor.
	 * 
	 * @param colList List<TextValueCell>
	 * @param dataList - Collection
	 * @param req HttpServletRequest
	 * @throws ApplicationException
	 */
	public PdfExportTable(List colList, List dataList, HttpServletRequest req)
			throws ApplicationException {
		// A null colList throws here, before the try, so that case is not wrapped in
		// ApplicationException. The column count is fixed at this point, so a row is complete only
		// after colList.size() cells.
		this(colList.size());
		try {
			//Setting Locale from HttpServlet Request Object to PdfExportTable.
			setLocale(req);
			//Parameterized columnlist is setting to class variable.
			columnList = colList;
			//Setting DataTable arraylist variables.
			setArrayValues();
			//column widths are set from the header names.
			setWidths(getHeaderWidth());
			//color of cell border set to new Color(127, 157, 185)
			getDefaultCell().setBorderColor(new Color(127, 157, 185));
			ServletContext context = req.getSession().getServletContext();
			// The font selectors stay null until init runs, so this has to come before
			// addHeaderCells() and addDataRows().
			pdfFontSelector.init(context, req);
			//DataTable column headers are set.
			addHeaderCells();
			//table width percentage is set to 100.
			setWidthPercentage(100);
			setSpacingBefore(15);
			if (dataList != null && dataList.size() > 0) {
				//header rows of the table is set to 1.
				setHeaderRows(1);
				//DataTable rows are added to report table.
				addDataRows(dataList, req);
			}
		} catch (Exception e) {
			log.error("Error in PdfExportTable class constructor method "
					+ e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}

	/**
	 * addHeaderCells() is used to add data table headers.
	 * 
	 */
	public void addHeaderCells() {
		if (headers != null) {
			for (String element : headers) {
				log.debug(" Header values " + element);
				Paragraph p = new Paragraph();
				if(headers.length <=23){
					p.add(pdfFontSelector.fsHeader.process(element));
				}else{
					p.add(pdfFontSelector.fsSmallHeader.process(element));
				}
				PdfPCell titleCell = new PdfPCell(p);
				titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				titleCell.setVerticalAlignment(Element.ALIGN_CENTER);
				titleCell.setBackgroundColor(new Color(247, 242, 223));
				addCell(titleCell);
			}
		}
	}

	/**
	 * addDataRows(Collection, HttpServletRequest) method is used to add rows to the data table.
	 * 
	 * @param dataList
	 * @param req
	 * @throws ApplicationException
	 */
	public void addDataRows(List dataList, HttpServletRequest req)
			throws ApplicationException {
		try {
			if (dataList != null) {
				int colSize = columnList.size();
				tableRows = dataList;
				//average and total arrays for summary cell 
				String[] average = new String[columnList.size()];
				String[] total = new String[columnList.size()];
				double colTotal = 0.0;
				//boolean variables for calculating summary cell
				boolean displayAvg = false;
				boolean displayTtl = false;
				//row count of table 
				int rowCount = dataList.size();
				for (int j = 0; j < rowCount; j++) {
					HashMap map = (HashMap) dataList.get(j);
					//cell iterates through columns list set to datatable
					for (int k = 0; k < colSize; k++) {
						TextValueCell cell = (TextValueCell) columnList.get(k);
						PdfPCell pCell = null;
						//using propert in TextCellValue class we can determine the value what could be displayed in that column.
						if (cell.getProperty() != null) {
							// Tables with more than 23 columns switch to a 4pt font so that all
							// the columns fit across the page. The same threshold picks
							// fsSmallHeader for the header and summary rows.
							if(headers.length > 23){
								cell.setDataFont(FontFactory.getFont(FontFactory.HELVETICA, 4, Font.NORMAL));
							}
							String value = map.get(cell.getProperty()) != null ? map
									.get(cell.getProperty()).toString()
									: "";
							if (cell instanceof NumberValueCell
									|| cell instanceof DateValueCell) {
								String numValue = "";
								if (map.get(cell.getProperty()) != null) {
									//by checking type of the property setting it to numvalue through its format.
									  if ("class java.sql.Date".equals(map.get(
											cell.getProperty()).getClass()
											.toString())) {
										Date dateValue = (Date) map.get(cell
												.getProperty());
										//condition to check for type localTime
										  if ("localTime".equals(cell
												.getTypeAsString())) {
											numValue = NumberValueCell
													.getCellValue(req, locale,
															null, dateValue,
															cell.getFormat(),
															cell.getParse());
										}
									} else if ("class java.sql.Timestamp"
											.equals(map.get(cell.getProperty())
													.getClass().toString())) {
										Timestamp timestampValue = (Timestamp) map
												.get(cell.getProperty());
										// The Timestamp is handed to the formatter as a plain Date
										// built from its millisecond time.
										Date dateValue = new Date(
												timestampValue.getTime());
										//condition to check for type localTime
										  if ("localTime".equals(cell
												.getTypeAsString())) {
											numValue = NumberValueCell
													.getCellValue(req, locale,
															null, dateValue,
															cell.getFormat(),
															cell.getParse());
										}
									} else if ("hours".equals(cell
											.getTypeAsString())) {
										numValue = NumberValueCell.getCellValue(
												locale, value);
									} else if ("dhms".equals(cell
											.getTypeAsString())) {
										numValue = NumberValueCell
												.getCellValue(value);
									} else if ("currency".equals(cell
											.getTypeAsString())) {
										numValue = NumberValueCell
												.getCurrencyFormat(value, cell
														.getFormat(), locale);
									} else if ("localTime".equals(cell
											.getTypeAsString())) {
										numValue = NumberValueCell
												.getCellValue(req, locale,
														value, null, cell
																.getFormat(),
														cell.getParse());
									} else {
										numValue = NumberValueCell
												.getCellValue(locale, value,
														cell.getFormat(), cell
																.getParse());
									}
								}
								// create cell and add  string content to it
								Paragraph p = new Paragraph();
								p.add(pdfFontSelector.fsNormal
										.process(StringUtil.isEmpty(numValue) ? ""
												: numValue));
								pCell = new PdfPCell(p);
								// right align the data cell
								pCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);

								//checking if Calc and CalcTitle  is set for that column.
								if (cell.getCalc() != null
										&& cell.getCalcTitle() != null) {
									// total[k] is accumulated when calc[0] is "average" or the
									// total row applies. The total row is switched on only when a second
									// calc title exists and calc[1] is "total".
									if (cell.getCalcTitle().length > 0) {
										if (AVERAGE.equalsIgnoreCase(cell
												.getCalc()[0])
												|| (cell.getCalcTitle().length > 1
														&& TOTAL.equalsIgnoreCase(cell
																.getCalc()[1]))) {
											if (j == 0) {
												// Running sums per column: total[k] holds the sum so
												// far, and average[k] is recomputed on every row
												// against the full rowCount. Only the value after
												// the last row is correct. For example, with values
												// 4, 6 and 8 over 3 rows, total[k] ends at "18.0"
												// and average[k] at "6.0". An empty value counts as
												// 0.
												colTotal = new Double(
														!StringUtil.isEmpty(value) ? value
																: "0");
											} else {
												colTotal = Double
														.parseDouble(!StringUtil
																.isEmpty(total[k]) ? total[k]
																: "0")
														+ Double
																.parseDouble(!StringUtil
																		.isEmpty(value) ? value
																		: "0");
											}
											if (AVERAGE.equalsIgnoreCase(cell
													.getCalc()[0])) {
												average[k] = String
														.valueOf(colTotal / rowCount);
												displayAvg = true;
											}
											total[k] = String
													.valueOf(colTotal);
										}
										if (cell.getCalcTitle().length > 1
												&& TOTAL
														.equalsIgnoreCase(cell
																.getCalc()[1])) {
											displayTtl = true;
										}
									}
								} else {
									average[k] = "";
									total[k] = "";
								}
							} else {
								//for string values and NON - date columns.
								if ("valueToImg".equals(cell
										.getTypeAsString())) {
									String imgValue = TextValueCell
											.valueToImage(req, value);
									if (!"".equals(imgValue)) {
										try {
											Image image = Image.getInstance(imgValue);
											pCell = new PdfPCell(image);

										} catch (Exception ex) {
											Paragraph p = new Paragraph();
											p.add(pdfFontSelector.fsNormal.process("yes"));
											pCell = new PdfPCell(p);
										}
									} else {
										Paragraph p = new Paragraph();
										p.add(pdfFontSelector.fsNormal.process(""));
										pCell = new PdfPCell(p);
									}
									pCell
											.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);

								} else if (cell.getMask()) {
									Paragraph p = new Paragraph();
									p.add(pdfFontSelector.fsNormal.process(MaskedIdValueCell.getCellValue(
											cell.getMask(),value)));
									pCell = new PdfPCell(p);
								} else {
									// create cell and add  string content to it
									if ("alerttype".equals(cell.getProperty()
											.toLowerCase())) {
										Paragraph p = new Paragraph();
										p.add(pdfFontSelector.fsNormal.process(TextValueCell
												.getAlertTypeName(req, value)));
										pCell = new PdfPCell(p);
									} else {
										//No alertType column after condition check
										Paragraph p = new Paragraph();
										p.add(pdfFontSelector.fsNormal.process(StringUtil
												.isEmpty(value) ? "" : value));
										pCell = new PdfPCell(p);
									}
									pCell
											.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
								}
							}
							// Columns with the alias "formatAsText" are kept on one line; all
							// other columns wrap.
							if ("formatAsText".equals(cell.getAlias())) {
								pCell.setNoWrap(true);
							} else {
								pCell.setNoWrap(false);
							}
							pCell
									.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
							//cell is added to the table.
							addCell(pCell);
						}
					}
				}
				//checking if summary cells has to be displayed for that column
				if (displayAvg) {
					addSummaryCells(average, 0);
				}
				if (displayTtl) {
					addSummaryCells(total, 1);
				}
			}
		} catch (Exception e) {
			log.error("Error in PdfExportTable class addDataRows method "
					+ e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}

	/**
	 * This method is used to disable borders ,border length and cell padding for table
	 * 
	 * @param cell
	 */
	public static void disableBordersAndPadding(TextValueCell cell) {
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setBorderWidth(0);
		cell.setPadding(0);
	}

	/**
	 * This method is used to disable borders and border length for table
	 * 
	 * @param cell
	 */
	public static void disableBorders(TextValueCell cell) {
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setBorderWidth(0);
	}

	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @param context
	 *            the request the locale is taken from
	 */
	public void setLocale(HttpServletRequest context) {
		locale = PdfTableUtils.getLocale(context, "");
	}

	/**
	 * @return - the headerFont
	 */
	public Font getHeaderFont() {
		return headerFont;
	}

	/**
	 * @param headerFont
	 *            -the header font to set
	 */
	public void setHeaderFont(Font headerFont) {
		this.headerFont = headerFont;
	}

	/**
	 * Depending upon the length of Header name of the dataTable column, the
	 * width of data table column will be set.
	 * 
	 * @return float[] - the column widths
	 */
	public float[] getHeaderWidth() {
		// Widths are relative weights passed to setWidths, so only their ratios matter. An empty
		// header keeps weight 0.
		headerWidth = new float[headers.length];
		for (int i = 0; i < headers.length; i++) {
			String text = headers[i];
			String[] words = text.split(" ");
			if (!StringUtil.isEmpty(text)) {
				// names whose first two words (or single word) are at most
				// 10 characters long get width 2, longer names get width 3.
				if (words.length > 1) {
					if (words[0].length() <= 10 && words[1].length() <= 10) {
						headerWidth[i] = 2F;
					} else {
						headerWidth[i] = 3F;
					}
				} else {
					if (text.length() > 10) {
						headerWidth[i] = 3F;
					} else {
						headerWidth[i] = 2F;
					}
				}
			}
		}
		return headerWidth;
	}

	/**
	 * @param headerWidth
	 *            the column widths to set
	 */
	public void setHeaderWidth(float[] headerWidth) {
		this.headerWidth = headerWidth;
	}

	/**
	 * @return the tableRows
	 */
	public Collection getTableRows() {
		return tableRows;
	}

	/**
	 * @param rows
	 *            the tableRows to set
	 */
	public void setTableRows(Collection rows) {
		this.tableRows = rows;
	}

	/**
	 * @return the columnList
	 */
	public List getColumnList() {
		return columnList;
	}

	/**
	 * @param list
	 *            the columnList to set
	 */
	public void setColumnList(List list) {
		this.columnList = list;
	}

	/**
	 * setArrayValues() reads the cells of columnList and prepares headers,
	 * formatters, parsers, valueTypes and Calculation objects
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
				formatters[i] = StringUtil.isEmpty(cell.getFormat()) ? "" : cell
						.getFormat();
				parsers[i] = StringUtil.isEmpty(cell.getParse()) ? "" : cell
						.getParse();
				types[i] = StringUtil.isEmpty(cell.getTypeAsString()) ? ""
						: cell.getTypeAsString();

				// calc[i] takes the cell's own array whenever it is non-empty, so its length
				// follows the cell's calc array rather than the 2 allocated above.
				calc[i] = cell.getCalc() != null && cell.getCalc().length > 0 ? cell
						.getCalc()
						: new String[] { "", "" };

				// A calc title from the column is used only when the field already holds a
				// non-empty value; otherwise the field is reset to "Average". Since every column
				// overwrites it, the last column decides the result.
				averageTitle = !StringUtil.isEmpty(averageTitle)
						&& cell.getCalcTitle() != null
						&& cell.getCalcTitle().length > 0 ? cell.getCalcTitle()[0]
						: "Average";

				// This follows the same rule for the total title, which falls back to "Total".
				totalTitle = !StringUtil.isEmpty(totalTitle)
						&& cell.getCalcTitle() != null
						&& cell.getCalcTitle().length > 1 ? cell.getCalcTitle()[1]
						: "Total";
			}
		}
	}

	/**
	 * @return the headers
	 */
	public String[] getHeaders() {
		return headers;
	}

	/**
	 * @return the formatters
	 */
	public String[] getFormatters() {
		return formatters;
	}

	/**
	 * @return the parsers
	 */
	public String[] getParsers() {
		return parsers;
	}

	/**
	 * @return the types
	 */
	public String[] getTypes() {
		return types;
	}

	/**
	 * @param headers
	 *            the headers to set
	 */
	public void setHeaders(String[] headers) {
		this.headers = headers;
	}

	/**
	 * addSummaryCells(String[] summary, int index)
	 * 
	 * @param summary
	 * @param index
	 * 
	 * @throws ApplicationException
	 */
	public void addSummaryCells(String[] summary, int index)
			throws ApplicationException {
		try {
			if (summary != null) {
				int arrSize = summary.length;
				for (int i = 0; i < arrSize; i++) {
					String text = null;
					String summaryType = "";
					// The first column shows the row title only when that column has no summary
					// value of its own.
					if (i == 0 && StringUtil.isEmpty(summary[0])) {
						if (index == 0) {
							text = averageTitle;
						}
						if (index == 1) {
							text = totalTitle;
						}
					} else {
						if (index == 0) {
							summaryType = AVERAGE;
						}
						if (index == 1) {
							summaryType = TOTAL;
						}
						// Only columns whose calc entry at this index matches the row type are
						// formatted as numbers. For other columns, the calc string itself is
						// printed.
						if (index < calc[i].length && summaryType.equalsIgnoreCase(calc[i][index])) {
							if ("hours".equals(types[i])) {
								text = NumberValueCell.getCellValue(locale,
										summary[i]);
							} else if ("dhms".equals(types[i])) {
								text = NumberValueCell.getCellValue(summary[i]);
							} else if ("currency".equals(types[i])) {
								text = NumberValueCell.getCurrencyFormat(
										summary[i], formatters[i], locale);
							} else {
								text = !StringUtil.isEmpty(summary[i]) ? NumberValueCell
										.getCellValue(locale, summary[i],
												formatters[i], parsers[i])
										: summary[i];
							}
						} else {
							text = index < calc[i].length && calc[i][index] != null ? calc[i][index] : "";
						}
					}
					PdfPCell summaryCell = null;
					Paragraph p = new Paragraph();
					// An empty text becomes a space so that every column still gets a cell and the
					// summary row stays full.
					if(StringUtil.isEmpty(text)){
						text = " ";
					}
					if(headers.length <=23){
						p.add(pdfFontSelector.fsHeader.process(text));
					}else{
						p.add(pdfFontSelector.fsSmallHeader.process(text));
					}
					summaryCell = new PdfPCell(p);
					// The title column is left-aligned and the numeric summaries are
					// right-aligned, matching the data cells.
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
			log.error("Error in PdfExportTable class addSummaryCells method "
					+ e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}

	/**
	 * @return the averageTitle
	 */
	public String getAverageTitle() {
		return averageTitle;
	}

	/**
	 * @param averageTitle
	 *            the averageTitle to set
	 */
	public void setAverageTitle(String averageTitle) {
		this.averageTitle = averageTitle;
	}

	/**
	 * @return the totalTitle
	 */
	public String getTotalTitle() {
		return totalTitle;
	}

	/**
	 * @param totalTitle
	 *            the totalTitle to set
	 */
	public void setTotalTitle(String totalTitle) {
		this.totalTitle = totalTitle;
	}

}
