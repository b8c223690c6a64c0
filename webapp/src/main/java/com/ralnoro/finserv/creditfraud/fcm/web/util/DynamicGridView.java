/*
 * Renders an extremecomponents table as HTML. Before the body it writes the toolbar, table and
 * head start, status bar, filter row and a header row built from each column. Each body call
 * handles one cell and opens or closes a row at the first and last column. After the body it
 * writes the calculation rows and closes the table. Rows whose alertInd attribute is "1", as set
 * by AlertTriggerInterceptor, get an alertTrigger id, and rows alternate between two style
 * classes.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import java.util.Iterator;
import java.util.List;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.view.AbstractHtmlView;
import org.extremecomponents.table.view.DefaultStatusBar;
import org.extremecomponents.util.HtmlBuilder;

public class DynamicGridView extends AbstractHtmlView
{
	protected void beforeBodyInternal(TableModel model)
	{
		toolbar(getHtmlBuilder(), getTableModel());
		getTableBuilder().tableStart();
		getTableBuilder().theadStart();
		statusBar(getHtmlBuilder(), getTableModel());
		getTableBuilder().filterRow();
		getHeaderRow(model);
		getTableBuilder().theadEnd();
		getTableBuilder().tbodyStart();
	}


	public void body(TableModel model, Column column)
	{
		if (column.isFirstColumn())
		{
			rowStart(model);
		}
   
		getRowBuilder().getHtmlBuilder().append(column.getCellDisplay());
		if (column.isLastColumn())
		{
			rowEnd();
		}
 	}


	protected void afterBodyInternal(TableModel model)
	{
		getCalcBuilder().defaultCalcLayout();
		getTableBuilder().tbodyEnd();
		getTableBuilder().tableEnd();
	}


	protected void toolbar(HtmlBuilder html, TableModel model)
	{
		new DynamicGridToolbar(html, model).layout();
	}


	protected void statusBar(HtmlBuilder html, TableModel model)
	{
		new DefaultStatusBar(html, model).layout();
	}
	

	private void getHeaderRow(TableModel model) {
		// Each header column supplies its own rendered header cell, appended in column order
		// inside this row.
		getTableBuilder().getHtmlBuilder().tr(1).styleClass("tableColumnHeaderRow").close();

		List columns = model.getColumnHandler().getHeaderColumns();

		Iterator iter = columns.iterator();
		while (iter.hasNext()) {
			Column column = (Column) iter.next();

			getTableBuilder().getHtmlBuilder().append(column.getCellDisplay());
		}

		getTableBuilder().getHtmlBuilder().trEnd(1);
	}
	
	
	public void rowStart(TableModel model) {
		getRowBuilder().getHtmlBuilder().tr(1);
		
		String alertInd = model.getRowHandler().getRow().getAttributeAsString("alertInd");
		// Alternates by row count parity: an odd count such as 3 gives 3%2+1 = 2, so
		// dataRow2_tableRow, and an even count gives dataRow1_tableRow.
		int oddEven = model.getRowHandler().getRow().getRowCount()%2+1;
		if ("1".equals(alertInd)) {
			getRowBuilder().getHtmlBuilder().append(" id=\"alertTrigger\"");
		}
		
		getRowBuilder().getHtmlBuilder().styleClass("dataRow" + oddEven + "_tableRow");
		getRowBuilder().style();
		getRowBuilder().onclick();
		getRowBuilder().onmouseover();
		getRowBuilder().onmouseout();
		getRowBuilder().getHtmlBuilder().close();
	}
	
	
	public void rowEnd() {
		getRowBuilder().getHtmlBuilder().trEnd(1);
	}

}
