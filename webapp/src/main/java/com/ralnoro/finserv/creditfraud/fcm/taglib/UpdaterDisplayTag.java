/*
 * Renders the rows of the available-table grid as HTML, working from the ReferenceTable found
 * under the request attribute "command". doTag writes the header once, from the metatable's
 * columns. It then writes one row per grid entry: a serial-number cell, one value cell per column,
 * the edit and delete action cells, and a hidden cell holding Mode and Error inputs. Each value
 * cell is chosen first by the bean's runtime type, then by column name or display name, and then
 * drawn by renderField according to the column's display type. A column whose visible flag is not
 * "1" is still written, but inside a display:none div, so the header cells and the row cells stay
 * aligned.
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

/**
 * Generates the table rows using JSP tags for loaders table under available table section
 *
 */
public class UpdaterDisplayTag extends SimpleTagSupport {
	
	/**
	 * Flag value that metatable.getAllowEdit() and getAllowDelete() must equal for the matching
	 * action column to be drawn.
	 */
	private static final String _ENABLED = "1";
	/**
	 * Fetched once per tag instance and used only to look up the localized Edit and Delete header
	 * texts.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory
				.getAppRegistry().getResourceBundleUtil();
	
	/**
	 * Writes the whole table in one pass. Any failure, including a missing "command" attribute or
	 * a grid entry that is not an IncrementalLoader, is rethrown as a JspException.
	 */
	@Override
	public void doTag() throws JspException {
		JspWriter out = getJspContext().getOut();
		IncrementalLoader updaterBean = null;
		int startCount = 0;
		 
		try {
			// The body, if any, is written first, so its output comes before the table markup.
			JspFragment body = getJspBody();
			if (body != null) {
				body.invoke(out);
			}
			// Assumed to be present; if it is null, the NullPointerException on the next line is
			// wrapped by the catch below.
			ReferenceTable table = (ReferenceTable) getJspContext().getAttribute(
					"command", PageContext.REQUEST_SCOPE);
			String classStr = "";
			// For an unsaved list, every row gets the single rowSelected class instead of the
			// alternating dataRow classes chosen in setSerialNumber.
			if (table.isUnsavedList()) {
				classStr = "rowSelected";
			}

			// A non-empty request label takes priority over the table's own label; the value
			// "country_code" sends LOV rows to the country-specific field set.
			String label = (String) getJspContext().getAttribute("label",
					PageContext.REQUEST_SCOPE);
			if (label == null || "".equals(label)) {
				label = table.getLabel();
			}
			List dataList = table.getGridContents();
			Table metatable = table.getMetatable();
			// A page start count lets serial numbers continue across pages; with no page bean it
			// stays 0 and numbering starts from i + 1.
			if (table.getPageBean() != null)
				startCount = table.getPageBean().getStartCount();
			
			// A missing metatable or column list gives 0 columns, and then no row markup is
			// written for any bean.
			int colSize = ((metatable != null && metatable.getColumns() != null)? metatable
					.getColumns().size() : 0);
			int rowSize = (((dataList != null && dataList.size() > 0) ? dataList
					.size() : 0));
			
			out.write("<table id='availableTable' border='0' cellspacing='0' cellpadding='0' style='border:none;border-collapse:separate;' width='100%' >");
			
			// An empty grid still gets its header row, then the table is closed at once; the loop
			// below does not run.
			if (rowSize == 0) {
				setHeaderRow(out, metatable, colSize, 0);
				endTable(out);
			}
			for (int i = 0; i < rowSize; i++) {
				updaterBean = (IncrementalLoader) dataList.get(i);
				// Called for every row, but it writes only when i is 0, so the header appears
				// once, before the first data row.
				setHeaderRow(out, metatable, colSize, i);
				for (int j = 0; j < colSize; j++) {
					if (j == 0) {
						// The row's opening tr and serial cell must come before its first value
						// cell; the returned count carries the running serial number on to the
						// next row.
						startCount = setSerialNumber(out, startCount, i, classStr);
					}
					Column currentColumn = metatable.getColumns().get(j);
					setDisplayFields(out, updaterBean, label, i, currentColumn);
					// Only after the last column are the action cells, the hidden Mode/Error cell
					// and the closing tr written, so their order matches the header built in
					// setHeaderRow.
					if (j == (colSize - 1)) {
						setActionColumn(out, metatable);
						setModeAndErrorColumn(out, updaterBean); 
						endRow(out);
					}
				}// colSize
				// The table is closed after the last row; for an empty grid this was done above
				// instead.
				if (i == (rowSize - 1)) {
					endTable(out);
				}
			}// rowSize
			// Flushed before returning so all markup reaches the response.
			out.flush();
		} catch (Exception ex) { 
			throw new JspException("Error in DisplayHandler tag", ex);
		}
		
	}// doTag

