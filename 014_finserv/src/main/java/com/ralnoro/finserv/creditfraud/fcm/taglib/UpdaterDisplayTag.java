/*
 * Writes an HTML table with the id 'availableTable' from the ReferenceTable stored in the request
 * attribute "command". Its cells are read-only inputs, text areas, disabled selects or labels, and
 * they carry client-side hooks such as editColumn, enableDropDownText and limitChars. doTag drives
 * the whole output in order. The header is built from the metatable's columns on the first row.
 * Each row then gets a serial-number cell, one field per column, optional edit and delete cells,
 * and a hidden mode/error cell. The bean's subtype and the column's name choose the getter for
 * each field, and the column's display type chooses the markup. A column visibility of "1"
 * controls borders and whether content is wrapped in a display:none div.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
import com.ralnoro.finserv.creditfraud.fcm.web.model.ReferenceTable;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.JspFragment;
import jakarta.servlet.jsp.tagext.SimpleTagSupport;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.owasp.esapi.ESAPI;

/**
 * This tag renders the selected row data in an editable format
 * 
 */
public class UpdaterDisplayTag extends SimpleTagSupport {

	/** Constant for "1" */
	private static final String _ENABLED = "1";

	
	/** resource bundle util object to access resourcebundle*/
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/**
	 * method is executed when the custom tag is encountered in the jsp
	 */
	public void doTag() throws JspException {
		// Everything, including the evaluated tag body, goes to the same page writer, so body
		// output comes before the table markup.
		JspWriter out = getJspContext().getOut();
		IncrementalLoader updaterBean = null;

		// Zero means rows are numbered by position. A positive start count from the page bean
		// switches to running numbers, threaded through setSerialNumber.
		int startCount = 0;
		try {
			JspFragment body = getJspBody();
			if (body != null) {
				// Invoking the body first puts any body content ahead of the opening table tag.
				body.invoke(out);
			}
			// "command" must hold a ReferenceTable in request scope. If it is absent, the next
			// call throws a NullPointerException, which the catch below rethrows as a
			// JspException.
			ReferenceTable table = (ReferenceTable) getJspContext().getAttribute("command", PageContext.REQUEST_SCOPE);
			String classStr = "";
			// For an unsaved list every row gets the class rowSelected instead of the alternating
			// dataRow classes.
			if (table.isUnsavedList()) {
				classStr = "rowSelected";
			}
			// A non-empty request attribute "label" overrides the table's own label. The label is
			// only used in setDisplayFields, where "country_code" selects the country layout for
			// LOVEntry rows.
			String label = (String) getJspContext().getAttribute("label", PageContext.REQUEST_SCOPE);
			if (label == null || "".equals(label))
				label = table.getLabel();
			List dataList = table.getGridContents();
			Table metatable = table.getMetatable();

			// The page bean is optional. Without it startCount stays 0 and rows are numbered from
			// 1.
			if (table.getPageBean() != null) {
				startCount = table.getPageBean().getStartCount();
			}
			// check if the metatable is having some information about the columns
			int colSize = (metatable == null || metatable.getColumns() == null) ? 0 : metatable.getColumns().size();
			// A null or empty grid both give a row count of 0.
			int rowSize = (dataList == null || dataList.size() <= 0) ? 0 : dataList.size();

			
			// Start the table and set the headers
			out.write("<table id='availableTable' border='0' cellspacing='0' cellpadding='0' style='border:none;border-collapse:separate;' width='100%' >");
			// With no rows the header is still written and the table is closed here, because the
			// loop below does not run.
			if (rowSize == 0) {
				setHeaderRow(out, metatable, colSize, 0);
				endTable(out);
			}
			// Each grid element must be an IncrementalLoader. Any other type fails the cast and
			// ends up as a JspException.
			for (int i = 0; i < rowSize; i++) {
				updaterBean = (IncrementalLoader) dataList.get(i);
				// This is called for every row, but setHeaderRow writes only when the index is 0,
				// so the header appears once, just before the first data row.
				setHeaderRow(out, metatable, colSize, i);
				for (int j = 0; j < colSize; j++) {
					if (j == 0) {
						// Before the first column the row's opening tr and its serial cell are
						// written. The returned count carries the running number to the next row.
						startCount = setSerialNumber(out, startCount, i, classStr);
					}
					// The metatable cannot be null here, because colSize is above zero only when
					// it has columns.
					Column currentColumn = (Column) metatable.getColumns().get(j);
					
					setDisplayFields(out, updaterBean, label, i, currentColumn);
					// After the last column the row is finished: action cells, the hidden
					// mode/error cell, then the closing tr. With zero columns no row markup is
					// written at all.
					if (j == colSize - 1) {
						setActionColumn(out, metatable);
						setModeAndErrorColumn(out, updaterBean);
						endRow(out);
					}
				}
				// For any row count of at least 1, this reduces to the last row. With one row,
				// index 0 passes through rowSize == 1; with three rows, index 2 passes through i
				// != 0. The closing tags are therefore written exactly once.
				if (i != 0 || rowSize == 1) {
					if (i == rowSize - 1) {
						endTable(out);
					}
				}
			}
			// The buffer is flushed only after every row has been written.
			out.flush();

		} catch (Exception ex) {
			// Any failure, runtime exceptions included, is wrapped so the JSP engine sees a
			// JspException carrying the cause.
			throw new JspException("Error in DisplayHandler tag", ex);
		}
	}

