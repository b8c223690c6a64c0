/*
 * Renders a checkbox cell for each table row, naming the checkbox after the row bean's CMX_TRAN_ID
 * and pairing it with a hidden input named chkbx_ plus that id. The checked state comes from a
 * session map stored under chkbxMap when one exists, so earlier selections survive a redisplay,
 * and otherwise from the row's WAX_USER_FRAUD_IND.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.cell.Cell;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.view.html.ColumnBuilder;

public class SelectedCheckboxCell implements Cell {

	/**
	 * Returns null, so exports get no value for this column.
	 */
	public String getExportDisplay(TableModel model, Column column) {
		return null;
	}

	public String getHtmlDisplay(TableModel model, Column column) {
		
		ColumnBuilder columnBuilder = new ColumnBuilder(column);
		columnBuilder.tdStart();
		
		try {
			Object bean = model.getCurrentRowBean();
			String chkbxName = BeanUtils.getProperty(bean, "CMX_TRAN_ID");
			String tableID = model.getTableHandler().getTable().getTableId();
			Map chkbxMap = (Map) model.getContext().getSessionAttribute("chkbxMap");
	
			columnBuilder.getHtmlBuilder().input("checkbox").name(chkbxName);
			columnBuilder.getHtmlBuilder().onclick("setState('"+tableID+"',this)"); 
			columnBuilder.getHtmlBuilder().onchange("setUpdateTransaction('true')");
			// Map Objects not null require rebinding checkbox
			if (chkbxMap != null) {
				// Keys join table id, _chkbx_ and row id, e.g. table txns and row 42 give
				// txns_chkbx_42; only the stored value Y checks the box, and it also sets the
				// hidden input to Y.
				if ("Y".equals(chkbxMap.get(tableID+"_chkbx_"+chkbxName))) {
					columnBuilder.getHtmlBuilder().checked();
					columnBuilder.getHtmlBuilder().xclose();
					columnBuilder.getHtmlBuilder().input("hidden").name("chkbx_"+chkbxName).value("Y").xclose();
				} else {
					columnBuilder.getHtmlBuilder().xclose();
					columnBuilder.getHtmlBuilder().input("hidden").name("chkbx_"+chkbxName).value("").xclose();
				}	
			} else {
				// Only the string 1 checks the box here, and the hidden input stays empty either
				// way.
				if ("1".equals(BeanUtils.getProperty(bean, "WAX_USER_FRAUD_IND"))) {
					columnBuilder.getHtmlBuilder().checked();
				}
				columnBuilder.getHtmlBuilder().xclose();
				columnBuilder.getHtmlBuilder().input("hidden").name("chkbx_"+chkbxName).value("").xclose();
			}
				
			
		} catch (Exception e) {
			// the cell is left empty when the row data cannot be read
		}
		columnBuilder.tdEnd();
		return columnBuilder.toString();
	}

}
