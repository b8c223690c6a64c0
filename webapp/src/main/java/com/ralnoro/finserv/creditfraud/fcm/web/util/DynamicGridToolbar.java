package com.ralnoro.finserv.creditfraud.fcm.web.util;

import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.view.DefaultToolbar;
import org.extremecomponents.util.HtmlBuilder;

/**
 * Toolbar of the dynamic transaction grids (paging, export and filter buttons of the default
 * toolbar).
 */
public class DynamicGridToolbar extends DefaultToolbar {

	public DynamicGridToolbar(HtmlBuilder html, TableModel model) {
		super(html, model);
	}
}
