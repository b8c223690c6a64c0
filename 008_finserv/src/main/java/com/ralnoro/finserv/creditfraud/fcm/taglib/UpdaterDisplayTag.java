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

/**
 * This composite tag renders the AUDM Grid Data into HTML. All row views for AUDM
 * transactional tables are displayed by this tag.
 */
@SuppressWarnings({ "rawtypes" })
public class UpdaterDisplayTag extends SimpleTagSupport {


	
	private static final String _ENABLED = "1";


	/**
	 * This method constructs the Grid Data from the list of records in the form Bean.
	 * For each of the records, this crates a row and sets the column data for the specific entity.
	 */
	@Override
	public void doTag() throws JspException {

		JspWriter out = getJspContext().getOut();
		IncrementalLoader updaterBean = null;
		int startCount = 0;

		try {
			final JspFragment fragment = getJspBody();
			if (fragment != null) {
				fragment.invoke(out);
			}

			final IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) getJspContext().getAttribute("updaterForm",
					PageContext.REQUEST_SCOPE);

			String classStr = "";
			if (updaterForm.isUnsavedList()) {
				classStr = "rowSelected";
			}

			String label = (String) getJspContext().getAttribute("label", PageContext.REQUEST_SCOPE);
			if (label == null || "".equals(label)) {
				label = updaterForm.getLabel();
			}

			final List dataList = updaterForm.getGridContents();

			final Table metatable = updaterForm.getMetatable();

			if (updaterForm.getPageBean() != null) {
				startCount = updaterForm.getPageBean().getStartCount();

			}

			// start constructing the html table

			int colSize = 0;
			if (metatable != null && metatable.getColumns() != null) {
				colSize = metatable.getColumns().size();
			}
			int rowSize = 0;
			if (dataList != null && dataList.size() > 0) {
				rowSize = dataList.size();
			}

			out.write("<table id='availableTable' border='0' cellspacing='0' cellpadding='0' "
					+ "style='border:none;border-collapse:separate;' width='100%' >");

			if (rowSize == 0) {

				setHeaderRow(out, metatable, colSize, 0);
				endTable(out);

			}

			for (int i = 0; i < rowSize; i++) {
				updaterBean = (IncrementalLoader) dataList.get(i);

				setHeaderRow(out, metatable, colSize, i);

				for (int j = 0; j < colSize; j++) {
					if (j == 0) {
						startCount = setSerialNumber(out, startCount, i, classStr);

					}
					Column currentColumn = (Column) metatable.getColumns().get(j);
					setDisplayFields(out, updaterBean, label, i, currentColumn);
					if (j == colSize - 1) {
						setActionColumn(out, metatable);
						setModeAndErrorColumn(out, updaterBean);
						endRow(out);
					} // end if j is the last column
				} // end of for j
				if (i == rowSize - 1) {
					endTable(out);

				}
			} // end for

			out.flush();
		}

