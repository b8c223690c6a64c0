/*
 * Builds the full HTML of an extremecomponents table in one HTML builder shared by lazily created
 * form, table and row builders. beforeBody opens the form, theme, toolbar, table head and body.
 * body appends each cell, opening or closing rows at the first and last column. afterBody closes
 * everything in reverse order and returns the accumulated text. Calculation rows are written only
 * when the table has rows. The buffer is never cleared, so each instance renders one table.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.view.DefaultStatusBar;
import org.extremecomponents.table.view.View;
import org.extremecomponents.table.view.html.FormBuilder;
import org.extremecomponents.table.view.html.RowBuilder;
import org.extremecomponents.table.view.html.TableBuilder;
import org.extremecomponents.table.view.html.TwoColumnRowLayout;
import org.extremecomponents.table.view.html.TwoColumnTableLayout;
import org.extremecomponents.util.HtmlBuilder;

public class HtmlViewNoRowsDisplayed implements View
{

	/**
	 * Every builder below is created on this same buffer, so their output interleaves strictly in
	 * call order.
	 */
	private HtmlBuilder html = new XssAwareHtmlBuilder();
	private FormBuilder formBuilder;
	private TableBuilder tableBuilder;
	private RowBuilder rowBuilder;


	public void beforeBody(TableModel model)
	{
		instantiateFormBuilder(model);
		instantiateTableBuilder(model);

		formBuilder.formStart();
		tableBuilder.themeStart();
		toolbar(model);
		tableBuilder.tableStart();
		tableBuilder.theadStart();
		statusBar(model);
		tableBuilder.filterRow();
		tableBuilder.headerRow();
		tableBuilder.theadEnd();
		tableBuilder.tbodyStart();
	}


	public void body(TableModel model, Column column)
	{
		instantiateRowBuilder(model);
		 
		if (column.isFirstColumn())
		{
			rowBuilder.rowStart();
		}
   
		html.append(column.getCellDisplay());
		  
		if (column.isLastColumn())
		{
			rowBuilder.rowEnd();
		}
	}


	public Object afterBody(TableModel model)
	{
		// These initializers do nothing if beforeBody already created the builders; otherwise they
		// keep the closing calls below from hitting null builders.
		instantiateTableBuilder(model);
		instantiateFormBuilder(model);
		
		// the calculation rows are only rendered when there are rows
		if (model.getLimit().getTotalRows() != 0) {
			CalcBuilder2.defaultCalcLayout(html, model);
		}
		
		tableBuilder.tbodyEnd();
		tableBuilder.tableEnd();
		tableBuilder.themeEnd();
		formBuilder.formEnd();
		

		return html.toString();
	}

	
	protected HtmlBuilder getHtmlBuilder()
	{
		return html;
	}	


	protected void toolbar(TableModel model)
	{
		TwoColumnTableLayout toolbar = new DefaultToolbar2(html, model);
		toolbar.layout();
	}


	protected void statusBar(TableModel model)
	{
		TwoColumnRowLayout statusBar = new DefaultStatusBar(html, model);
		statusBar.layout();
	}
	
	 
	private void instantiateTableBuilder(TableModel model)
	{
		if (tableBuilder == null)
		{
			tableBuilder = new TableBuilder(html, model);
		}
	}

	 
	private void instantiateFormBuilder(TableModel model)
	{
		if (formBuilder == null)
		{
			formBuilder = new FormBuilder(html, model);
		}
	}
	 
	
	private void instantiateRowBuilder(TableModel model)
	{
		if (rowBuilder == null)
		{
			rowBuilder = new RowBuilder(html, model);
		}
	}
}