	/**
	 * @param out
	 * @throws IOException
	 */
	private void endTable(final JspWriter out) throws IOException {
		// Closes the tbody opened by startTableBody and the table opened in doTag.
		out.write("</TBODY>\n");
		out.write("</table>\n");
	}

	/**
	 * @param out
	 * @throws IOException
	 */
	private void endRow(final JspWriter out) throws IOException {
		out.write("</tr>\n");
	}

	/**
	 * @param out
	 * @param updaterBean
	 * @throws IOException
	 */
	private void setModeAndErrorColumn(final JspWriter out, final IncrementalLoader updaterBean) throws IOException {
		// The mode/error cell has no border, and its content sits in a div hidden with
		// display:none.
		out.write("<td class='tableTextCell' "
				+ (" style='border:none' ")
				+ " " + ">\n");
		// If any error occurs while editing showing in div with style display:none
		out.write("<div " + (" style='display:none' ") + " " + ">");

		// Mode and error are encoded for HTML attributes because they are placed inside
		// double-quoted value attributes.
		String mode = updaterBean.getMode();
		mode =  ESAPI.encoder().encodeForHTMLAttribute(mode);
		String error = updaterBean.getError();
		error =  ESAPI.encoder().encodeForHTMLAttribute(error);
		
		// The Mode and Error inputs have the same id and name on every row, so only their
		// enclosing row tells them apart.
		out.write("<input id='Mode' name='Mode' type='text' value=\""
				+ mode + "\" "
				+ "readOnly=true"
				+ (" style='border:none' ")
				+ ">");

		out.write("<input id='Error' name='Error' type='text' value=\""
				+ error + "\" "
				+ "readOnly='readOnly'"
				+ (" style='border:none' ")
				+ ">");

		out.write("</div>");

		endColumn(out);
		
	}

	/**
	 * Closes a data cell. It follows the mode/error cell and every field written through
	 * renderField.
	 */
	private void endColumn(final JspWriter out) throws IOException {
		out.write("\n" + "</td>" + " \n ");
	}

