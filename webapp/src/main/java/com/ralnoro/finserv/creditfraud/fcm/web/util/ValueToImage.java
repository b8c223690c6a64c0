package com.ralnoro.finserv.creditfraud.fcm.web.util;

import java.util.HashMap;
import java.util.Map;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.cell.AbstractCell;
import org.extremecomponents.table.core.TableModel;

/**
 * Converts a 1 to an image.
 *
 * TODO: Find a better way of doing this. Eliminate the condition logic where the model calls a specific report
 */
public class ValueToImage extends AbstractCell {

    protected String getCellValue(
        TableModel model,
        Column column) {

        String retVal = "";
        Map report = new HashMap();
        report = (Map) model.getContext().getRequestAttribute("reportSpecs");

        // check that it is the correct report and value is "1"
        if ("viewIvrAlertsByAlertId".equals(report.get("reportType")) && !"".equals(
                column.getPropertyValueAsString()) && "1".equals(column.getPropertyValueAsString())) {
            String view = model.getViewHandler().getView().toString();

            if (view.indexOf("Pdf") > 0) {
                String path = (String) model.getContext().getRequestAttribute("basePath");
                retVal = "<fo:external-graphic src=\"" + path + "/analyst/images/check.gif\"/>";
            } else if (view.indexOf("Xls") > 0) {
                retVal = "P";
            } else {
                retVal = "<img src=\"analyst/images/check.gif\">";
            }
        }

        return retVal;
    }
}