	private void endTable(JspWriter out) throws IOException {
		out.write("</TBODY>\n");
		out.write("</table>\n");
	}

	private void endRow(JspWriter out) throws IOException {
		out.write("</tr>\n");
	}

	/**
	 * Writes a borderless cell whose contents are hidden. The cell holds read-only Mode and Error
	 * inputs taken from the bean, and both values are encoded for use in an HTML attribute.
	 */
	private void setModeAndErrorColumn(JspWriter out, IncrementalLoader updaterBean)
			throws IOException {
		out.write(new StringBuilder("<td class='tableTextCell' ")
				.append(" style='border:none' ").append(" >\n").toString());
		out.write(new StringBuilder("<div ")
				.append(" style='display:none' ").append(" >").toString());
		
		String mode = ESAPI.encoder().encodeForHTMLAttribute(updaterBean.getMode());
		String error = ESAPI.encoder().encodeForHTMLAttribute(updaterBean.getError());
		out.write(new StringBuilder("<input id='Mode' name='Mode' type='text' value=\"")
			.append(mode)
			.append("\" readOnly=true")
			.append(" style='border:none' ")
			.append(">").toString());
		out.write(new StringBuilder("<input id='Error' name='Error' type='text' value=\"")
			.append(error)
			.append("\" readOnly='readOnly'")
			.append(" style='border:none' ")
			.append(">").toString());
		out.write("</div>");
		endColumn(out);
	}

	private void endColumn(JspWriter out) throws IOException {
		out.write(new StringBuilder("\n").append("</td>").append(" \n ").toString());
	}

	/**
	 * Writes the edit icon cell and then the delete cell, each only when its flag equals "1". The
	 * order must match the Edit and Delete headers written in setHeaderRow. The edit icon calls
	 * editColumn on availableTable; the delete cell's markup comes straight from
	 * IncrementalLoaderConstants.deleteChk.
	 */
	private void setActionColumn(JspWriter out, Table metatable) throws IOException {
		
		if(_ENABLED.equals(metatable.getAllowEdit())) {
			out.write("<td class='imageTableCell'");
			out.write("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'>");
			out.write(new StringBuilder(
							"<span class=\"sapUiBtnIco sapUiBtnIcoL sapUiIcon\" ")
			.append("style=\"font-family: sas-icons; cursor: pointer\"" )	
			.append(" data-sap-ui-icon-content=\"&#xf201;\"")
			.append(" onclick=\"editColumn(this, 'availableTable');\">")
			.append("</span>").toString());
			out.write(new StringBuilder("\n").append("</td>").append(" \n ").toString());
		}
	
		if(_ENABLED.equals(metatable.getAllowDelete())) {
			out.write("<td class='imageTableCell'");
			out
			.write("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'>");
			out.write(new StringBuilder( IncrementalLoaderConstants.deleteChk)
			.toString());
			out.write(new StringBuilder("\n").append("</td>").append(" \n ").toString());	
		}
	}

	/**
	 * Opens the data row with id i and writes its serial-number cell. Without a class override the
	 * row class alternates by (i % 2) + 1, so i = 0 gives dataRow1_tableRow and i = 1 gives
	 * dataRow2_tableRow. A positive startCount is printed and then incremented; for example, 21
	 * gives 21, 22, 23 on successive rows. When it is 0 the row number is i + 1, and 0 is returned
	 * unchanged.
	 */
	private int setSerialNumber(JspWriter out, int startCount, int i,
			String classStr) throws IOException {

		if ("".equals(classStr)) {
			out.write(new StringBuilder("<tr id='")
			.append(i).append("' class='dataRow")
			.append(((i % 2) + 1))
			.append("_tableRow'>\n").toString());
		}
		else {
			out.write(new StringBuilder("<tr id='")
					.append(i).append("' class='"+classStr+"'")
					.append(">\n").toString());
		}
		if (startCount > 0) {
			constructNumericCellColumn(out, startCount);
			startCount++;
		} else {
			constructNumericCellColumn(out, (i + 1) );
		}
		return startCount;
	}

	/**
	 * Writes one serial-number cell; the value is appended as a plain int.
	 */
	private void constructNumericCellColumn(JspWriter out, int startCount)
			throws IOException {
		out.write(new StringBuilder("<td class='imageTableCell' ")
				.append("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'")
				.append(" >").append(startCount).append(" </td>\n")
				.toString());
	}

