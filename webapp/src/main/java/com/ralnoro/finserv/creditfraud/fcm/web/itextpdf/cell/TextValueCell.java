package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.lowagie.text.Font;

import javax.servlet.http.HttpServletRequest;

import java.util.ResourceBundle;

/**
 * Passes all construction details to PdfExportCell and adds static helpers that turn raw values
 * into display text for PDF cells.
 */
public class TextValueCell extends PdfExportCell {

    /**
     * Creates a new TextValueCell object
     * <p>
     * @param property the property of the underlying data
     * source that this cell is mapped to, this should be a valid
     * property for the underlying data source
     * @param propertyValue the property value
     * @param calc Calculation for this cell. Values: total, avgerage etc..
     * @param calcTitle title
     * @param alias the cell alias, this is the target property in
     * the table, when define calculation
     * @param title the cell title, this title will show in column
     * head
     * @param escapeAutoFormat boolean parameter used formatting the pdf format style
     * @param position Value of Position: 0 - left, 1 - center, 2 -
     * right
     */
    public TextValueCell(String property, Object propertyValue, String[] calc, String[] calcTitle, String alias, String title, boolean escapeAutoFormat, int position) {
        super(property, propertyValue, calc, calcTitle, alias, title, escapeAutoFormat, position);
    }

    /**
     * Creates a new TextValueCell object
     *
     * @param property the property of the underlying data
     * @param propertyValue The property value
     * @param format the format
     * @param parse the format parse
     * @param calc Calculation for this cell. Values: total, avgerage etc..
     * @param calcTitle the title
     * @param alias the cell alias, this is the target property in
     * the table, when define calculation
     * @param title the cell title, this title will show in column
     * head
     * @param position Value of Position: 0 - left, 1 - center, 2 -
     * right
     */
    public TextValueCell(String property, Object propertyValue, String format, String parse, String[] calc, String[] calcTitle, String alias, String title, int position) {
        super(property, propertyValue, format, parse, calc, calcTitle, alias, title, position);
    }

    /**
     * Creates a new TextValueCell object with the construction details.
     *
     * @param property the property of the underlying data
     * @param propertyValue cell value
     * @param styleClass the cell style class
     * @param format the cell format
     * @param parse property parse format
     * @param dataFont the Font object for this
     * cell
     * @param calc Calculation for this cell. Values: total, avgerage etc..
     * @param calcTitle title
     * @param colWidth the column width in percents.
     * @param isFirstColumn boolean value indicates if this cell is
     * a table first column
     * @param isLastColumn boolean value indicates if this cell is a
     * table last column
     * @param isDate boolean value indicates if this cell is a date
     * @param isDateTime boolean value dateTime to date
     * @param isNumber boolean value number to text
     * @param isCurrency boolean value currency to text
     * @param alias the cell alias, this is the target property in
     * the table, when define calculation
     * @param title the cell title, this title will show in column
     * head
     * @param escapeAutoFormat boolean parameter used formatting pdf style
     * @param position Value of Position: 0 - left, 1 - center, 2 - right
     */
    public TextValueCell(String property, Object propertyValue, String styleClass, String format, String parse, Font dataFont, String[] calc, String[] calcTitle, float colWidth, boolean isFirstColumn,
            boolean isLastColumn,
            boolean isDate,
            boolean isDateTime,
            boolean isNumber,
            boolean isCurrency,
            String alias, String title, boolean escapeAutoFormat, int position) {

        super(property, propertyValue, styleClass, format, parse, dataFont, calc, calcTitle, colWidth, isFirstColumn,
                isLastColumn, isDate, isDateTime, isNumber, isCurrency, alias, title, escapeAutoFormat, position);
    }

    /**
     * Creates a new TextValueCell object with the construction
     * details.
     *
     * @param property the property of the underlying data
     * source that this cell is mapped to, this should be a valid
     * property for the underlying data source
     * @param propertyValue The property value
     * @param calc Calculation for this cell. Values: total, avgerage etc..
     * @param calcTitle title
     * @param mask Boolean value to Mask
     * @param alias the cell alias, this is the target property in
     * the table, when define calculation
     * @param title the cell title, this title will show in column
     * head.
     * @param escapeAutoFormat boolean value to enable auto format
     * @param position the Position value for this column position
     */
    public TextValueCell(String property, Object propertyValue, String[] calc, String[] calcTitle, boolean mask, String alias, String title, boolean escapeAutoFormat, int position) {
        super(property, propertyValue, calc, calcTitle, mask, alias, title, escapeAutoFormat, position);
    }
    /**
     * Returns the URL of the check image under the analyst folder when the value is 1,
     * otherwise an empty string.
     * 
     * @param req
     * @param value
     * @return 
     */
    public static String valueToImage(HttpServletRequest req,
            String value) {
        String retVal = "";

        // A null value fails both equality checks, so null and "" both give an empty string.
        if (!"".equals(value)) {
            
            if ("1".equals(value)) {
                // The URL always uses the http scheme with the server name and port taken from the
                // request, whatever scheme the request came in on. The context path is included,
                // so the image resolves under this web application.
                String path = "http://" + req.getServerName() + ":" + req.getServerPort() 
                        + req.getContextPath() +"/analyst/images/check.gif";
                
                retVal = path;
            }           
        }

        return retVal;
    }
    
    /**
     * Method for fethcing value form properties for displaying the values in pdf report for Alert Type
     * @param req
     * @param value
     * @return 
     */
    public static String getAlertTypeName(HttpServletRequest req, String value) {
        
        // The bundle is looked up per request locale, with ResourceBundle's usual fallback to less
        // specific locales.
        ResourceBundle alertTypeLabelResourceBundle = ResourceBundle.getBundle("com.ralnoro.finserv.creditfraud.fcm.util.AlertTypeLabelResourceBundle", req.getLocale()); 
        // An unknown key throws MissingResourceException, and a null value throws
        // NullPointerException. Neither is caught here.
        return alertTypeLabelResourceBundle.getString(value);
    }
}