	/**
	 * @param out
	 * @param metatable
	 * @throws IOException
	 */
	private void setActionColumn(final JspWriter out, final Table metatable) throws IOException {
		// The edit cell appears only when allowEdit is exactly "1". Its icon's onclick passes the
		// cell and the table id 'availableTable', which must match the id written in doTag.
		if (_ENABLED.equals(metatable.getAllowEdit())) {
			out.write("<td class='imageTableCell'");
			out.write("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
					+ ">");
			out.write(
					"<span class=\"sapUiBtnIco sapUiBtnIcoL sapUiIcon\" style=\"font-family: sas-icons; cursor: pointer\" data-sap-ui-icon-content=\"&#xf201;\" onclick=\"editColumn(this, 'availableTable');\"></span>");
			out.write("\n" + "</td>" + " \n ");
		}
		// The delete cell writes the deleteChk constant markup as is, without encoding.
		if (_ENABLED.equals(metatable.getAllowDelete())) {
			out.write("<td class='imageTableCell'");
			out.write("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
					+ ">");
			out.write(IncrementalLoaderConstants.deleteChk);
			out.write("\n" + "</td>" + " \n ");
		}
	}

	/**
	 * @param out
	 * @param startCount
	 * @param i
	 * @param classStr
	 * @return start count
	 * @throws IOException
	 */
	private int setSerialNumber(final JspWriter out, int startCount, final int i, String classStr) throws IOException {

		// The row id is the zero-based row index. Without the selection class, rows alternate
		// dataRow1_tableRow for even indexes and dataRow2_tableRow for odd ones.
		if ("".equals(classStr)) {
			out.write("<tr id='" + i + "'" + " class='" + "dataRow" + ((i % 2) + 1) + "_tableRow'>\n");
		} else {
			out.write("<tr id='" + i + "'" + " class='" + classStr + "'" + ">\n");
		}
		// Example: with a start count of 21, the first row shows 21 and 22 is returned, so the
		// next shows 22. With 0, row i shows i+1 and 0 is returned unchanged, so numbering stays
		// positional.
		if (startCount > 0) {
			constructNumericCellColumn(out, startCount);
			startCount = startCount + 1;
		} else {
			constructNumericCellColumn(out, i + 1);
		}
		return startCount;
	}

	/**
	 * @param out
	 * @param startCount
	 * @throws IOException
	 */
	private void constructNumericCellColumn(final JspWriter out, final int startCount) throws IOException {
		// The number goes into the cell unencoded. The cell uses the same left-border style as
		// visible data cells.
		out.write("<td class='imageTableCell' " + 
					"style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
												+ " >" 
					+ startCount
												+ " </td>\n");
	}

