/*
 * Renders an editable grid for incremental loader entries as an HTML table with id availableTable,
 * built from the IncrementalLoaderForm stored under "updaterForm" in request scope. doTag reads
 * the form's metatable columns and grid rows and writes a sortable header once. It then writes one
 * table row per bean: a row-number cell, one cell per column, optional edit and delete cells, and
 * a hidden cell holding the bean's Mode and Error. Each data cell is chosen by the bean's runtime
 * type, which picks a display method that maps a column to a getter; renderField then picks input,
 * textarea, select or label markup from the column's display type. Columns whose visible flag is
 * not "1" still get a cell, but their contents sit inside a display:none div, so header and data
 * cells stay in step.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.AddressException;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.BlockCode;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.CodeDescription;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Column;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.EmailException;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.EntityDetails;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.IncrementalLoader;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.LOVEntry;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.PhoneException;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.PinCodeException;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;
import com.ralnoro.finserv.creditfraud.fcm.web.IncrementalLoaderConstants;
import com.ralnoro.finserv.creditfraud.fcm.web.form.IncrementalLoaderForm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.owasp.esapi.ESAPI;

public class UpdaterDisplayTag extends SimpleTagSupport {

	/**
	 * Flag meaning "on" for the metatable's allowEdit and allowDelete and for a column's visible
	 * value. Because each comparison is called on this constant, any other value, including null,
	 * counts as off.
	 */
	private static final String _ENABLED = "1";

	/**
	 * Any exception raised while rendering is wrapped in a JspException, including a
	 * ClassCastException from a row that is not an IncrementalLoader and a NullPointerException
	 * from a missing form.
	 */
	public void doTag() throws JspException {
		JspWriter out = getJspContext().getOut();
		IncrementalLoader updaterBean = null;
		int startCount = 0;

		try {
			JspFragment body = getJspBody();
			if (body != null) {
				// The tag body is written before the table, so its output appears above the grid.
				body.invoke(out);
			}

			// The form must already be in request scope under this name; if it is absent, the
			// isUnsavedList call below throws a NullPointerException, which the catch wraps.
			IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) getJspContext().getAttribute("updaterForm",
					PageContext.REQUEST_SCOPE);

			String classStr = "";
			// When the list holds unsaved changes, every data row uses the single rowSelected
			// class instead of alternating stripes (see setSerialNumber).
			if (updaterForm.isUnsavedList()) {
				classStr = "rowSelected";
			}

			// A request-scope label overrides the form's own label; the label is only used to
			// choose the country LOV layout in setDisplayFields.
			String label = (String) getJspContext().getAttribute("label", PageContext.REQUEST_SCOPE);
			if (label == null || "".equals(label)) {
				label = updaterForm.getLabel();
			}

			List dataList = updaterForm.getGridContents();
			Table metatable = updaterForm.getMetatable();

			// startCount is the number shown on the first row of this page; zero, or a missing
			// page bean, makes rows count from 1.
			if (updaterForm.getPageBean() != null) {
				startCount = updaterForm.getPageBean().getStartCount();
			}

			// A null metatable or column list gives zero columns, and a null data list gives zero
			// rows, so the loops below simply do not run.
			int colSize = (metatable != null && metatable.getColumns() != null) ? metatable.getColumns().size() : 0;
			int rowSize = (dataList != null && dataList.size() > 0) ? dataList.size() : 0;
			out.write(
					"<table id='availableTable' border='0' cellspacing='0' cellpadding='0' style='border:none;border-collapse:separate;' width='100%' >");
			// With no rows the header is still written, so an empty grid shows its column titles.
			if (rowSize == 0) {
				setHeaderRow(out, metatable, colSize, 0);
				endTable(out);
			}
			// For each row, setHeaderRow writes the header only when i is 0. The first column
			// opens the tr and writes the number cell; the last column adds the action and hidden
			// mode/error cells and closes the tr. With colSize 0 no tr is opened.
			for (int i = 0; i < rowSize; i++) {
				updaterBean = (IncrementalLoader) dataList.get(i);
				setHeaderRow(out, metatable, colSize, i);
				for (int j = 0; j < colSize; j++) {
					if (j == 0) {
						// The returned startCount is carried into the next row, so a page starting
						// at 21 keeps counting 21, 22, 23.
						startCount = setSerialNumber(out, startCount, i, classStr);
					}
					Column currentColumn = (Column) metatable.getColumns().get(j);
					setDisplayFields(out, updaterBean, label, i, currentColumn);
					if (j == (colSize - 1)) {
						setActionColumn(out, metatable);
						setModeAndErrorColumn(out, updaterBean);
						endRow(out);
					}
				}
				// The body and the table are closed once, after the last row.
				if (i == rowSize - 1) {
					endTable(out);
				}

			}
			out.flush();

		} catch (Exception ex) {
			throw new JspException("Error in DisplayHandler tag", ex);
		}
	}

	/**
	 * Closes the TBODY opened by startTableBody in setHeaderRow and the table opened in doTag.
	 */
	private void endTable(JspWriter out) throws IOException {
		out.write("</TBODY>\n");
		out.write("</table>\n");
	}

	private void endRow(JspWriter out) throws IOException {
		out.write("</tr>\n");
	}

	/**
	 * Writes the last cell of each data row: a hidden div with read-only Mode and Error inputs.
	 * String.valueOf turns a null into the text "null", and each value is attribute-encoded
	 * because it sits inside double quotes. Its header is the blank th written last in
	 * setHeaderRow.
	 */
	private void setModeAndErrorColumn(JspWriter out, IncrementalLoader updaterBean) throws IOException {
		out.write("<td class='tableTextCell' " + " style='border:none' " + " >\n");
		out.write("<div " + " style='display:none' " + " >");
		// Hidden Mode and Error fields
		out.write("<input id='Mode' name='Mode' type='text' value=\""
				+ ESAPI.encoder().encodeForHTMLAttribute(String.valueOf(updaterBean.getMode())) + "\" readOnly=true"
				+ " style='border:none' " + ">");
		out.write("<input id='Error' name='Error' type='text' value=\""
				+ ESAPI.encoder().encodeForHTMLAttribute(String.valueOf(updaterBean.getError())) + "\" readOnly='readOnly'"
				+ " style='border:none' " + ">");
		out.write("</div>");
		endColumn(out);

	}

	private void endColumn(JspWriter out) throws IOException {
		out.write("\n" + "</td>" + " \n ");
	}

	/**
	 * Writes zero, one or two action cells, matching the edit and delete headers in setHeaderRow.
	 * The edit cell holds an icon whose click calls editColumn with the icon element and
	 * availableTable; the delete cell writes the markup in IncrementalLoaderConstants.deleteChk.
	 */
	private void setActionColumn(JspWriter out, Table metatable) throws IOException {
		if (_ENABLED.equals(metatable.getAllowEdit())) {
			out.write("<td class='imageTableCell'");
			out.write("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'>");
			out.write(
					"<span class=\"sapUiBtnIco sapUiBtnIcoL sapUiIcon\" style=\"font-family: sas-icons; cursor: pointer\" "
							+ "data-sap-ui-icon-content=\"&#xf201;\" onclick=\"editColumn(this, 'availableTable');\"></span>");
			out.write("\n" + "</td>" + " \n ");
		}
		if (_ENABLED.equals(metatable.getAllowDelete())) {
			out.write("<td class='imageTableCell'");
			out.write("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'>");
			out.write(IncrementalLoaderConstants.deleteChk);
			out.write("\n" + "</td>" + " \n ");
		}
	}

	/**
	 * Opens the row and writes its number cell. Without classStr, rows alternate stripes: i 0 gets
	 * dataRow1_tableRow and i 1 gets dataRow2_tableRow. The tr id is the zero-based index on this
	 * page. A positive startCount is shown and then incremented; otherwise the number is i + 1 and
	 * startCount stays 0, so rows show 1, 2, 3.
	 */
	private int setSerialNumber(JspWriter out, int startCount, int i, String classStr) throws IOException {
		if ("".equals(classStr)) {
			out.write("<tr id='" + i + "' class='dataRow" + ((i % 2) + 1) + "_tableRow'>\n");
		} else {
			out.write("<tr id='" + i + "' class='" + classStr + "'" + ">\n");
		}

		if (startCount > 0) {
			constructNumericCellColumn(out, startCount);
			startCount = startCount + 1;
		} else {
			constructNumericCellColumn(out, i + 1);
		}
		return startCount;
	}

	/**
	 * Writes one number cell holding the given value, styled like the action cells.
	 */
	private void constructNumericCellColumn(JspWriter out, int startCount) throws IOException {
		out.write("<td class='imageTableCell' "
				+ "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
				+ " >" + startCount + " </td>\n");
	}

	/**
	 * Picks the display method from the bean's runtime class, tested in this order. LOVEntry beans
	 * use the country layout only when the label is exactly country_code. A bean of none of these
	 * types writes no cell for the column.
	 */
	private void setDisplayFields(JspWriter out, IncrementalLoader updaterBean, String label, int i, Column currentColumn)
			throws IOException {
		if (updaterBean instanceof BlockCode) {
			displayBlockCodeFields(currentColumn, out, i, (BlockCode) updaterBean);
		} else if (updaterBean instanceof LOVEntry) {
			if ("country_code".equals(label)) {
				displayCountryLovTableFields(currentColumn, out, i, (LOVEntry) updaterBean);
			} else {
				displayLovTableFields(currentColumn, out, i, (LOVEntry) updaterBean);
			}
		} else if (updaterBean instanceof CodeDescription) {
			displayEnumTableFields(currentColumn, out, i, (CodeDescription) updaterBean);
		} else if (updaterBean instanceof AddressException) {
			displayAddressTableFields(currentColumn, out, i, (AddressException) updaterBean);
		} else if (updaterBean instanceof EmailException) {
			displayEmailTableFields(currentColumn, out, i, (EmailException) updaterBean);
		} else if (updaterBean instanceof PinCodeException) {
			displayPinCodesTableFields(currentColumn, out, i, (PinCodeException) updaterBean);
		} else if (updaterBean instanceof PhoneException) {
			displayPhoneTableFields(currentColumn, out, i, (PhoneException) updaterBean);
		} else if (updaterBean instanceof EntityDetails) {
			displayEntityDetailsFields(currentColumn, out, i, (EntityDetails) updaterBean);
		} else if (updaterBean instanceof DataMasking) {
			displayDataMaskingFields(currentColumn, out, i, (DataMasking) updaterBean);
		}
	}

	/**
	 * Writes the whole thead on the first call only (i == 0): a "#" column, one sortable th per
	 * metatable column, the edit and delete headers, and a blank header for the mode/error cell.
	 * It then opens the TBODY. Later rows do nothing here, and with zero columns the loop never
	 * runs, so no header or TBODY is written.
	 */
	private void setHeaderRow(JspWriter out, Table metatable, int colSize, int i) throws IOException {
		if (i == 0) {
			for (int k = 0; k < colSize; k++) {
				if (k == 0) {

					startHeaderRow(out);

					startRow(out);

					// Header of the row number column
					out.write("<th width='5%' class='centeredTableHeader' nowrap" + " style='border:none' "
							+ ">&nbsp;#</th>\n");
				}
				Column currentColumn = (Column) metatable.getColumns().get(k);
				// Each header link calls sort on availableTable with the column type (chr when
				// null), its column number and 'desc'; for example, type num and column 4 give
				// sort('availableTable','num',4,'desc').
				String sort = "\"javascript:sort('availableTable','"
						+ (currentColumn.getType() != null ? currentColumn.getType() : "chr") + "'," + currentColumn.getColNo()
						+ ",'desc')\"";

				// Hidden columns keep their th, with contents inside a display:none div, so header
				// positions match the data cells. The red asterisk appears only on columns that
				// are both required and visible.
				out.write("<th class='tableHeader' nowrap "
						+ (!_ENABLED.equals(currentColumn.getVisible()) ? " style='border:none' "
								: "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'")
						+ " >"
						+ ((!_ENABLED.equals(currentColumn.getVisible()) ? " <div  " + " style='display:none' " + " >&nbsp;"
								: "")
								+ (currentColumn.isRequired() && _ENABLED.equals(currentColumn.getVisible())
										? ("<span style='color:red' align='right'>* </span>")
										: ""))
						+ "<a href=" + sort + " >" + currentColumn.getDisplayName() + "</a>"
						+ (!_ENABLED.equals(currentColumn.getVisible()) ? "</div>" : "") + "</th>\n");

				if (k == (colSize - 1)) {

					// The edit and delete header texts come from resource bundles in the supported
					// locale chosen from the request's accepted locales.
					PageContext pc = (PageContext) getJspContext();
					final Enumeration<Locale> locales = pc.getRequest().getLocales();
					final Locale locale = ResourceBundleUtil.getSupportedLocale(locales);
					// actions counts the enabled action columns; the edit header gets the left
					// separator border only when both edit and delete are enabled.
					int actions = 0;
					if (_ENABLED.equals(metatable.getAllowEdit())) {
						actions++;
					}
					if (_ENABLED.equals(metatable.getAllowDelete())) {
						actions++;
					}
					if (_ENABLED.equals(metatable.getAllowEdit())) {
						out.write("<th class='centeredTableHeader' nowrap" + (actions == 2
								? "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
								: " style='border:none' ") + " >"
								+ ResourceBundleUtil.getString("fcm.loaders.overview.action.edit.txt", locale) + "</th>\n");
					}
					if (_ENABLED.equals(metatable.getAllowDelete())) {
						out.write("<th class='centeredTableHeader' nowrap" + " style='border:none' " + " >"
								+ ResourceBundleUtil.getString("fcm.loaders.overview.action.delete.txt", locale) + "</th>\n");
					}

					// A blank header sits over the hidden Mode/Error cell, so the header row has
					// as many cells as each data row.
					out.write("<th class='centeredTableHeader' nowrap" + " style='border:none' " + " > </th>\n");

					endRow(out);

					endHeaderRow(out);
					startTableBody(out);

				}
			}

		}
	}

	private void startTableBody(JspWriter out) throws IOException {
		out.write("<TBODY id='availableTableBody'>\n");
	}

	private void endHeaderRow(JspWriter out) throws IOException {
		out.write("</thead>\n");
	}

	private void startRow(JspWriter out) throws IOException {
		out.write("<tr class='tableColumnHeaderRow'>\n");
	}

	private void startHeaderRow(JspWriter out) throws IOException {
		out.write("<thead>\n");
	}

	/**
	 * Writes one data cell for a value. Any display type starting with INPUT (case-insensitive)
	 * gives a read-only text input, TEXTAREA a textarea, SELECT a disabled drop-down and label
	 * plain text. Each renderer opens its own td and this method always closes it, so an
	 * unrecognised display type writes only a closing td. A null display type throws.
	 */
	private void renderField(Column currentColumn, JspWriter out, int i, String output, boolean useDisplayName,
			boolean isFraudType) throws IOException {
		if (currentColumn.getDisplayType().toUpperCase().startsWith("INPUT")) {

			// LOV_CODE values arrive already HTML-encoded from displayLovTableFields, and for
			// group_code they carry an extra onblur attribute, so they are passed through without
			// a second encoding.
			if ("LOV_CODE".equals(currentColumn.getName().toUpperCase())) {
				renderTextField(currentColumn, out, i, output, useDisplayName, isFraudType);
			} else {
				renderTextField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(output), useDisplayName, isFraudType);
			}

		} else if ("TEXTAREA".equalsIgnoreCase(currentColumn.getDisplayType())) {
			renderTextAreaField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(output));

		} else if ("SELECT".equalsIgnoreCase(currentColumn.getDisplayType())) {
			renderDropDownField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(output));

		} else if ("label".equalsIgnoreCase(currentColumn.getDisplayType())) {
			renderLabelField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(output));

		}
		endColumn(out);

	}

	/**
	 * The label cell shows the text and also carries it in a hidden input named after the column,
	 * so the value travels with the row's other inputs.
	 */
	private void renderLabelField(Column currentColumn, JspWriter out, int i, String output) throws IOException {
		constructLabelTag(currentColumn, out, i);
		startHiddenColumn(currentColumn, out);
		out.write(
				"<input type='text' style='display:none' name='" + currentColumn.getName() + "' value='" + output + "'/>");
		out.write(output);
		endHiddenColumn(currentColumn, out);

	}

	/**
	 * Options come from a request-scope list named after the column plus _VALS, for example
	 * STATUS_VALS for a column STATUS. Without that list nothing is written for the value, though
	 * renderField still closes the td.
	 */
	private void renderDropDownField(Column currentColumn, JspWriter out, int i, String output) throws IOException {
		List lovs = (List) getJspContext().getAttribute(currentColumn.getName() + "_VALS", PageContext.REQUEST_SCOPE);

		if (lovs != null) {
			int lovSize = lovs.size();
			setColumnStyle(out, currentColumn);
			startHiddenColumn(currentColumn, out);
			constructSelectTag(currentColumn, out, i, output, lovs, lovSize);
			endHiddenColumn(currentColumn, out);

			// Two hidden inputs hold the current value: one named after the trimmed column name
			// with _SELECT appended, and one named SELECT_RESET.
			out.write("<input id='" + currentColumn.getName().trim() + "_SELECT" + "' name='" + currentColumn.getName().trim()
					+ "_SELECT" + "'" + " style='display:none' " + " readOnly='readOnly' type='text' " + " value=\""
					+ (output == null ? "" : output) + "\"" + " size='5'" + " />\n");
			out.write("<input id='SELECT_RESET" + "' name='SELECT_RESET" + "'" + " style='display:none' "
					+ " readOnly='readOnly' type='text' " + " value=\"" + (output == null ? "" : output) + "\"" + " size='5'"
					+ " />\n");

		}

	}

	/**
	 * Uses the same cell pattern as renderTextField: a td styled by visibility, then the element,
	 * wrapped in a display:none div when the column is not visible.
	 */
	private void renderTextAreaField(Column currentColumn, JspWriter out, int i, final String output) throws IOException {
		setColumnStyle(out, currentColumn);
		startHiddenColumn(currentColumn, out);
		constructTextAreaTag(currentColumn, out, i, output);
		endHiddenColumn(currentColumn, out);
	}

	private void renderTextField(Column currentColumn, JspWriter out, int i, final String output, boolean useDisplayName,
			boolean isFraudType) throws IOException {
		setColumnStyle(out, currentColumn);
		startHiddenColumn(currentColumn, out);
		constructTextTag(currentColumn, out, i, output, useDisplayName, isFraudType);
		endHiddenColumn(currentColumn, out);
	}

	/**
	 * The textarea is read-only and sized 3 rows by 60 columns; limitChars is called with the
	 * column's maxlength on key down and on key up, and the value goes between the tags.
	 */
	private void constructTextAreaTag(Column currentColumn, JspWriter out, int i, final String output) throws IOException {
		out.write("<TEXTAREA id='" + typeId(currentColumn) + "' "
				+ "class='textCell" + ((i % 2) + 1) + "' " + "name='" + currentColumn.getName() + "'  value=\"\" "
				+ " readOnly='readOnly' " + " ROWS='3' COLS='60'" + " style='border:none' "
				+ " onKeyDown='limitChars(this," + currentColumn.getMaxlength() + ");"
				+ "' onKeyUp='limitChars(this," + currentColumn.getMaxlength() + ",true);" + "'" + ">"
				+ (output == null ? "" : output) + "</TEXTAREA>");
	}

	/**
	 * Text inputs are read-only and striped by row parity. The name is the display name for PREV_
	 * columns (useDisplayName) and the column name otherwise. fraud_type codes get maxlength 3
	 * instead of the column's; required='true' is set only for required, visible columns;
	 * auto='true' is added when the display type contains AUTO, for example INPUT_AUTO.
	 */
	private void constructTextTag(Column currentColumn, JspWriter out, int i, final String output, boolean useDisplayName,
			boolean isFraudType) throws IOException {
		out.write("<input class='textCell" + ((i % 2) + 1) + "' " + "id='" + currentColumn.getType() + "'" + " name='"
				+ (useDisplayName ? currentColumn.getDisplayName() : currentColumn.getName()) + "'" + "  type='text' "
				+ "value=\"" + (output == null ? "" : output) + "\" " + " readOnly='readOnly' " + " maxlength="
				+ (isFraudType ? "'3'" : currentColumn.getMaxlength())
				+ (currentColumn.isRequired() && _ENABLED.equals(currentColumn.getVisible()) ? " required='true' "
						: " required='false' ")
				+ " style='border:none' "
				+ (currentColumn.getDisplayType().contains("AUTO") ? " auto='true' " : "" ) + ">");
	}

	/**
	 * Visible columns get a left separator border and hidden ones none, matching the header th
	 * styles.
	 */
	private void setColumnStyle(JspWriter out, Column currentColumn) throws IOException {
		if (!_ENABLED.equals(currentColumn.getVisible())) {
			out.write("<td class='textCell" + "' " + " style='border:none' " + " >\n");
		} else {
			out.write("<td class='textCell" + "' "
					+ "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'" + " >\n");
		}
	}

	/**
	 * Must be paired with endHiddenColumn for the same column, so the display:none div opens and
	 * closes together.
	 */
	private void startHiddenColumn(Column currentColumn, JspWriter out) throws IOException {
		if (!_ENABLED.equals(currentColumn.getVisible())) {
			setNoDisplayDiv(out);
		}
	}

	private void endHiddenColumn(Column currentColumn, JspWriter out) throws IOException {
		if (!_ENABLED.equals(currentColumn.getVisible())) {
			endDiv(out);
		}
	}

	/**
	 * Writes a disabled select with one option per map in lovs: the "codeValue" entry becomes the
	 * option value and "code" its shown text, each encoded. The option equal to output is marked
	 * SELECTED, and a null output selects none. Changing the selection calls enableDropDownText.
	 */
	private void constructSelectTag(Column currentColumn, JspWriter out, int i, final String output, List lovs, int lovSize)
			throws IOException {
		int cnt;
		out.write("<select id='" + typeId(currentColumn) + "' "
				+ "class='textCell" + ((i % 2) + 1) + "' " + "name='" + currentColumn.getName() + "'"
				+ " style='border:none' " + " disabled onChange='enableDropDownText(this)'" + "'>\n");

		for (cnt = 0; cnt < lovSize; cnt++) {
			Map<String, String> lovMap = (Map<String, String>) lovs.get(cnt);
			String lovValue = (String) lovMap.get("codeValue"); // value
			String lovCode = (String) lovMap.get("code"); // code
			out.write("<option value=\"" + ESAPI.encoder().encodeForHTMLAttribute(lovValue) + "\"");
			if (output != null && output.equals(lovValue)) {
				out.write("SELECTED");
			}

			out.write(">" + ESAPI.encoder().encodeForHTML(lovCode) + "</option>\n");
		}
		out.write("</select>\n");

	}

	/**
	 * Label cells are opened here rather than by setColumnStyle, so their td carries the
	 * lower-case type id and no border.
	 */
	private void constructLabelTag(Column currentColumn, JspWriter out, int i) throws IOException {
		out.write("<td id='" + typeId(currentColumn) + "' " + " style='border:none' " + " >\n");
	}

	/**
	 * Returns the lower-case column type, defaulting to "chr" as in the header row.
	 */
	private String typeId(Column currentColumn) {
		return (currentColumn.getType() != null) ? currentColumn.getType().toLowerCase() : "chr";
	}

	private void endDiv(JspWriter out) throws IOException {
		out.write(" </div>");
	}

	private void setNoDisplayDiv(JspWriter out) throws IOException {
		out.write(" <div " + " style='display:none' " + " >");
	}

	/*
	 * Display different types of incremental loader entries
	 */
	private void displayBlockCodeFields(Column currentColumn, JspWriter out, int i, BlockCode updaterBean)
			throws IOException {

		// Each display method matches a column name case-insensitively to one bean getter and
		// renders its value; String.valueOf turns a null into the text "null". A column that
		// matches no branch, such as LOGICAL_DEL_IND here, writes no cell at all.
		if ("BLOCK_ID".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockId()), false, false);
		} else if ("BLOCK_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockCode()), false, false);
		} else if ("BLOCK_OWNER".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockOwner()), false, false);
		} else if ("BLOCK_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			// getBlockType is passed without String.valueOf, so a null reaches the renderers as
			// null rather than as the text "null".
			renderField(currentColumn, out, i, updaterBean.getBlockType(), false, false);
		} else if ("BLOCK_LABEL".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockLabel()), false, false);
		} else if ("LSTUPDT_NBR".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLstUpdtNbr()), false, false);
		} else if ("LOGICAL_DEL_IND".equalsIgnoreCase(currentColumn.getName())) {

		}
	}

	/**
	 * LOV_CODE is the only column here whose rendering depends on the entry's LOV type; the other
	 * columns map straight to their getters.
	 */
	private void displayLovTableFields(Column currentColumn, JspWriter out, int i, LOVEntry updaterBean) throws IOException {
		if ("LOV_ID".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovId()), false, false);
		} else if ("LOV_CODE".equalsIgnoreCase(currentColumn.getName())) {
			// For group_code entries, the encoded code is followed by a closing quote and an
			// onblur attribute. The text input's value therefore ends there, and the input calls
			// validateGroupCode when it loses focus.
			if ("group_code".equals(updaterBean.getLovType())) {
				String valueAndValidation = ESAPI.encoder().encodeForHTML(String.valueOf(updaterBean.getLovCode()))
						+ "\" onblur=\"validateGroupCode(this);";
				renderField(currentColumn, out, i, valueAndValidation, false, false);
			} else if ("fraud_type".equals(updaterBean.getLovType())) {
				renderField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(String.valueOf(updaterBean.getLovCode())),
						false, true);
			} else {
				renderField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(String.valueOf(updaterBean.getLovCode())),
						false, false);
			}

		} else if ("LOV_DESC".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovDesc()), false, false);
		} else if ("LOV_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovType()), false, false);
		} else if ("LOV_LOCALE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, updaterBean.getLovLocale(), false, false);
		}
	}

	/**
	 * Used when the label is country_code. PREV_LOV_DESC and LOV_DESC both show getLovDesc, and
	 * both locale columns show getLovLocale.
	 */
	private void displayCountryLovTableFields(Column currentColumn, JspWriter out, int i, LOVEntry updaterBean)
			throws IOException {
		if ("PREV_LOV_DESC".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovDesc()), false, false);
		} else if ("PREV_LOV_LOCALE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovLocale()), false, false);
		} else if ("NUMERIC_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getNumericCode()), false, false);
		} else if ("2BYTE_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getTwoByteCode()), false, false);
		} else if ("3BYTE_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getThreeByteCode()), false, false);
		} else if ("NUMERIC_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getNumericType()), false, false);
		} else if ("2BYTE_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getTwoByteType()), false, false);
		} else if ("3BYTE_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getThreeByteType()), false, false);
		} else if ("LOV_DESC".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovDesc()), false, false);
		} else if ("LOV_LOCALE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovLocale()), false, false);
		}
	}

	/**
	 * ENUM_LOCALE maps to getEnumSegmentLocale; each other ENUM_ column maps to the getter with
	 * the matching stem.
	 */
	private void displayEnumTableFields(Column currentColumn, JspWriter out, int i, CodeDescription updaterBean)
			throws IOException {
		if ("ENUM_ID".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumId()), false, false);
		} else if ("ENUM_SEGMENT".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegment()), false, false);
		} else if ("ENUM_SEGMENT_VARIABLE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegmentVar()), false, false);
		} else if ("ENUM_SEGMENT_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegmentCode()), false, false);
		} else if ("ENUM_LOCALE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegmentLocale()), false, false);
		} else if ("ENUM_SEGMENT_DESC".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegmentDesc()), false, false);
		} else if ("ENUM_PARENT_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumParentCode()), false, false);
		} else if ("ENUM_PARENT_VARIABLE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumParentVar()), false, false);
		}
	}

	/**
	 * PREV_ columns are matched on display name and rendered with useDisplayName, so their input
	 * is named by the display name and holds the original value. Current columns are matched on
	 * the column name, and the PREV_ checks run first.
	 */
	private void displayAddressTableFields(Column currentColumn, JspWriter out, int i, AddressException updaterBean)
			throws IOException {
		if ("PREV_MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrLine1()), true, false);
		} else if ("PREV_MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrCityName()), true, false);
		} else if ("PREV_MEX_ADDR_STATE_PROV_CODE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrStateProvCode()), true, false);
		} else if ("MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrLine1()), false, false);
		} else if ("MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrCityName()), false, false);
		} else if ("MEX_ADDR_STATE_PROV_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrStateProvCode()), false, false);
		}
	}

	/**
	 * Same PREV_/current split as displayAddressTableFields, for the email value.
	 */
	private void displayEmailTableFields(Column currentColumn, JspWriter out, int i, EmailException updaterBean)
			throws IOException {
		if ("PREV_MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexChEmail1()), true, false);
		} else if ("MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexChEmail1()), false, false);
		}
	}

	/**
	 * Same PREV_/current split as displayAddressTableFields, for the verification id and its type.
	 */
	private void displayPinCodesTableFields(Column currentColumn, JspWriter out, int i, PinCodeException updaterBean)
			throws IOException {
		if ("PREV_MEX_VERIFICATION_ID".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexVerificationId()), true, false);
		} else if ("PREV_MEX_VERIFICATION_ID_TYPE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexVerificationIdType()), true, false);
		} else if ("MEX_VERIFICATION_ID".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexVerificationId()), false, false);
		} else if ("MEX_VERIFICATION_ID_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexVerificationIdType()), false, false);
		}
	}

	/**
	 * Same PREV_/current split as displayAddressTableFields, for the contact phone.
	 */
	private void displayPhoneTableFields(Column currentColumn, JspWriter out, int i, PhoneException updaterBean)
			throws IOException {
		if ("PREV_MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexContactPhone1()), true, false);
		} else if ("MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexContactPhone1()), false, false);
		}
	}

	/**
	 * PREV_PROPERTY and PREV_GROUP_NAME are matched on display name and show the original values;
	 * MASKING_TYPE is passed without String.valueOf, so a null stays null.
	 */
	private void displayEntityDetailsFields(Column currentColumn, JspWriter out, int i, EntityDetails updaterBean)
			throws IOException {
		if ("PREV_PROPERTY".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigProperty()), true, false);
		} else if ("PREV_GROUP_NAME".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigGroup()), true, false);
		} else if ("PROPERTY".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getProperty()), false, false);
		} else if ("GROUP_NAME".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getGroup()), false, false);
		} else if ("TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getType()), false, false);
		} else if ("SECURED".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getSecured()), false, false);
		} else if ("FULFILLMENT_VAR".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getFulfillmentVar()), false, false);
		} else if ("CALL_SCRIPT_VAR".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getCallScriptVar()), false, false);
		} else if ("MASKING_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			updaterBean.getMaskingType();
			renderField(currentColumn, out, i, updaterBean.getMaskingType(), false, false);
		}
	}

	/**
	 * PREV_MASKING_TYPE is matched on display name and shows getOrigMaskingType; the other columns
	 * are matched on the column name.
	 */
	private void displayDataMaskingFields(Column currentColumn, JspWriter out, int i, DataMasking updaterBean)
			throws IOException {
		if ("PREV_MASKING_TYPE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMaskingType()), true, false);
		} else if ("MASKING_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingType()), false, false);
		} else if ("MASKING_NAME".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingName()), false, false);
		} else if ("MASKING_OPTION".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingOption()), false, false);
		} else if ("MASKING_DESC".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingDesc()), false, false);
		}
	}

	/**
	 * Writes a hidden text input with the given name and value.
	 */
	@SuppressWarnings("unused")
	private void displayHiddenField(String fieldName, String fieldValue, JspWriter out) throws IOException {
		// The input sits in a display:none div, and its id is always 'str'.
		setNoDisplayDiv(out);
		out.write("<input id='str'" + " name='" + fieldName + "'" + "  type='text' " + "value=\"" + fieldValue + "\" " + ">");
		endDiv(out);
	}
}