	/**
	 * Picks the field renderer by runtime type, and the first matching instanceof wins. A bean of
	 * none of these types gets no cell for the column. LOV entries are split again by the label so
	 * that country codes use their own column names.
	 */
	private void setDisplayFields(JspWriter out,
			IncrementalLoader updaterBean, String label, int i,
			Column currentColumn) throws IOException {
		if (updaterBean instanceof BlockCode) {
			displayBlockCodeFields(currentColumn, out, i, (BlockCode) updaterBean);
		}
		else if (updaterBean instanceof LOVEntry) {
			if ("country_code".equals(label)) {
				displayCountryLovTableFields(currentColumn, out, i, (LOVEntry) updaterBean);
			} else {
				displayLovTableFields(currentColumn, out, i, (LOVEntry) updaterBean);
			}
		}
		else if(updaterBean instanceof CodeDescription) {
			displayEnumTableFields(currentColumn, out, i, (CodeDescription) updaterBean);
		}
		else if(updaterBean instanceof AddressException) {
			displayAddressTableFields(currentColumn, out, i, (AddressException) updaterBean);
		}
		else if(updaterBean instanceof EmailException) {
			displayEmailTableFields(currentColumn, out, i, (EmailException) updaterBean);
		}
		else if(updaterBean instanceof PinCodeException) {
			displayPinCodesTableFields(currentColumn, out, i, (PinCodeException) updaterBean);
		}
		else if(updaterBean instanceof PhoneException) {
			displayPhoneTableFields(currentColumn, out, i, (PhoneException) updaterBean);
		}
		else if(updaterBean instanceof EntityDetails) {
			displayEntityDetailsFields(currentColumn, out, i, (EntityDetails) updaterBean);
		}
		else if (updaterBean instanceof DataMasking) {
			displayDataMaskingFields(currentColumn, out, i, (DataMasking) updaterBean);
		}
	}

