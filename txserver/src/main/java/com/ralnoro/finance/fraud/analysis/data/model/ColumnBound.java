package com.ralnoro.finance.fraud.analysis.data.model;

import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The columns read from one table: the allowed fields, each under its alias where one is given.
 * The mapped statement getIncrTransactionsOfAllTypes selects {@link #getColumns()}.
 */
public class ColumnBound extends TableBound {

	private final List<String> columns = new ArrayList<>();

	public ColumnBound(String table) {
		super(table);
	}

	/**
	 * @param allowed the fields the table has
	 * @param fields the fields asked for ("*" for all)
	 * @param aliases field name to the column name it is stored under
	 * @param fieldTypes the field type model
	 */
	public void setFields(Set<String> allowed, Set<String> fields, Map<String, String> aliases, FieldTypeModel fieldTypes) {
		columns.clear();
		for (String field : allowed) {
			String f = field.toUpperCase();
			if (!fields.contains("*") && !fields.contains(field) && !fields.contains(f)) {
				continue;
			}
			String alias = (aliases != null) ? aliases.get(f) : null;
			columns.add((alias != null && !alias.equalsIgnoreCase(f)) ? alias + " AS " + f : f);
		}
	}

	public List<String> getColumns() {
		return columns;
	}
}