		catch (final Exception ex) {

			throw new JspException("Error in DisplayHandler tag", ex);

		}
	}

	/**
	 * Add code to end the table
	 *
	 * @param out
	 *            jspWriter
	 * @throws IOException
	 *             exception
	 */
	private void endTable(JspWriter out) throws IOException {

		out.write("</TBODY>\n");
		out.write("</table>\n");

	}

	/**
	 * Add code to end a row
	 *
	 * @param out
	 *            jspWriter
	 * @throws IOException
	 *             exception
	 */
	private void endRow(JspWriter out) throws IOException {

		out.write("</tr>\n");

	}

	/**
	 * Add code to set mode and error column
	 *
	 * @param out
	 *            jspWriter
	 * @param updaterBean
	 * @throws IOException
	 *             exception
	 */
	private void setModeAndErrorColumn(JspWriter out, IncrementalLoader updaterBean) throws IOException {

		out.write("<td class='tableTextCell' " + " style='border:none' " + " >\n");

		out.write("<div " + " style='display:none' " + " >");

		out.write("<input id='Mode' name='Mode' type='text' " + "value=\""
				+ ESAPI.encoder().encodeForHTMLAttribute(String.valueOf(updaterBean.getMode())) + "\" readOnly=true"
				+ " style='border:none' " + ">");

		out.write("<input id='Error' name='Error' type='text' " + "value=\""
				+ ESAPI.encoder().encodeForHTMLAttribute(String.valueOf(updaterBean.getError())) + "\" "
				+ "readOnly='readOnly'" + " style='border:none' " + ">");
		out.write("</div>");
		endColumn(out);

	}

	/**
	 * End the column tag
	 *
	 * @param out
	 *            jspWriter
	 * @throws IOException
	 *             exception
	 */
	private void endColumn(JspWriter out) throws IOException {

		out.write("\n" + "</td>" + " \n ");

	}

	/**
	 * Method which sets the image tag to display the edit icon
	 *
	 * @param out
	 *            jspWriter
	 * @param metatable
	 * @throws IOException
	 *             exception
	 */
	private void setActionColumn(JspWriter out, Table metatable) throws IOException {

		if (_ENABLED.equals(metatable.getAllowDelete()) || _ENABLED.equals(metatable.getAllowEdit())) {
			out.write("<td class='imageTableCell'");
			out.write("style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
					+ ">");

			out.write((_ENABLED.equals(metatable.getAllowEdit())
					? "<span class=\"sapUiBtnIco sapUiBtnIcoL sapUiIcon\" style=\"font-family: sas-icons; cursor: pointer\" data-sap-ui-icon-content=\"&#xf201;\" onclick=\"editColumn(this, 'availableTable');\"></span>"
					: "")
					+ (_ENABLED.equals(metatable.getAllowDelete()) ? IncrementalLoaderConstants.deleteChk : ""));
			out.write("\n" + "</td>" + " \n ");
		} else {
			out.write("<td class='imageTableCell' style='border:none'>");

			endColumn(out);
		}

	}

	/**
	 * Method which sets the serial number displayed in the first column
	 *
	 * @param out
	 *            jspWriter
	 * @param startCount
	 *            count
	 * @param i
	 *            index
	 * @param classStr
	 *            style
	 * @return count
	 * @throws IOException
	 *             exception
	 */
	private int setSerialNumber(JspWriter out, int startCount, int i, String classStr) throws IOException {
		if ("".equals(classStr)) {
			out.write("<tr id='" + i + "' class='dataRow" + ((i % 2) + 1) + "_tableRow'>\n");
		}

		else {
			out.write("<tr id='" + i + "' class='" + classStr + "'" + ">\n");
		}
		// start pageBean row numbers
		if (startCount > 0) {

			constructNumericCellColumn(out, startCount);
			startCount++;
		} else {

			constructNumericCellColumn(out, i + 1);
		}
		return startCount;

	}

	/**
	 * Method which constructs a cell for the first column
	 *
	 * @param out
	 *            jspWriter
	 * @param startCount
	 *            count
	 * @throws IOException
	 *             exception
	 */
	private void constructNumericCellColumn(JspWriter out, int startCount) throws IOException {

		out.write("<td class='imageTableCell' "
				+ "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
				+ " >" + startCount + " </td>\n");

	}

	/**
	 * Method which calls individual columns to display data. This method is invoked in a loop so all bean properties
	 * will get invoked over a series of calls.
	 *
	 * @param out
	 *            jspWriter
	 * @param updaterBean
	 * @param label
	 *            loader label, selects the country code layout for LOV entries
	 * @param i
	 *            index
	 * @param currentColumn
	 *            column name
	 * @throws IOException
	 *             exception
	 */
	private void setDisplayFields(JspWriter out, IncrementalLoader updaterBean, String label, int i,
			Column currentColumn) throws IOException {
		if (updaterBean instanceof BlockCode) {
			// blocked code

			displayBlockCodeFields(currentColumn, out, i, (BlockCode) updaterBean);

		}

		else if (updaterBean instanceof LOVEntry) // LOV
		{
			if ("country_code".equals(label)) {
				displayCountryLovTableFields(currentColumn, out, i, (LOVEntry) updaterBean);
			} else {
				displayLovTableFields(currentColumn, out, i, (LOVEntry) updaterBean);
			}
		}

		else if (updaterBean instanceof CodeDescription) {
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
			// Entity Details Screen
			displayEntityDetailsFields(currentColumn, out, i, (EntityDetails) updaterBean);
		} else if (updaterBean instanceof DataMasking) {
			// Customer Select Masking Screen
			displayDataMaskingFields(currentColumn, out, i, (DataMasking) updaterBean);
		}
	}

	/**
	 * Method which starts the metadata section and prints the column display name or label from the form
	 *
	 * @param out
	 *            jspWriter
	 * @param metatable
	 * @param colSize
	 *            size
	 * @param i
	 *            index
	 * @throws IOException
	 *             exception
	 */
	private void setHeaderRow(JspWriter out, Table metatable, int colSize, int i) throws IOException {
		if (i == 0) {
			for (int k = 0; k < colSize; k++) {

				if (k == 0) {

					startHeaderRow(out);
					// Start the row here
					startRow(out);

					out.write("<th width='5%' class='centeredTableHeader' nowrap" + " style='border:none' "
							+ ">&nbsp;#</th>\n");

				}

				Column currentColumn = (Column) metatable.getColumns().get(k);
				String dataType = (currentColumn.getType() != null) ? currentColumn.getType() : "chr";

				String sort = "\"javascript:sort('availableTable','" + dataType + "'," + currentColumn.getColNo()
						+ ",'desc')\"";

				out.write("<th class='tableHeader' nowrap "
						+ (!_ENABLED.equals(currentColumn.getVisible()) ? " style='border:none' "
								: "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'")
						+ " >"
						+ ((!_ENABLED.equals(currentColumn.getVisible())) ? " <div  " + " style='display:none' "
								+ " >&nbsp;" : "")
						+ ((currentColumn.isRequired() && _ENABLED.equals(currentColumn.getVisible()))
								? "<span style='color:red' align='right'>* </span>" : "")
						+ "<a href=" + sort + " >" + currentColumn.getDisplayName() + "</a>"
						+ (!_ENABLED.equals(currentColumn.getVisible()) ? "</div>" : "") + "</th>\n");

				if (k == colSize - 1) {
					PageContext pc = (PageContext) getJspContext();
					Enumeration<Locale> locales = pc.getRequest().getLocales();
					Locale locale = ResourceBundleUtil.getSupportedLocale(locales);

					out.write("<th colspan='2'class='centeredTableHeader' nowrap" + " style='border:none' " + " >"
							+ ((_ENABLED.equals(metatable.getAllowDelete()) || _ENABLED.equals(metatable.getAllowEdit()))
									? ResourceBundleUtil.getString("fcm.loaders.overview.action.txt", locale) : "")
							+ "</th>\n");

					endRow(out);
					endHeaderRow(out);
					startTableBody(out);

				} // end if last col

			} // end for k
		} // end if row = 0
	}

	/**
	 * Start the table body
	 *
	 * @param out
	 * @throws IOException
	 */
	private void startTableBody(JspWriter out) throws IOException {
		out.write("<TBODY id='availableTableBody'>\n");

	}

	/**
	 * Add the end thead tag
	 *
	 * @param out
	 *            Jsp Writer
	 * @throws IOException
	 *             exception
	 */
	private void endHeaderRow(JspWriter out) throws IOException {
		out.write("</thead>\n");

	}

	/**
	 * Add the start table header row tag
	 *
	 * @param out
	 *            jspWriter
	 * @throws IOException
	 *             exception
	 */
	private void startRow(JspWriter out) throws IOException {

		out.write("<tr class='tableColumnHeaderRow'>\n");

	}

	/**
	 * Add the thead tag
	 *
	 * @param out
	 *            jspWriter
	 * @throws IOException
	 *             exception
	 */
	private void startHeaderRow(JspWriter out) throws IOException {
		out.write("<thead>\n");

	}

	/**
	 * This method is called to render every field in a table. This method prints the values, HTML-encoded where
	 * needed.
	 *
	 * @param currentColumn
	 * @param out
	 *            jspWriter
	 * @param i
	 * @param output
	 * @param useDisplayName
	 * @throws IOException
	 *             exception
	 */
	private void renderField(Column currentColumn, JspWriter out, int i, String output, boolean useDisplayName)
			throws IOException {
		if ("INPUT".equalsIgnoreCase(currentColumn.getDisplayType())) {

			if ("LOV_CODE".equals(currentColumn.getName().toUpperCase())) {
				renderTextField(currentColumn, out, i, output, useDisplayName);
			}

			else {

				renderTextField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(output), useDisplayName);
			}
		}

		else if ("TEXTAREA".equalsIgnoreCase(currentColumn.getDisplayType())) {
			renderTextAreaField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(output));

		}

		else if ("SELECT".equalsIgnoreCase(currentColumn.getDisplayType())) {

			renderDropDownField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(output));

		}

		else if ("label".equalsIgnoreCase(currentColumn.getDisplayType())) {

			renderLabelField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(output));

		}

		// else - we don't recognize this display type so do not
		// display it

		endColumn(out);
	}

	/**
	 * Render the label
	 *
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */
	private void renderLabelField(Column currentColumn, JspWriter out, int i, String output) throws IOException {

		constructLabelTag(currentColumn, out, i);

		startHiddenColumn(currentColumn, out);
		out.write("<input type='text' style='display:none' " + "name='" + currentColumn.getName() + "' value='" + output
				+ "'/>");
		out.write(output);

		endHiddenColumn(currentColumn, out);

	}

	/**
	 * Render Drop-down fields
	 *
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */
	private void renderDropDownField(Column currentColumn, JspWriter out, int i, String output) throws IOException {

		List lovs = (List) getJspContext().getAttribute(currentColumn.getName() + "_VALS", PageContext.REQUEST_SCOPE);

		if (lovs != null) {
			int lovSize = lovs.size();
			setColumnStyle(out, currentColumn);

			startHiddenColumn(currentColumn, out);

			constructSelectTag(currentColumn, out, i, output, lovs, lovSize);

			endHiddenColumn(currentColumn, out);
			// textbox is being used to display the text inside the select
			out.write("<input id='" + currentColumn.getName().trim() + "_SELECT" + "' name='"
					+ currentColumn.getName().trim() + "_SELECT" + "'" + " style='display:none' "
					+ " readOnly='readOnly' type='text' " + " value=\"" + (output == null ? "" : output) + "\""
					+ " size='5'" + " />\n");
			out.write("<input id='SELECT_RESET" + "' name='" + "SELECT_RESET" + "'" + " style='display:none' "
					+ " readOnly='readOnly' type='text' " + " value=\"" + (output == null ? "" : output) + "\""
					+ " size='5'" + " />\n");

		}

	}

	/**
	 * Method to render a text area
	 *
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */
	private void renderTextAreaField(Column currentColumn, JspWriter out, int i, String output) throws IOException {

		setColumnStyle(out, currentColumn);

		startHiddenColumn(currentColumn, out);

		constructTextAreaTag(currentColumn, out, i, output);

		endHiddenColumn(currentColumn, out);

	}

	/**
	 * Method to render a text field
	 *
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */
	private void renderTextField(Column currentColumn, JspWriter out, int i, String output, boolean useDisplayName)
			throws IOException {
		setColumnStyle(out, currentColumn);

		startHiddenColumn(currentColumn, out);

		constructTextTag(currentColumn, out, i, output, useDisplayName);

		endHiddenColumn(currentColumn, out);

	}

	/**
	 * Method that builds the text area tag
	 *
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */
	private void constructTextAreaTag(Column currentColumn, JspWriter out, int i, String output) throws IOException {

		out.write("<TEXTAREA id='" + typeId(currentColumn) + "' " + "class='textCell" + ((i % 2) + 1)
				+ "' " + "name='" + currentColumn.getName() + "'  value=\"\" "

				+ " readOnly='readOnly' " + " ROWS='3' COLS='60'" + " style='border:none' "
				+ " onKeyDown='limitChars(this," + currentColumn.getMaxlength()
				+ ");' onKeyUp='limitChars(this," + currentColumn.getMaxlength() + ",true);'" + ">"
				+ (output == null ? "" : output) + "</TEXTAREA>");

	}

	/**
	 * Method that builds the text field tag
	 *
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @throws IOException
	 */

	private void constructTextTag(Column currentColumn, JspWriter out, int i, String output, boolean useDisplayName)
			throws IOException {
		out.write("<input class='textCell" + ((i % 2) + 1) + "' " + "id='" + currentColumn.getType() + "'" + " name='"
				+ (useDisplayName ? currentColumn.getDisplayName() : currentColumn.getName()) + "'" + "  type='text' "

				+ "value=\"" + (output == null ? "" : output) + "\" " + " readOnly='readOnly' " + " maxlength="
				+ currentColumn.getMaxlength()
				+ ((currentColumn.isRequired() && _ENABLED.equals(currentColumn.getVisible())) ? " required='true' "
						: " required='false' ")
				+ " style='border:none' " + ">");
	}

	/**
	 * Sets the styling for a column
	 *
	 * @param out
	 *            jspWriter
	 * @param currentColumn
	 * @throws IOException
	 *             exception
	 */
	private void setColumnStyle(JspWriter out, Column currentColumn) throws IOException {
		if (!_ENABLED.equals(currentColumn.getVisible())) {
			out.write("<td class='textCell" + "' " + " style='border:none' " + " >\n");
		} else {

			out.write("<td class='textCell" + "' "
					+ "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'"
					+ " >\n");

		}
	}

	/**
	 * Controls showing the columns on the UI
	 *
	 * @param currentColumn
	 * @param out
	 *            jsp writer
	 * @throws IOException
	 *             exception
	 */

	private void startHiddenColumn(Column currentColumn, JspWriter out) throws IOException {
		if (!_ENABLED.equals(currentColumn.getVisible())) {
			setNoDisplayDiv(out);

		}
	}

	/**
	 * Controls showing the columns on the UI
	 *
	 * @param currentColumn
	 * @param out
	 *            jsp writer
	 * @throws IOException
	 *             exception
	 */

	private void endHiddenColumn(Column currentColumn, JspWriter out) throws IOException {
		if (!_ENABLED.equals(currentColumn.getVisible())) {
			endDiv(out);

		}
	}

	/**
	 * Method that builds the select tag
	 *
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param output
	 * @param lovs
	 * @param lovSize
	 * @throws IOException
	 */
	private void constructSelectTag(Column currentColumn, JspWriter out, int i, String output, List lovs, int lovSize)
			throws IOException {
		out.write("<select id='" + typeId(currentColumn) + "' " + "class='textCell" + ((i % 2) + 1)
				+ "' " + "name='" + currentColumn.getName() + "'" + " style='border:none' "
				+ " disabled onChange='enableDropDownText(this)''>\n");

		for (int cnt = 0; cnt < lovSize; cnt++) {
			Map lovMap = (Map) lovs.get(cnt);
			String lovValue = (String) lovMap.get("codeValue");
			String lovCode = (String) lovMap.get("code");

			out.write("<option value=\"" + ESAPI.encoder().encodeForHTMLAttribute(lovValue) + "\"");

			if (output != null && output.equals(lovValue)) {
				out.write("SELECTED");
			}
			out.write(">" + ESAPI.encoder().encodeForHTML(lovCode) + "</option>\n");

		}
		out.write("</select>\n");
	}

	/**
	 * Method which builds a label.
	 *
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @throws IOException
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

	/**
	 * Method is responsible for closing the div tag.
	 *
	 * @param out
	 * @throws IOException
	 */
	private void endDiv(JspWriter out) throws IOException {
		out.write(" </div>");
	}

	/**
	 * Method will render fields on the page that should not be visible.
	 *
	 * @param out
	 * @throws IOException
	 */
	private void setNoDisplayDiv(JspWriter out) throws IOException {
		out.write(" <div " + " style='display:none' " + " >");
	}

	/**
	 * Renders Block Code Fields
	 *
	 * @param currentColumn
	 * @param out
	 * @param i
	 * @param updaterBean
	 * @throws IOException
	 */
	private void displayBlockCodeFields(Column currentColumn, JspWriter out, int i, BlockCode updaterBean)
			throws IOException {
		if ("BLOCK_ID".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockId()), false);
		} else if ("BLOCK_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockCode()), false);
		} else if ("BLOCK_OWNER".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockOwner()), false);
		} else if ("BLOCK_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, updaterBean.getBlockType(), false);
		} else if ("BLOCK_LABEL".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getBlockLabel()), false);
		} else if ("LSTUPDT_NBR".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLstUpdtNbr()), false);
		} else if ("LOGICAL_DEL_IND".equalsIgnoreCase(currentColumn.getName())) {
			// do nothing
		}
	}

	/**
	 * Renders LOV Table Fields
	 */
	private void displayLovTableFields(Column currentColumn, JspWriter out, int i, LOVEntry updaterBean)
			throws IOException {
		if ("LOV_ID".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovId()), false);
		}

		else if ("LOV_CODE".equalsIgnoreCase(currentColumn.getName()))

		{
			if ("group_code".equals(updaterBean.getLovType())) {
				String valueAndValidation = ESAPI.encoder().encodeForHTML(String.valueOf(updaterBean.getLovCode()))
						+ "\" onblur=\"validateGroupCode(this);";
				renderField(currentColumn, out, i, valueAndValidation, false);
			} else {
				renderField(currentColumn, out, i, ESAPI.encoder().encodeForHTML(String.valueOf(updaterBean.getLovCode())),
						false);
			}
		}

		else if ("LOV_DESC".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovDesc()), false);
		}

		else if ("LOV_TYPE".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovType()), false);
		}

		else if ("LOV_LOCALE".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, updaterBean.getLovLocale(), false);
		}
	}

	private void displayCountryLovTableFields(Column currentColumn, JspWriter out, int i, LOVEntry updaterBean)
			throws IOException {

		// Using display name in this screen (country code page) because the column names are the same as the lov code
		// page and we need these fields to display differently
		// for column name. If field name = display name = getName()

		if ("PREV_LOV_DESC".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovDesc()), true);
		} else if ("PREV_LOV_LOCALE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovLocale()), true);
		}

		else if ("NUMERIC_CODE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getNumericCode()), true);
		} else if ("2BYTE_CODE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getTwoByteCode()), true);
		} else if ("3BYTE_CODE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getThreeByteCode()), true);
		} else if ("NUMERIC_TYPE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getNumericType()), true);
		} else if ("2BYTE_TYPE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getTwoByteType()), true);
		} else if ("3BYTE_TYPE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getThreeByteType()), true);
		} else if ("LOV_DESC".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovDesc()), true);
		} else if ("LOV_LOCALE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getLovLocale()), true);
		}

	}

	/**
	 * Renders Enum Table Fields
	 */
	private void displayEnumTableFields(Column currentColumn, JspWriter out, int i, CodeDescription updaterBean)
			throws IOException {
		if ("ENUM_ID".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumId()), false);
		}

		else if ("ENUM_SEGMENT".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegment()), false);
		}

		else if ("ENUM_SEGMENT_VARIABLE".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegmentVar()), false);
		}

		else if ("ENUM_SEGMENT_CODE".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegmentCode()), false);
		}

		else if ("ENUM_LOCALE".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegmentLocale()), false);
		}

		else if ("ENUM_SEGMENT_DESC".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumSegmentDesc()), false);
		}

		else if ("ENUM_PARENT_CODE".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumParentCode()), false);
		}

		else if ("ENUM_PARENT_VARIABLE".equalsIgnoreCase(currentColumn.getName()))

		{
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getEnumParentVar()), false);
		}
	}

	/**
	 * Renders Address Table Fields
	 */
	private void displayAddressTableFields(Column currentColumn, JspWriter out, int i, AddressException updaterBean)
			throws IOException {
		if ("PREV_MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrLine1()), true);
		} else if ("PREV_MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrCityName()), true);
		} else if ("PREV_MEX_ADDR_STATE_PROV_CODE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexAddrStateProvCode()), true);
		} else if ("MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrLine1()), false);
		}

		else if ("MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrCityName()), false);
		}

		else if ("MEX_ADDR_STATE_PROV_CODE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexAddrStateProvCode()), false);
		}
	}

	/**
	 * Renders Email Table Fields
	 */
	private void displayEmailTableFields(Column currentColumn, JspWriter out, int i, EmailException updaterBean)
			throws IOException {
		if ("PREV_MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexChEmail1()), true);
		} else if ("MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexChEmail1()), false);
		}
	}

	/**
	 * Renders Verification Id Table Fields
	 */
	private void displayPinCodesTableFields(Column currentColumn, JspWriter out, int i, PinCodeException updaterBean)
			throws IOException {
		if ("PREV_MEX_VERIFICATION_ID".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexVerificationId()), true);
		} else if ("PREV_MEX_VERIFICATION_ID_TYPE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexVerificationIdType()), true);
		} else if ("MEX_VERIFICATION_ID".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexVerificationId()), false);
		}

		else if ("MEX_VERIFICATION_ID_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexVerificationIdType()), false);
		}
	}

	/**
	 * Renders Phone Table Fields
	 */
	private void displayPhoneTableFields(Column currentColumn, JspWriter out, int i, PhoneException updaterBean)
			throws IOException {
		if ("PREV_MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMexContactPhone1()), true);
		} else if ("MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMexContactPhone1()), false);
		}
	}

	/**
	 * Renders Entity Details Fields
	 */
	private void displayEntityDetailsFields(Column currentColumn, JspWriter out, int i, EntityDetails updaterBean)
			throws IOException {
		if ("PREV_PROPERTY".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigProperty()), true);
		}
		else if ("PREV_GROUP_NAME".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigGroup()), true);
		}

		else if ("PROPERTY".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getProperty()), false);
		} else if ("GROUP_NAME".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getGroup()), false);
		} else if ("TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getType()), false);
		} else if ("SECURED".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getSecured()), false);
		} else if ("FULFILLMENT_VAR".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getFulfillmentVar()), false);
		} else if ("CALL_SCRIPT_VAR".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getCallScriptVar()), false);
		} else if ("MASKING_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			updaterBean.getMaskingType();
			renderField(currentColumn, out, i, updaterBean.getMaskingType(), false);
		}
	}

	/**
	 * Renders Data Masking Fields
	 */
	private void displayDataMaskingFields(Column currentColumn, JspWriter out, int i, DataMasking updaterBean)
			throws IOException {
		if ("PREV_MASKING_TYPE".equalsIgnoreCase(currentColumn.getDisplayName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getOrigMaskingType()), true);
		} else if ("MASKING_TYPE".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingType()), false);
		} else if ("MASKING_NAME".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingName()), false);
		} else if ("MASKING_OPTION".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingOption()), false);
		} else if ("MASKING_DESC".equalsIgnoreCase(currentColumn.getName())) {
			renderField(currentColumn, out, i, String.valueOf(updaterBean.getMaskingDesc()), false);
		}
	}

	private void displayHiddenField(String fieldName, String fieldValue, JspWriter out) throws IOException {
		setNoDisplayDiv(out);

		out.write("<input id='str'" + " name='" + fieldName + "'" + "  type='text' " + "value=\""
				+ ESAPI.encoder().encodeForHTMLAttribute(fieldValue) + "\" "
				+ ">");

		endDiv(out);
	}
}