	/**
	 * Writes the header only when i is 0. The output opens thead and a header tr and writes a '#'
	 * cell. Each column then gets a sortable header, followed by the action headers and one blank
	 * header for the hidden Mode/Error cell. Last, it closes the header and opens the TBODY that
	 * endTable later closes.
	 */
	private void setHeaderRow(JspWriter out, Table metatable, int colSize, int i )
			throws IOException {

		String headerStyle = "";

		if (i==0){
			for (int k = 0; k < colSize; k++) {
				if (k == 0) {
					startHeaderRow(out);
					startRow(out);
					out
					.write(new StringBuilder(
							"<th class='centeredTableHeader' style='width:5%;' nowrap")
					.append(" style='border:none' ").append(
					">&nbsp;#</th>\n").toString());
				}
				Column currentColumn = metatable.getColumns().get(k);
				// Sort link for this column. The type is JavaScript-encoded and defaults to chr;
				// for example, type num with column number 3 gives
				// javascript:sort('availableTable','num',3,'desc').
				String sort = new StringBuilder("\"javascript:sort(")
				.append("'availableTable','")
				.append(currentColumn.getType() != null ? ESAPI
				.encoder().encodeForJavaScript(
						currentColumn.getType()) : "chr")
						.append("',").append(currentColumn.getColNo())
						.append(",'desc')\"").toString();

				// Metatable 2 gets fixed widths by display name. headerStyle is not reset for each
				// column, so a column matching none of Code, Description or Locale reuses the
				// previous column's style, or the empty string if none has matched yet.
				if (metatable.getId() == 2) {
					if ("Code"
							.equalsIgnoreCase(currentColumn
									.getDisplayName())) {
						headerStyle = "style='width:30%; border-right:none; border-left:1px; border-left-style:solid; border-left-color:#efedde;'";
					} else if ("Description"
							.equalsIgnoreCase(currentColumn
									.getDisplayName())) {
						headerStyle = "style='width:40%; border-right:none; border-left:1px; border-left-style:solid; border-left-color:#efedde;'";
					} else if ("Locale"
							.equalsIgnoreCase(currentColumn
									.getDisplayName())) {
						headerStyle = "style='width:8%; border-right:none; border-left:1px; border-left-style:solid; border-left-color:#efedde;'";
					}
					// A visible column ("1") gets the width style; any other gets border:none and
					// is wrapped in a display:none div. Only a column that is both required and
					// visible gets the red asterisk. The display name is HTML-encoded inside the
					// sort link.
					out
					.write(new StringBuilder(
							"<th class='tableHeader' nowrap ")
					.append(("1")
							.equals(currentColumn
									.getVisible()) ? new StringBuilder(
							headerStyle)
							: new StringBuilder(
							" style='border:none' "))
							.append(" >")
							.append(new StringBuilder(
									((("1")
											.equals(currentColumn
													.getVisible())) ? ""
															: new StringBuilder(" <div  ")
															.append(
																	" style='display:none' ")
																	.append(
																	" >&nbsp;")
																	.toString()))
															.append(
																	(((currentColumn
																			.isRequired()) && ("1")
																			.equals(currentColumn
																					.getVisible())) ? new StringBuilder(
																							"<span style='color:red' align='right'>* </span>")
																							.toString()
																							: ""))
									).append("<a href=").append(sort)
									.append(" >")
									.append(
											ESAPI
											.encoder()
											.encodeForHTML(
													currentColumn
													.getDisplayName()))
													.append("</a>")
													.append(
															("1")
															.equals(
																	currentColumn
																	.getVisible()) ? ""
																			: "</div>").append(
																					"</th>\n")
																					.toString());
				} else {
					// Same layout as above, but every visible column gets the standard left-border
					// style and no width.
					out
					.write(new StringBuilder(
							"<th class='tableHeader' nowrap ")
					.append(("1")
							.equals(currentColumn
									.getVisible()) ? new StringBuilder(
									"style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'")
							: new StringBuilder(
							" style='border:none' "))
									.append(" >")
									.append(new StringBuilder(
											((("1")
													.equals(currentColumn
															.getVisible())) ? ""
																	: new StringBuilder(" <div  ")
																	.append(
																			" style='display:none' ")
																			.append(
																			" >&nbsp;")
																			.toString()))
																	.append(
																			(((currentColumn
																					.isRequired()) && ("1")
																					.equals(currentColumn
																							.getVisible())) ? new StringBuilder(
																									"<span style='color:red' align='right'>* </span>")
																									.toString()
																									: ""))
											)
											.append("<a href=")
											.append(sort)
											.append(" >")
											.append(
													ESAPI
													.encoder()
													.encodeForHTML(
															currentColumn
															.getDisplayName()))
															.append("</a>")
															.append(
																	("1")
																	.equals(
																			currentColumn
																			.getVisible()) ? ""
																					: "</div>").append(
																							"</th>\n")
																							.toString());
				}
				// After the last column header, the action headers are added using the request's
				// best supported locale for their text.
				if (k == colSize - 1) {
					PageContext pc = (PageContext) getJspContext();
					Enumeration<Locale> locales = pc.getRequest().getLocales();
					Locale locale = ResourceBundleUtil.getSupportedLocale(
							locales);
					// Counts the enabled actions. Only when both are enabled does the Edit header
					// get the left-border style; otherwise it is borderless.
					int actions = 0;
					if (_ENABLED.equals(metatable.getAllowEdit())) {
						actions++;
					}
					if (_ENABLED.equals(metatable.getAllowDelete())) {
						actions++;
					}
					if (_ENABLED.equals(metatable.getAllowEdit())) {
						out.write(new StringBuilder(
								"<th class='centeredTableHeader' style='width:5%;' nowrap")
								.append(actions == 2 ? ("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'")
										: " style='border:none' ").append(" >")
										.append(resourceBundleUtil.getString("fcm.loaders.overview.action.edit.txt", locale))
										.append("</th>\n").toString());
					}
					if (_ENABLED.equals(metatable.getAllowDelete())) {
						out.write(new StringBuilder(
								"<th class='centeredTableHeader' style='width:6%;' nowrap")
								.append(" style='border:none' ").append(" >")
								.append(resourceBundleUtil.getString("fcm.loaders.overview.action.delete.txt", locale))
								.append("</th>\n").toString());
					}
					// Blank header that lines up with the hidden Mode/Error cell written at the
					// end of each data row.
					out.write(new StringBuilder(
							"<th class='centeredTableHeader' nowrap")
							.append(" style='border:none' ")
							.append(" > ")
							.append("</th>\n").toString());

					// Closes the header tr and thead and opens the body, in that order, so that
					// data rows land inside TBODY.
					endRow(out);
					endHeaderRow(out);
					startTableBody(out);
				}
			}
		}
		
	}// For Loop for  Column Header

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
	 * Dispatches on display type. Any value starting with INPUT, ignoring case, such as one ending
	 * in AUTO, becomes a text input; TEXTAREA, SELECT and label must match exactly, ignoring case.
	 * An unmatched type writes only the closing td. A null display type throws, and doTag wraps
	 * the error.
	 */
	private void renderField(Column currentColumn, JspWriter out, int i, String output,
			boolean useDisplayName, boolean isFraudType) throws IOException {
		if (currentColumn.getDisplayType().toUpperCase().startsWith("INPUT")) {
			renderTextField(currentColumn, out, i,  output, useDisplayName, isFraudType);
		} else if ("TEXTAREA".equalsIgnoreCase(currentColumn.getDisplayType())) {
			renderTextAreaField(currentColumn, out, i,  output);
		} else if ("SELECT".equalsIgnoreCase(currentColumn
				.getDisplayType())) {
			renderDropDownField(currentColumn, out, i, output);
		} else if ("label".equalsIgnoreCase(currentColumn
				.getDisplayType())) {
			renderLabelField(currentColumn, out, i, output);
		}
		endColumn(out);
	}

