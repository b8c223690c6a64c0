/*
 * Extends the iText PdfPCell with the column settings a PDF export needs: source property, cell
 * value, format and parse strings, data font, summary calculations, width, first and last column
 * flags, and date, date-time, number and currency flags. Subclasses pick one of four constructors,
 * which differ in how much they fill in. The rest are plain accessors plus two lookups over the
 * calc array. No member here adds content or layout to the cell itself.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core.PdfTableConstants;

public abstract class PdfExportCell extends PdfPCell
{
  private String property;
  /**
   * Holds the cell's value as passed in propertyValue, not a type; getType and getTypeAsString
   * return it.
   */
  private Object type;
  private String styleClass;
  private String format;
  private String parse;
  /**
   * Default font for the three shorter constructors; the full constructor overwrites it with
   * whatever it is given, even null.
   */
  private Font dataFont = PdfTableConstants.black;
  private String[] calc;
  private String[] calcTitle;
  private float colWidth;
  private boolean isFirstColumn = false;
  private boolean isLastColumn = false;
  private boolean isDate = false;
  private boolean isDateTime = false;
  private boolean isNumber = false;
  private boolean isCurrency = false;
  private String alias;
  private String title;
  private boolean escapeAutoFormat;
  private int position;
  /**
   * Set only through the constructor that takes it; every other constructor leaves it false.
   */
  private boolean mask;
  
  /**
   * Format and parse become empty strings rather than null, while style class, width and type
   * flags stay at their defaults.
   */
  public PdfExportCell(String property, Object propertyValue, String[] calc, String[] calcTitle, String alias, String title, boolean escapeAutoFormat, int position)
  {
    this.property = property;
    this.type = propertyValue;
    this.format = "";
    this.parse = "";
    this.calc = calc;
    this.calcTitle = calcTitle;
    this.alias = alias;
    this.title = title;
    this.escapeAutoFormat = escapeAutoFormat;
    this.position = position;
  }
  
  /**
   * Same as the short shape, but it also records mask, which getMask reads back.
   */
  public PdfExportCell(String property, Object propertyValue, String[] calc, String[] calcTitle, boolean mask, String alias, String title, boolean escapeAutoFormat, int position)
  {
    this(property, propertyValue, calc, calcTitle, alias, title, escapeAutoFormat, position);
    this.mask = mask;
  }
  
  public boolean getMask() {
    return mask;
  }
  
  /**
   * Unlike the short shape, format and parse are stored as given and escapeAutoFormat is left
   * false.
   */
  public PdfExportCell(String property, Object propertyValue, String format, String parse, String[] calc, String[] calcTitle, String alias, String title, int position)
  {
    this.property = property;
    this.type = propertyValue;
    this.format = format;
    this.parse = parse;
    this.calc = calc;
    this.calcTitle = calcTitle;
    this.alias = alias;
    this.title = title;
    this.position = position;
  }
  
  /**
   * Sets every field except mask, which stays false.
   */
  public PdfExportCell(String property, Object propertyValue, String styleClass, String format, String parse, Font dataFont, String[] calc, String[] calcTitle, float colWidth, boolean isFirstColumn, boolean isLastColumn, boolean isDate, boolean isDateTime, boolean isNumber, boolean isCurrency, String alias, String title, boolean escapeAutoFormat, int position)
  {
    this.property = property;
    this.type = propertyValue;
    this.styleClass = styleClass;
    this.format = format;
    this.parse = parse;
    this.dataFont = dataFont;
    this.calc = calc;
    this.calcTitle = calcTitle;
    this.colWidth = colWidth;
    this.isFirstColumn = isFirstColumn;
    this.isLastColumn = isLastColumn;
    this.isDate = isDate;
    this.isDateTime = isDateTime;
    this.isNumber = isNumber;
    this.isCurrency = isCurrency;
    this.alias = alias;
    this.title = title;
    this.escapeAutoFormat = escapeAutoFormat;
    this.position = position;
  }
  
  public int getPosition() {
    return position;
  }
  
  public void setPosition(int position) {
    this.position = position;
  }
  
  public String getTitle() {
    return title;
  }
  
  public void setTitle(String title) {
    this.title = title;
  }
  
  /**
   * A column counts as calculated once calc holds at least one entry; a null or empty array gives
   * false.
   */
  public boolean isCalculated() {
    return (calc != null) && (calc.length > 0);
  }
  
  public String getAlias() {
    return alias;
  }
  
  public void setAlias(String alias) {
    this.alias = alias;
  }
  
  public Font getDataFont() {
    return dataFont;
  }
  
  public void setDataFont(Font dataFont) {
    this.dataFont = dataFont;
  }
  
  public String getFormat() {
    return format;
  }
  
  public void setFormat(String format) {
    this.format = format;
  }
  
  public String getParse() {
    return parse;
  }
  
  public void setParse(String parse) {
    this.parse = parse;
  }
  
  public String[] getCalc() {
    return calc;
  }
  
  public void setCalc(String[] calc) {
    this.calc = calc;
  }
  
  public String[] getCalcTitle() {
    return calcTitle;
  }
  
  public void setCalcTitle(String[] calcTitle) {
    this.calcTitle = calcTitle;
  }
  
  public boolean isFirstColumn() {
    return isFirstColumn;
  }
  
  public void setFirstColumn(boolean isFirstColumn) {
    this.isFirstColumn = isFirstColumn;
  }
  
  public boolean isLastColumn() {
    return isLastColumn;
  }
  
  public void setLastColumn(boolean isLastColumn) {
    this.isLastColumn = isLastColumn;
  }
  
  public float getColWidth() {
    return colWidth;
  }
  
  public void setColWidth(float width) {
    colWidth = width;
  }
  
  public Object getType() {
    return type;
  }
  
  /**
   * A null value becomes an empty string, so callers can append the result without a check.
   */
  public String getTypeAsString() {
    Object value = getType();
    
    if (value != null) {
      return String.valueOf(value);
    }
    return "";
  }
  
  public void setType(Object type)
  {
    this.type = type;
  }
  
  public void setProperty(String property) {
    this.property = property;
  }
  
  public String getProperty() {
    return property;
  }
  
  public String getStyleClass() {
    return styleClass;
  }
  
  public void setStyleClass(String styleClass) {
    this.styleClass = styleClass;
  }
  
  public boolean isDate() {
    return isDate;
  }
  
  public void setDate(boolean isDate) {
    this.isDate = isDate;
  }
  
  public boolean isDateTime() { return isDateTime; }
  
  public void setDateTime(boolean isDateTime)
  {
    this.isDateTime = isDateTime;
  }
  
  public boolean isNumber() {
    return isNumber;
  }
  
  public void setNumber(boolean isNumber) {
    this.isNumber = isNumber;
  }
  
  public boolean isCurrency() {
    return isCurrency;
  }
  
  public void setCurrency(boolean isCurrency) {
    this.isCurrency = isCurrency;
  }
  
  public boolean isEscapeAutoFormat() {
    return escapeAutoFormat;
  }
  
  public void setEscapeAutoFormat(boolean escapeAutoFormat) {
    this.escapeAutoFormat = escapeAutoFormat;
  }
  
  /**
   * Returns the calc entry at index, or an empty string when calc is null or too short; the title
   * argument does not affect the result.
   */
  public String getSummary(String title, int index)
  {
    if ((calc != null) && (calc.length > index))
      return calc[index];
    return "";
  }
  
  /**
   * Compares title with each calc entry after lower-casing only the entry, so title must already
   * be lower case: with calc {"SUM"}, "sum" matches but "Sum" does not. A null calc gives false.
   */
  public boolean exists(String title)
  {
    if (calc != null) {
      for (int i = 0; i < calc.length; i++) {
        if (title.equals(calc[i].toLowerCase())) {
          return true;
        }
      }
    }
    return false;
  }
}
