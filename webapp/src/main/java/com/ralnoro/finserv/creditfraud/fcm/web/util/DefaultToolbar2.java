package com.ralnoro.finserv.creditfraud.fcm.web.util;

import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.view.DefaultToolbar;
import org.extremecomponents.util.HtmlBuilder;

/**
 * Toolbar of the tables that show a message instead of an empty body: the default toolbar, shown
 * only when the table has rows.
 */
public class DefaultToolbar2 extends DefaultToolbar {

	public DefaultToolbar2(HtmlBuilder html, TableModel model) {
		super(html, model);
	}

	@Override
	protected boolean showLayout(TableModel model) {
		return model.getLimit().getTotalRows() != 0 && super.showLayout(model);
	}
}