	/**
	 * The label cell shows the value as text and also keeps it in a hidden input named after the
	 * column. Both are attribute-encoded, and an output of null becomes empty.
	 */
	private void renderLabelField(Column currentColumn, JspWriter out, int i,
			String output) throws IOException {
		constructLabelTag(currentColumn, out, i);
		startHiddenColumn(currentColumn, out);
		String name = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getName().trim());
		String value = (output == null) ? "" : ESAPI.encoder().encodeForHTMLAttribute(output);
		out.write("<input type='text' style='display:none' name='" + name + "' value='" + value + "'/>");
		out.write(value);
		endHiddenColumn(currentColumn, out);
	}

	/**
	 * The options come from the request attribute named after the column plus "_VALS", for example
	 * STATUS_VALS for STATUS. Without that attribute nothing is written except the closing td from
	 * renderField.
	 */
	@SuppressWarnings("unchecked")
	private void renderDropDownField(Column currentColumn, JspWriter out, int i, String output) throws IOException {

		List lovs = (List) getJspContext().getAttribute(new StringBuilder(currentColumn.getName())
		.append("_VALS").toString(), PageContext.REQUEST_SCOPE);
		if (lovs != null) {
			int lovSize = lovs.size();
			setColumnStyle(out, currentColumn);
			startHiddenColumn(currentColumn, out);
			constructSelectTag(currentColumn, out, i, output, lovs, lovSize);
			endHiddenColumn(currentColumn, out);
			// Two hidden inputs, name_SELECT and SELECT_RESET, keep the current value beside the
			// disabled select, where page scripts can read it.
			String name = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getName().trim());
			String value = (output == null) ? "" : ESAPI.encoder().encodeForHTMLAttribute(output);
			out.write(new StringBuilder("<input id='").append(name).append("_SELECT")
					.append("' name='").append(name).append("_SELECT").append("'")
					.append(" style='display:none' ")
					.append(" readOnly='readOnly' type='text' ")
					.append(" value=\"").append(value).append("\"")
					.append(" size='5'")
					.append(" />\n").toString());
			out.write(new StringBuilder("<input id='SELECT_RESET' name='")
					.append("SELECT_RESET").append("'")
					.append(" style='display:none' ")
					.append(" readOnly='readOnly' type='text' ")
					.append(" value=\"").append(value).append("\"")
					.append(" size='5'")
					.append(" />\n").toString());
		}
	}// renderDropDownField

	/**
	 * Opens the cell, hiding it when the column is not visible, and writes a read-only textarea
	 * inside it.
	 */
	private void renderTextAreaField(Column currentColumn, JspWriter out, int i, String output)
			throws IOException {
		setColumnStyle(out, currentColumn);
		startHiddenColumn(currentColumn, out);
		constructTextAreaTag(currentColumn, out, i, output);
		endHiddenColumn(currentColumn, out);
	}

	/**
	 * Variant that adds an onblur handler to the input; the handler text is inserted exactly as
	 * passed.
	 */
	private void renderTextField(Column currentColumn, JspWriter out, int i, String output,
			boolean useDisplayName, boolean isFraudType, String onBlurHandler) throws IOException {
			setColumnStyle(out, currentColumn);
			startHiddenColumn(currentColumn, out);
			constructTextTag(currentColumn, out, i, output, useDisplayName, isFraudType, onBlurHandler);
			endHiddenColumn(currentColumn, out);
	}

	/**
	 * Plain text input with no onblur handler.
	 */
	private void renderTextField(Column currentColumn, JspWriter out, int i, String output,
			boolean useDisplayName, boolean isFraudType) throws IOException {
			renderTextField(currentColumn, out, i, output, useDisplayName, isFraudType, null);
	}

	/**
	 * The textarea id is the lower-cased column type, and its class alternates textCell1/textCell2
	 * by row. The value is HTML-encoded as element content. The maxlength is passed to limitChars
	 * on key down and key up.
	 */
	private void constructTextAreaTag(Column currentColumn, JspWriter out, 
			int i, String output) throws IOException {
		String name = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getName().trim());
		String value = (output == null) ? "" : ESAPI.encoder().encodeForHTML(output);
		out.write(new StringBuilder("<TEXTAREA id='").append(typeId(currentColumn)).append("' ")
				.append("class='textCell").append(((i % 2) + 1)).append("' ").append("name='")
				.append(name).append("'  value=\"\" ").append(" readOnly='readOnly' ")
				.append(" ROWS='3' COLS='60'").append(" style='border:none' ")
				.append(" onKeyDown='limitChars(this," + currentColumn.getMaxlength()
						+ ");' onKeyUp='limitChars" + "(this," + currentColumn.getMaxlength() + ",true);'")
				.append(">")
				.append(value).append("</TEXTAREA>").toString());
	}

	/**
	 * The input is named after the display name when useDisplayName is true, as for the PREV_
	 * columns, and after the column name otherwise. Fraud types get maxlength '3'. required='true'
	 * is set only when the column is required and visible. A display type containing AUTO adds
	 * auto='true'.
	 */
	private void constructTextTag(Column currentColumn, JspWriter out, int i, String output,
			boolean useDisplayName, boolean isFraudType, String onBlurHandler) throws IOException {
		String name = ESAPI.encoder().encodeForHTMLAttribute(useDisplayName ? currentColumn.getDisplayName()
				.trim() : currentColumn.getName().trim());
		String value = (output == null) ? "" : ESAPI.encoder().encodeForHTMLAttribute(output);
		String type = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getType());
		out.write(new StringBuilder("<input class='textCell").append(((i % 2) + 1)).append("' ")
				.append("id='").append(type).append("'")
				.append(" name='").append(name).append("'")
				.append("  type='text' ").append("value=\"").append(value).append("\" ")
				.append((onBlurHandler == null) ? "" : "onblur=\"" + onBlurHandler + "\" ")
				.append(" readOnly='readOnly' ")
				.append(" maxlength=").append((isFraudType) ? "'3'" : currentColumn.getMaxlength())
				.append((currentColumn.isRequired() && "1".equals(currentColumn.getVisible())) ? " required='true' " : " required='false' ")
				.append(" style='border:none' ")
				.append((currentColumn.getDisplayType().contains("AUTO")) ? " auto='true' " : "")
				.append(">").toString());
	}

	/**
	 * A hidden column gets a borderless textCell td; a visible one gets the left-border separator
	 * used by the header cells.
	 */
	private void setColumnStyle(JspWriter out, Column currentColumn)
			throws IOException {
		if (!("1").equals(currentColumn.getVisible()))  {
			out.write(new StringBuilder(
					"<td class='textCell").append("' ")
					.append(" style='border:none' ")
					.append(" >\n").toString());
		}
		else
		{
			out.write(new StringBuilder("<td class='textCell")
			.append("' ")
			.append("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'")
			.append(" >\n").toString());
		}
	}

	/**
	 * Pairs with endHiddenColumn: both test the same visible flag, so every div they open is also
	 * closed.
	 */
	private void startHiddenColumn(Column currentColumn, JspWriter out) throws IOException {
		if (!("1").equals(currentColumn.getVisible()))  {
			setNoDisplayDiv(out);
		}
	}

	private void endHiddenColumn(Column currentColumn, JspWriter out) throws IOException {
		if (!("1").equals(currentColumn.getVisible()))  {
			endDiv(out);
		}		
	}

	/**
	 * Writes a disabled select with one option per map in lovs. Each option uses the map's
	 * codeValue as its value and its code as its text. An option is marked SELECTED when output
	 * equals its codeValue, and a null output selects none.
	 */
	@SuppressWarnings("unchecked")
	private void constructSelectTag(Column currentColumn, JspWriter out, int i,
			String output, List lovs, int lovSize) throws IOException {
		String name = ESAPI.encoder().encodeForHTMLAttribute(currentColumn.getName().trim());
		out.write(new StringBuilder("<select id='").append(typeId(currentColumn))
				.append("' ").append("class='textCell").append(((i % 2) + 1)).append("' ")
				.append("name='").append(name).append("'")
				.append(" style='border:none' ")
				.append(" disabled onChange='enableDropDownText(this)'").append(">\n").toString());
		for (int cnt = 0; cnt < lovSize; cnt++) {
			Map<String, String> lov = (Map<String, String>) lovs.get(cnt);
			String lovValue = lov.get("codeValue");
			String lovCode = lov.get("code");
			out.write(new StringBuilder("<option value=\"")
					.append(ESAPI.encoder().encodeForHTMLAttribute(lovValue))
					.append("\"").toString());
			if (output != null && output.equals(lovValue)) {
				out.write("SELECTED");
			}
			out.write(new StringBuilder(">").append(ESAPI.encoder().encodeForHTML(lovCode))
					.append("</option>\n").toString());
		}
		out.write("</select>\n");
	}

	/**
	 * Opens a borderless cell whose id is the lower-cased column type.
	 */
	private void constructLabelTag(Column currentColumn, JspWriter out, int i)
			throws IOException {
		
		 
		    out.write(new StringBuilder("<td id='")
				.append(typeId(currentColumn))
				.append("' ")
				.append(" style='border:none' ")
				.append(" >\n").toString());
		 
	}

	/**
	 * Returns the lower-case column type, defaulting to "chr" as in the header row.
	 */
	private String typeId(Column currentColumn) {
		return (currentColumn.getType() != null) ? currentColumn.getType().toLowerCase() : "chr";
	}

	/**
	 * Closes the display:none div opened by setNoDisplayDiv.
	 */
	private void endDiv(JspWriter out) throws IOException {
		out.write(" </div>");
	}

	private void setNoDisplayDiv(JspWriter out) throws IOException {
		out.write(new StringBuilder(" <div ")
				.append(" style='display:none' ").append(" >").toString());
	}

		   
	/**
	 * Block-code columns are matched by column name, ignoring case. LOGICAL_DEL_IND, like any
	 * unmatched name, writes no cell.
	 */
	private void displayBlockCodeFields(Column currentColumn, JspWriter out,
			int i, BlockCode updaterBean) throws IOException {
		if ("BLOCK_ID"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockId()),false,false);
		} else if ("BLOCK_CODE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String
					.valueOf(updaterBean.getBlockCode()), false,false);
		} else if ("BLOCK_OWNER"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getBlockOwner()), false,false);
		} else if ("BLOCK_TYPE"
				.equalsIgnoreCase(currentColumn.getName())) {
			// Passed without String.valueOf, so a null block type renders as an empty value rather
			// than the text "null".
			renderField(currentColumn, out, i, updaterBean.getBlockType(),
					 false,false);
		} else if ("BLOCK_LABEL"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getBlockLabel()), false,false);
		} else if ("LSTUPDT_NBR"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getLstUpdtNbr()), false,false);
		} else if ("LOGICAL_DEL_IND"
				.equalsIgnoreCase(currentColumn.getName())) {
			

		}
		

	}// displayBlockCodeFields



	/**
	 * LOV columns are matched by column name. LOV_CODE changes with the entry's type: group_code
	 * adds a validateGroupCode onblur handler and fraud_type caps input at 3 characters.
	 */
	private void displayLovTableFields(Column currentColumn, JspWriter out,
			int i, LOVEntry updaterBean) throws IOException {
		if ("LOV_ID"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getLovId()), false,false);
		} else if ("LOV_CODE"
				.equalsIgnoreCase(currentColumn.getName())) {
			if ("group_code".equals(updaterBean.getLovType())) {
				// Calls renderTextField directly so that the onblur handler can be passed;
				// renderField has no parameter for it.
				renderTextField(currentColumn, out, i, String
						.valueOf(updaterBean.getLovCode()), false, false, "validateGroupCode(this);");
			} else if ("fraud_type".equals(updaterBean.getLovType())) {
				renderField(currentColumn, out, i, String
						.valueOf(updaterBean.getLovCode()), false, true);
			} else {
				renderField(currentColumn, out, i, String
						.valueOf(updaterBean.getLovCode()), false, false);
			}
		} else if ("LOV_DESC"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getLovDesc()), false,false);
		} else if ("LOV_TYPE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getLovType()), false,false);
		}else if("LOV_LOCALE"
				.equalsIgnoreCase(currentColumn.getName())) {
			// The locale is passed as is, so a null locale shows as empty instead of "null".
			renderField(currentColumn, out, i, updaterBean.getLovLocale(), 
					false,false);
		}
	}// displayLovTableFields

	/**
	 * Used only when the label is country_code. Here the PREV_ columns are matched by column name,
	 * and every value goes through String.valueOf, so nulls show as "null".
	 */
	private void displayCountryLovTableFields(Column currentColumn, JspWriter out,
			int i, LOVEntry updaterBean) throws IOException {
		if ("PREV_LOV_DESC"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getLovDesc()), false,false);
		}
		else if ("PREV_LOV_LOCALE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getLovLocale()), false,false);
		}
		else if ("NUMERIC_CODE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getNumericCode()), false,false);
		}else if ("2BYTE_CODE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getTwoByteCode()), false,false);
		} else if ("3BYTE_CODE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getThreeByteCode()), false,false);
		} else if ("NUMERIC_TYPE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getNumericType()), false,false);
		} else if ("2BYTE_TYPE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getTwoByteType()), false,false);
		} else if ("3BYTE_TYPE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getThreeByteType()), false,false);
		} else if ("LOV_DESC"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getLovDesc()), false,false);
		} else if ("LOV_LOCALE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getLovLocale()), false,false);
		}
	}// displayCountryLovTableFields

	/**
	 * Enum columns are matched by column name; each value is converted with String.valueOf before
	 * rendering.
	 */
	private void displayEnumTableFields(Column currentColumn, JspWriter out,
			int i, CodeDescription updaterBean) throws IOException {
		if ("ENUM_ID"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getEnumId()), false,false);
		} else if ("ENUM_SEGMENT"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getEnumSegment()), false,false);
		} else if ("ENUM_SEGMENT_VARIABLE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getEnumSegmentVar()), false,false);
		} else if ("ENUM_SEGMENT_CODE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getEnumSegmentCode()), false,false);
		} else if ("ENUM_LOCALE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getEnumSegmentLocale()), false,false);
		} else if ("ENUM_SEGMENT_DESC"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getEnumSegmentDesc()), false,false);
		} else if ("ENUM_PARENT_CODE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getEnumParentCode()), false,false);
		} else if ("ENUM_PARENT_VARIABLE"
				.equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean
					.getEnumParentVar()), false,false);
		}
	}// displayEnumTableFields
	
	/**
	 * The PREV_ columns are matched by display name and rendered with the display name as the
	 * input name; the current columns are matched by column name. The display-name checks run
	 * first.
	 */
	private void displayAddressTableFields(Column currentColumn, JspWriter out, int i,
			AddressException updaterBean) throws IOException {
		if ("PREV_MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn.getDisplayName()))  {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrLine1()), true, false); 
		}
		else if ("PREV_MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrCityName()), true, false);
		}
		else if ("PREV_MEX_ADDR_STATE_PROV_CODE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrStateProvCode()), true, false);
		}
		else if ("MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrLine1()), false,false);
		}
		else if ("MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrCityName()), false,false);
		}
		else if ("MEX_ADDR_STATE_PROV_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrStateProvCode()), false,false);
		}
	}
	
	/**
	 * Same pattern as the address fields: the previous email is matched by display name, the
	 * current one by column name.
	 */
	private void displayEmailTableFields(Column currentColumn, JspWriter out, int i,
			EmailException updaterBean) throws IOException {
		if ("PREV_MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn.getDisplayName()))  {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexChEmail1()), true, false); 
		}
		else if ("MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexChEmail1()), false, false);
		}
	}
	
	/**
	 * Previous verification ID and type are matched by display name; current ones by column name.
	 */
	private void displayPinCodesTableFields(Column currentColumn, JspWriter out, int i, 
			PinCodeException updaterBean) throws IOException {
		if ("PREV_MEX_VERIFICATION_ID".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexVerificationId()), true, false);
		}
		else if ("PREV_MEX_VERIFICATION_ID_TYPE"
				.equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexVerificationIdType()), true, false);
		}
		else if ("MEX_VERIFICATION_ID".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexVerificationId()), false,false);
		}
		else if ("MEX_VERIFICATION_ID_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexVerificationIdType()), false,false);
		}
	}
	
	/**
	 * Previous phone is matched by display name; current phone by column name.
	 */
	private void displayPhoneTableFields(Column currentColumn, JspWriter out, int i, 
			PhoneException updaterBean) throws IOException {
		if ("PREV_MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexContactPhone1()), true,false);
		}  
		else if ("MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexContactPhone1()), false,false);
		}
	}
	
	/**
	 * Previous property and group are matched by display name; the rest by column name.
	 */
	private void displayEntityDetailsFields(Column currentColumn, JspWriter out, int i, 
			EntityDetails updaterBean) throws IOException {
		if ("PREV_PROPERTY".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigProperty()), true, false);
		}
		else if ("PREV_GROUP_NAME".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigGroup()), true, false);
		}
		else if ("PROPERTY".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getProperty()), false,false);
		}
		else if ("GROUP_NAME".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getGroup()), false,false);
		}
		else if ("TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getType()), false,false);
		}
		else if ("SECURED".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getSecured()), false,false);
		}
		else if ("CALL_SCRIPT_VAR".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getCallScriptVar()), false,false);
		}
		else if ("MASKING_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			updaterBean.getMaskingType();
			// Passed without String.valueOf, so a null masking type renders as an empty value.
			renderField(currentColumn, out, i, updaterBean.getMaskingType(), false, false);
		}
	}
	
	/**
	 * Previous masking type is matched by display name; the other masking columns by column name,
	 * each converted with String.valueOf.
	 */
	private void displayDataMaskingFields(Column currentColumn, JspWriter out, int i,
			DataMasking updaterBean) throws IOException {
		if ("PREV_MASKING_TYPE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMaskingType()), true, false);
		}
		else if ("MASKING_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingType()), false, false);
		}
		else if ("MASKING_NAME".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingName()), false,false);
		}
		else if ("MASKING_OPTION".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingOption()), false,false);
		}
		else if ("MASKING_DESC".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingDesc()), false,false);
		}
	}
	
}// UpdaterDisplayTag