	/**
	 * @param out
	 * @param updaterBean
	 * @param label
	 * @param i
	 * @param currentColumn
	 * @throws IOException
	 */
	private void setDisplayFields(final JspWriter out, final IncrementalLoader updaterBean, final String label, final int i,
			final Column currentColumn) throws IOException {

		// The first matching instanceof wins. A bean that matches none writes no data cells,
		// although its serial, action and mode/error cells are still written.
		if (updaterBean instanceof BlockCode) {
			displayBlockCodeFields(currentColumn, out, i, (BlockCode) updaterBean);
		} else if (updaterBean instanceof LOVEntry) {
			// For LOVEntry rows, the label chosen in doTag switches to the country-code column
			// set.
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
	 * @param out
	 * @param metatable
	 * @param colSize
	 * @param i
	 * @throws IOException
	 */
	private void setHeaderRow(final JspWriter out, final Table metatable, final int colSize, final int i)
			throws IOException {

		// Only the first row's call writes anything, so the header is built once per table.
		if (i == 0) {
			for (int k = 0; k < colSize; k++) {
				// The thead, the header row and the '#' header above the serial column are opened
				// before the first column header.
				if (k == 0) {
					startHeaderRow(out);
					startRow(out);
					out.write("<th width='5%' class='centeredTableHeader' nowrap" + " style='border:none' " + ">&nbsp;#</th>\n");
				}
				Column currentColumn = (Column) metatable.getColumns().get(k);

				// Builds a sort link of the form javascript:sort(table id, type, column number,
				// 'desc'), with "chr" used when the type is null. Example: type "num" and column 4
				// give sort('availableTable','num',4,'desc'). The type is encoded for JavaScript
				// because it sits inside a quoted script string.
				String sort = "\"javascript:sort('" + "availableTable" + "','"
						+ (currentColumn.getType() != null ? ESAPI.encoder().encodeForJavaScript(currentColumn.getType()) : "chr") + "'," + currentColumn.getColNo()
						+ ",'desc')\"";
				// A visible column ("1") gets a left border, plus a red asterisk when it is
				// required. Any other column keeps its header cell but wraps the content in a
				// display:none div, so header and body still have the same number of cells.
				out.write("<th class='tableHeader' nowrap "
						+ ("1".equals(currentColumn.getVisible()) ? "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
								: " style='border:none' ")
						+ " >"
						+ (("1".equals(currentColumn.getVisible()) ? ""
								: (" <div  " + " style='display:none' " + " >&nbsp;"))
								+ ((currentColumn.isRequired() && "1".equals(currentColumn.getVisible()))
										? "<span style='color:red' align='right'>* </span>" : ""))
						+ ("<a href=" + sort + " >" + ESAPI.encoder().encodeForHTML(currentColumn.getDisplayName()) + "</a>")
						+ (("1".equals(currentColumn.getVisible()) ? "" : "</div>")) + "</th>\n");

				// After the last column header come the action headers and a blank header, then
				// thead is closed and the table body is opened.
				if (k == colSize - 1) {
					PageContext pc = (PageContext)getJspContext();
			
					// The locale for the action header text is chosen from the request's preferred
					// locales by ResourceBundleUtil. The cast relies on the tag running inside a
					// JSP page, where the context is a PageContext.
					Enumeration<Locale> locales = pc.getRequest().getLocales();
					Locale locale=ResourceBundleUtil.getSupportedLocale(locales); 
					
					// Counts the enabled action columns. The edit header gets the left-border
					// style only when both edit and delete are enabled (a count of 2).
					int actions = 0;
					if (_ENABLED.equals(metatable.getAllowEdit())) {
						++actions;
					}
					if (_ENABLED.equals(metatable.getAllowDelete())) {
						++actions;
					}
					if (_ENABLED.equals(metatable.getAllowEdit())) {
						out.write("<th class='centeredTableHeader' nowrap" + (actions == 2
								? "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
								: " style='border:none' ") + " >" + resourceBundleUtil.getString("fcm.loaders.overview.action.edit.txt",locale) + "</th>\n");
					}
					if (_ENABLED.equals(metatable.getAllowDelete())) {
						out.write("<th class='centeredTableHeader' nowrap" + (" style='border:none' ") + " >" + resourceBundleUtil.getString("fcm.loaders.overview.action.delete.txt",locale)
								+ "</th>\n");
					}
					// The blank header sits above the hidden mode/error cell, so each body row and
					// the header have matching cell counts.
					out.write("<th class='centeredTableHeader' nowrap" + " style='border:none' " + " > "
							+ "</th>\n");
					endRow(out);
					endHeaderRow(out);
					startTableBody(out);
				}
			}
		}
	}

	/**
	 * @param out
	 * @throws IOException
	 */
	private void startTableBody(final JspWriter out) throws IOException {
		// This opening tbody is closed by endTable.
		out.write("<TBODY id='availableTableBody'>\n");
	}

	/**
	 * @param out
	 * @throws IOException
	 */
	private void endHeaderRow(final JspWriter out) throws IOException {
		out.write("</thead>\n");
	}

	/**
	 * @param out
	 * @throws IOException
	 */
	private void startRow(final JspWriter out) throws IOException {
		out.write("<tr class='" + "tableColumnHeaderRow" + "'>\n");
	}

	/**
	 * @param out
	 * @throws IOException
	 */
	private void startHeaderRow(final JspWriter out) throws IOException {
		out.write("<thead>\n");
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @param useDisplayName
	 * @param isFraudType
	 * @throws IOException
	 */
	private void renderField(final Column currentColumn, final JspWriter out, final int i, final String output,
			final boolean useDisplayName, final boolean isFraudType) throws IOException {
		// The display type must not be null. Any type starting with INPUT, in any case, becomes a
		// text field; TEXTAREA, SELECT and label are matched ignoring case. Any other type writes
		// only the closing tag below.
		if (currentColumn.getDisplayType().toUpperCase().startsWith("INPUT")) {
			renderTextField(currentColumn, out, i, output, useDisplayName, isFraudType);
		} else if ("TEXTAREA".equalsIgnoreCase(currentColumn.getDisplayType())) {
			renderTextAreaField(currentColumn, out, i, output);
		} else if ("SELECT".equalsIgnoreCase(currentColumn.getDisplayType())) {
			renderDropDownField(currentColumn, out, i, output);
		} else if ("label".equalsIgnoreCase(currentColumn.getDisplayType())) {
			renderLabelField(currentColumn, out, i, output);
		}
		// The closing td is written whichever branch ran, including none, and including a dropdown
		// whose option list was absent.
		endColumn(out);
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */
	private void renderLabelField(final Column currentColumn, final JspWriter out, final int i, final String output)
			throws IOException {
		// A label opens its own td, with an id taken from the lowercased column type, instead of
		// using setColumnStyle.
		constructLabelTag(currentColumn, out, i);
		startHiddenColumn(currentColumn, out);
		String name = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getName().trim());
		String value = output == null ? "" : ESAPI.encoder().encodeForHTMLAttribute(output);
		// The value is carried both in a hidden input named after the column and as visible text.
		// Both use the same attribute-encoded string.
		out.write("<input type='text' style='display:none' name='" + name + "' value='" + value + "'/>");
		out.write(value);
		endHiddenColumn(currentColumn, out);
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */
	private void renderDropDownField(final Column currentColumn, final JspWriter out, final int i, final String output)
			throws IOException {

		// The options come from the request attribute named after the column plus "_VALS"; for
		// example, a column STATUS reads STATUS_VALS. If that attribute is absent, this method
		// writes nothing.
		List lovs = (List) getJspContext().getAttribute((currentColumn.getName()) + "_VALS", PageContext.REQUEST_SCOPE);
		if (lovs != null) {
			int lovSize = lovs.size();
			setColumnStyle(out, currentColumn);
			startHiddenColumn(currentColumn, out);
			constructSelectTag(currentColumn, out, i, output, lovs, lovSize);
			endHiddenColumn(currentColumn, out);

			String name = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getName().trim());
			String value = output == null ? "" : ESAPI.encoder().encodeForHTMLAttribute(output);

			// Two hidden read-only inputs keep the current value: one named after the column with
			// _SELECT appended, and one with the fixed name SELECT_RESET, which repeats for every
			// dropdown cell.
			out.write("<input id='" + name + "_SELECT" + "'" + " name='" + name + "_SELECT" + "'" + " style='display:none' "
					+ " readOnly='readOnly' type='text' " + " value=\"" + value + "\""
					+ " size='5'" + " />\n");

			out.write("<input id='" + "SELECT_RESET" + "'" + " name='" + "SELECT_RESET" + "'" + " style='display:none' "
					+ " readOnly='readOnly' type='text' " + " value=\"" + value + "\""
					+ " size='5'" + " />\n");
		}

	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */
	private void renderTextAreaField(final Column currentColumn, final JspWriter out, final int i, final String output)
			throws IOException {
		// The opening cell, an optional hidden wrapper, the text area and the wrapper's close are
		// written in that order. The closing td comes from renderField.
		setColumnStyle(out, currentColumn);
		startHiddenColumn(currentColumn, out);
		constructTextAreaTag(currentColumn, out, i, output);
		endHiddenColumn(currentColumn, out);

	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @param useDisplayName
	 * @param isFraudType
	 * @param onBlurHandler
	 * @throws IOException
	 */
	private void renderTextField(final Column currentColumn, final JspWriter out, final int i, final String output,
			final boolean useDisplayName, final boolean isFraudType, final String onBlurHandler)
			throws IOException {
		// The onBlurHandler is written verbatim into an onblur attribute, so callers pass a fixed
		// script string; null leaves the attribute out.
		setColumnStyle(out, currentColumn);
		startHiddenColumn(currentColumn, out);
		constructTextTag(currentColumn, out, i, output, useDisplayName, isFraudType, onBlurHandler);
		endHiddenColumn(currentColumn, out);
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @param useDisplayName
	 * @param isFraudType
	 * @throws IOException
	 */
	private void renderTextField(final Column currentColumn, final JspWriter out, final int i, final String output,
			final boolean useDisplayName, final boolean isFraudType)
			throws IOException {
		// Same as the full overload, but without an onblur handler.
		renderTextField(currentColumn, out, i, output, useDisplayName, isFraudType, null);
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */
	private void constructTextAreaTag(final Column currentColumn, final JspWriter out, final int i, final String output)
			throws IOException {
		String name = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getName().trim());
		// The text area's value is encoded for HTML content rather than for an attribute, because
		// it becomes the element body.
		String value = output == null ? "" : ESAPI.encoder().encodeForHTML(output);

		// The id is the lowercased column type, so the type must not be null. limitChars is wired
		// to key events with the column's maxlength.
		out.write("<TEXTAREA id='" + (currentColumn.getType().toLowerCase()) + "' " + "class='" + "textCell"
				+ ((i % 2) + 1) + "' " + "name='" + (name) + "'  " + "value=\"\" " + " readOnly='readOnly' " + " ROWS='3' COLS='60'" 
								+ " style='border:none' " 
									+ " onKeyDown='limitChars(this," + currentColumn.getMaxlength() + ");' "
									+ "onKeyUp='limitChars(this," + (currentColumn.getMaxlength()) + ",true);'"
														+ ">"
										+ (value)
														+ "</TEXTAREA>");
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @param useDisplayName
	 * @param isFraudType
	 * @param onBlurHandler
	 * @throws IOException
	 */
	private void constructTextTag(final Column currentColumn, final JspWriter out, final int i, final String output,
			final boolean useDisplayName, final boolean isFraudType, final String onBlurHandler)
			throws IOException {
		// When useDisplayName is set, which is how the PREV_ columns are rendered, the field name
		// is the trimmed display name instead of the column name.
		String name = ESAPI.encoder().encodeForHTMLAttribute((useDisplayName ? currentColumn.getDisplayName().trim() : currentColumn.getName().trim()));
		String value = output == null ? "" : ESAPI.encoder().encodeForHTMLAttribute(output);
		String type = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getType());
		
		// The class alternates between textCell1 and textCell2 by row index. maxlength is '3' for
		// fraud types, otherwise the column's value. required is true only for a column that is
		// both required and visible. The auto attribute is added when the display type contains
		// "AUTO" in upper case, because contains is case-sensitive, unlike the INPUT test in
		// renderField.
		out.write(
				"<input class='textCell" + ((i % 2) + 1) + "' " 
		+ "id='" + type + "'" + " name='"	+ name + "'" + "  type='text' " 
									+ "value=\"" + value + "\" " 
									+ ((onBlurHandler == null) ? "" : ("onblur=\"" + onBlurHandler + "\" ")) 
									+ " readOnly='readOnly' " 
									+ " maxlength=" 
									+ (isFraudType ? "'3'" : currentColumn.getMaxlength())
									+ ((currentColumn.isRequired() && _ENABLED.equals(currentColumn.getVisible()))
											? " required='true' " : " required='false' ")
									+ " style='border:none' " 
									+ (currentColumn.getDisplayType().contains("AUTO") ? " auto='true' " : "")
						+ ">");

	}

	/**
	 * @param out
	 * @param currentColumn
	 * @throws IOException
	 */
	private void setColumnStyle(final JspWriter out, Column currentColumn) throws IOException {
		// Opens a data cell. Visible columns get the left border and hidden ones get no border,
		// matching the header style.
		if (!"1".equals(currentColumn.getVisible())) {
			out.write("<td class='textCell" + "' " + (" style='border:none' ") + " >\n");
		} else {
			out.write("<td class='textCell" + "' "
					+ "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
					+ " >\n");
		}
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @throws IOException
	 */
	private void startHiddenColumn(final Column currentColumn, final JspWriter out) throws IOException {
		// A hidden column's content is wrapped in a display:none div. endHiddenColumn applies the
		// same visibility test, so every opened div is closed.
		if (!"1".equals(currentColumn.getVisible())) {
			setNoDisplayDiv(out);
		}
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @throws IOException
	 */
	private void endHiddenColumn(final Column currentColumn, final JspWriter out) throws IOException {
		if (!"1".equals(currentColumn.getVisible())) {
			endDiv(out);
		}
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @param lovs
	 * @param lovSize
	 * @throws IOException
	 */
	private void constructSelectTag(final Column currentColumn, final JspWriter out, final int i, final String output,
			final List lovs, final int lovSize) throws IOException {
		// The select starts disabled, and its onChange calls enableDropDownText with the element.
		String name = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getName().trim());
		out.write("<select id='" + (currentColumn.getType().toLowerCase()) + "' " + "class='" + "textCell"
				+ ((i % 2) + 1) + "' " + "name='" + (name) + "'" 
				
				+ " style='border:none' " 
				
				+ " disabled onChange='enableDropDownText(this)''>\n");
		for (int cnt = 0; cnt < lovSize; cnt++) {
			// Each list entry is a map: "codeValue" becomes the option value and "code" becomes
			// the visible label.
			Map<String, String> lov = (Map<String, String>) lovs.get(cnt);
			String lovValue = lov.get("codeValue");
			String lovCode = lov.get("code");
			out.write("<option value=\"" + (lovValue == null ? null : ESAPI.encoder().encodeForHTMLAttribute(lovValue)) + "\"");
			if (output != null) {
				// Selection needs an exact, case-sensitive match with codeValue. A null output
				// leaves no option selected.
				if (output.equals(lovValue)) {
					out.write("SELECTED");
				}
			}
			out.write(">" + (lovCode == null ? null : ESAPI.encoder().encodeForHTML(lovCode)) + "</option>\n");
		}
		out.write("</select>\n");
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @throws IOException
	 */
	private void constructLabelTag(final Column currentColumn, final JspWriter out, final int i) throws IOException {
		out.write("<td id='"
				+ (currentColumn.getType().toLowerCase())
				+ "' " + (" style='border:none' ") + " >\n");
	}

	/**
	 * @param out
	 * @throws IOException
	 */
	private void endDiv(final JspWriter out) throws IOException {
		out.write(" </div>");
	}

	/**
	 * @param out
	 * @throws IOException
	 */
	private void setNoDisplayDiv(final JspWriter out) throws IOException {
		out.write(" <div " + (" style='display:none' ") + " " + ">");
	}

	/**
	 * 
	 * 
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayBlockCodeFields(final Column currentColumn, final JspWriter out, final int i,
			final BlockCode updaterBean) throws IOException {
		// Column names are matched ignoring case. LOGICAL_DEL_IND is recognised but writes
		// nothing, as does any unmatched name, so those columns get no cell.
		if ("BLOCK_ID".equalsIgnoreCase(currentColumn.getName())) {
			// String.valueOf turns a null object into the text "null". A value passed directly,
			// such as the block type below, stays null and renders as an empty value.
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockId()), false, false);

		} else if ("BLOCK_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockCode()), false, false);

		} else if ("BLOCK_OWNER".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockOwner()), false, false);

		} else if ("BLOCK_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, updaterBean.getBlockType(), false, false);

		} else if ("BLOCK_LABEL".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockLabel()), false, false);

		} else if ("LSTUPDT_NBR".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLstUpdtNbr()), false, false);

		} else if ("LOGICAL_DEL_IND".equalsIgnoreCase(currentColumn.getName())) {
		}

	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayLovTableFields(final Column currentColumn, final JspWriter out, final int i, final LOVEntry updaterBean)
			throws IOException {
		if ("LOV_ID".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovId()), false, false);
		} else if ("LOV_CODE".equalsIgnoreCase(currentColumn.getName())) {
			// A group_code row always gets a text field, whatever the column's display type, with
			// validateGroupCode as its onblur handler. This skips renderField's dispatch.
			if ("group_code".equals(updaterBean.getLovType())) {
				renderTextField(currentColumn, out, i, String.valueOf(updaterBean.getLovCode()), false, false, "validateGroupCode(this);");
			} else if ("fraud_type".equals(updaterBean.getLovType())) {
					// For fraud_type rows the code input is limited to 3 characters, which applies
					// when the display type is an INPUT type.
					renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovCode()), false, true);
			} else {
				renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovCode()), false, false);
			}
		} else if ("LOV_DESC".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovDesc()), false, false);
		} else if ("LOV_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovType()), false, false);
		} else if ("LOV_LOCALE".equalsIgnoreCase(currentColumn.getName())) {
			// The locale is passed without String.valueOf, so a null locale renders as empty
			// rather than as the text "null".
			renderField(currentColumn, out, i, (updaterBean.getLovLocale()), false, false);
		}
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayCountryLovTableFields(final Column currentColumn, final JspWriter out, final int i,
			final LOVEntry updaterBean) throws IOException {
		// Country rows have their own column set, including the numeric, two- and three-character
		// code and type columns. Names are matched ignoring case.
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
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayEnumTableFields(final Column currentColumn, final JspWriter out, final int i,
			final CodeDescription updaterBean) throws IOException {
		// Each enum column name maps to one getter. Unmatched names write no cell.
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
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayAddressTableFields(final Column currentColumn, final JspWriter out, final int i,
			final AddressException updaterBean) throws IOException {

		// PREV_ columns are matched on display name and rendered with the display name as the
		// field name. They are checked before the column-name matches, so a PREV_ display name
		// wins.
		if ("PREV_MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrLine1()), true, false);
		} else if ("PREV_MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrCityName()), true, false);
		} else if ("PREV_MEX_ADDR_STATE_PROV_CODE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrStateProvCode()), true, false);
		} else {
			if ("MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn.getName())) {
				renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrLine1()), false, false);
			} else if ("MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn.getName())) {
				renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrCityName()), false, false);
			} else if ("MEX_ADDR_STATE_PROV_CODE".equalsIgnoreCase(currentColumn.getName())) {
				renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrStateProvCode()), false, false);
			}
		}

	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayEmailTableFields(final Column currentColumn, final JspWriter out, final int i, final EmailException updaterBean)
			throws IOException {
		// The previous email is matched on display name and the current one on column name, as in
		// the address layout.
		if ("PREV_MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexChEmail1()), true, false);
		} else if ("MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexChEmail1()), false, false);
		}
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayPinCodesTableFields(final Column currentColumn, final JspWriter out, final int i,
			final PinCodeException updaterBean) throws IOException {

		// The two PREV_ verification columns are matched on display name and checked before the
		// current ones.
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
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayPhoneTableFields(final Column currentColumn, final JspWriter out, final int i, final PhoneException updaterBean)
			throws IOException {
		// The previous phone is matched on display name and the current phone on column name.
		if ("PREV_MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexContactPhone1()), true, false);
		} else if ("MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexContactPhone1()), false, false);
		}
	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayEntityDetailsFields(final Column currentColumn, final JspWriter out, final int i,
			final EntityDetails updaterBean) throws IOException {

		// PREV_PROPERTY and PREV_GROUP_NAME are matched on display name first. The remaining
		// columns are matched on column name.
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
		} else if ("CALL_SCRIPT_VAR".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getCallScriptVar()), false, false);
		} else if ("MASKING_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			updaterBean.getMaskingType();
			// The masking type is passed without String.valueOf, so a null value renders as empty
			// rather than as the text "null".
			renderField(currentColumn, out, i, updaterBean.getMaskingType(), false, false);
		}

	}

	/**
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayDataMaskingFields(final Column currentColumn, final JspWriter out, final int i,
			final DataMasking updaterBean) throws IOException {
	
		// The previous masking type is matched on display name. The other masking columns are
		// matched on column name, ignoring case.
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

	
}
