/*
 * A text-valued export cell that adds no state of its own. Its constructors forward column
 * settings to PdfExportCell, and one static helper turns a flag value into the address of the
 * check.gif image for the PDF.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.lowagie.text.Font;

import javax.servlet.http.HttpServletRequest;

public class TextValueCell extends PdfExportCell
{
  public TextValueCell(String property, Object propertyValue, String[] calc, String[] calcTitle, String alias, String title, boolean escapeAutoFormat, int position)
  {
    super(property, propertyValue, calc, calcTitle, alias, title, escapeAutoFormat, position);
  }
  
  public TextValueCell(String property, Object propertyValue, String format, String parse, String[] calc, String[] calcTitle, String alias, String title, int position)
  {
    super(property, propertyValue, format, parse, calc, calcTitle, alias, title, position);
  }
  
  public TextValueCell(String property, Object propertyValue, String styleClass, String format, String parse, Font dataFont, String[] calc, String[] calcTitle, float colWidth, boolean isFirstColumn, boolean isLastColumn, boolean isDate, boolean isDateTime, boolean isNumber, boolean isCurrency, String alias, String title, boolean escapeAutoFormat, int position)
  {
    super(property, propertyValue, styleClass, format, parse, dataFont, calc, calcTitle, colWidth, isFirstColumn, isLastColumn, isDate, isDateTime, isNumber, isCurrency, alias, title, escapeAutoFormat, position);
  }
  
  /**
   * Builds an absolute http address to analyst/images/check.gif from the current request's server
   * name, port and context path, but only when value is exactly "1". Any other value, including
   * null, gives an empty string, so callers can treat empty as no image.
   */
  public static String valueToImage(HttpServletRequest req, String value) {
    String retVal = "";
    if (!"".equals(value) && "1".equals(value)) {
      String path = "http://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + "/analyst/images/check.gif";

      retVal = path;
    }
    return retVal;
  }
}
