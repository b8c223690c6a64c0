/*
 * Builds column definitions for an incremental loader table editor and turns the grid rows posted
 * in an HTTP request into typed beans. getColumns and getColumnMetadata fetch the physical columns
 * and the stored column metadata through IncrementalLoaderService. getTableColumns merges the two
 * lists, and getCountryLovColumns derives country LOV columns from fixed arrays on LOVEntry. Every
 * set*Fields method follows the same scheme: each non-blank "Mode" value is one row, and each
 * column of the current table supplies one per-row request value, which is routed to a setter by
 * column name or display name. Failures in a single cell are logged and skipped, so the row bean
 * is still added with the fields that did succeed.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.IncrementalLoaderService;
import com.ralnoro.finserv.creditfraud.fcm.web.util.IncrementalLoaderUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state other than the logger, so the same instance gives the same results for repeated
 * calls with the same inputs.
 */
public class IncrementalLoaderModel {

	/** handle to commons logging */
	private final Log log = LogFactory.getLog(getClass());

	/**
	 * The result keeps the order of metadataCol, not the order of columns, and metadata entries
	 * with no physical column of the same name (compared case-insensitively) are dropped. The
	 * metadata Column objects are themselves updated and returned rather than copied. If either
	 * list is null, columns is returned unchanged, and that value may itself be null.
	 */
	public List<Column> getTableColumns(List<Column> columns,
			List<Column> metadataCol) throws ApplicationException {
		if (columns == null || metadataCol == null) {
			return columns;
		}
		// Only matched metadata entries are added here, so the returned list can be shorter than
		// either input.
		List<Column> columnList = new ArrayList<Column>();
		Column metacol, col;
		int metaSize = metadataCol.size();
		int colSize = columns.size();
		int colCnt = 0;
		for (int i = 0; i < metaSize; i++) {
			metacol = metadataCol.get(i);
			for (int j = 0; j < colSize; j++) {
				col = columns.get(j);
				// The break after a match means the first physical column with that name wins, and
				// any later duplicates are ignored.
				if (col.getName().equalsIgnoreCase(metacol.getName())) {
					metacol.setMaxlength(col.getMaxlength());
					// Required is only turned on, never off: it is set when the metadata marks the
					// column visible with "1" and the physical column is required. Otherwise the
					// metadata keeps its existing required value.
					if ("1".equals(metacol.getVisible()) && col.isRequired()) {
						metacol.setRequired("true");
					}
					metacol.setType(col.getType());
					// The width is half the maximum length, with a floor of 20, using integer
					// division. For example, maxlength 100 gives 50, maxlength 41 gives 20 because
					// 41/2 is 20 and 20 is not greater than 20, and maxlength 30 gives 15, which
					// is raised to 20.
					metacol.setWidth(col.getMaxlength() / 2 > 20 ? col
							.getMaxlength() / 2 : 20);
					colCnt++;
					// colNo is 1-based and counts only matched columns, so it equals the column's
					// position in the returned list.
					metacol.setColNo(colCnt);
					columnList.add(metacol);
					break;
				}
			}
		}
		return columnList;
	}

	/**
	 * The output order follows LOVEntry.COUNTRY_LOV_COLUMN_COL_NAMES. The other LOVEntry arrays
	 * are read at the same index i, so all of them must be at least as long as that name array.
	 * The locale is chosen from the request's locale list before the null check runs.
	 */
	public List<Column> getCountryLovColumns(List<Column> columns, HttpServletRequest req)
			throws ApplicationException {
		Enumeration<Locale> e = req.getLocales();
		Locale locale = ResourceBundleUtil.getSupportedLocale(e);
		if (columns == null) {
			return columns;
		}
		List<Column> columnList = new ArrayList<Column>();
		Column origCol, col;
		int colCnt = 0;
		for (int i = 0; i < LOVEntry.COUNTRY_LOV_COLUMN_COL_NAMES.length; i++) {
			for (int j = 0; j < columns.size(); j++) {
				origCol = columns.get(j);
				// The clone is made before the name test, so the caller's columns keep their names
				// and settings, and only matched clones go into the result.
				col =(Column) origCol.clone();
				if (LOVEntry.COUNTRY_LOV_COLUMN_COL_NAMES[i]
						.equalsIgnoreCase(col.getName().trim())) {
					col
							.setDisplayType(LOVEntry.COUNTRY_LOV_COLUMN_DISPLAY_TYPES[i]);
					col.setVisible(LOVEntry.COUNTRY_LOV_VISIBLE[i]);
					col.setWidth(LOVEntry.COUNTRY_LOV_WIDTH[i]);
					// The display name comes from the resource bundle key "fcm.loaders." +
					// display-name entry + ".txt". For an entry X, the lookup key is
					// "fcm.loaders.X.txt".
					col
							.setDisplayName(AppRegistryFactory.getAppRegistry().getResourceBundleUtil()
									.getString(
											"fcm.loaders."
													+ LOVEntry.COUNTRY_LOV_COLUMN_DISPLAY_NAMES[i]
													+ ".txt", locale));
					// The column is renamed to the display-name entry. After this, the request
					// parameter name for the column is derived from that new name, not from the
					// database column name.
					col.setName(LOVEntry.COUNTRY_LOV_COLUMN_DISPLAY_NAMES[i]);
					colCnt++;
					col.setColNo(colCnt);
					columnList.add(col);
					break;
				}
			}
		}
		return columnList;
	}

	/**
	 * Runs the service query with id "getColumns", passing the table name under the key
	 * "tablename".
	 */
	public List<Column> getColumns(String tablename,
			IncrementalLoaderService _updaterService)
			throws ServiceException {
		HashMap<String,String> param = new HashMap<String,String>();
		param.put("tablename", tablename);
		List<Column> columns = _updaterService.getColumns(
				"getColumns", param);
		return columns;
	}

	/**
	 * tableId must be a decimal number. A null or non-numeric value makes the Long constructor
	 * throw NumberFormatException before the service is called.
	 */
	public List<Column> getColumnMetadata(String tableId,
			IncrementalLoaderService _updaterService)
			throws ServiceException {
		HashMap param = new HashMap();
		param.put("tableId", new Long(tableId));
		List<Column> columns = _updaterService.getColumns(
				"getColumnsMeta", param);
		return columns;
	}

	/**
	 * Each index of the Mode array is one grid row. modeCnt counts blank entries too, so the row
	 * index passed to getRequestValue stays aligned with the posted arrays even when a row is
	 * skipped.
	 */
	public List<BlockCode> setBlockCodeFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<BlockCode> blockCodeList = new ArrayList<BlockCode>();
		// When there is no table or no column list, colSize is 0, and each non-blank mode still
		// yields a bean that carries only its mode.
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			BlockCode bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];

				// A null, empty or whitespace-only mode means the row is not turned into a bean.
				if (!StringUtil
						.isEmptyIgnoreSpace(mode)) {
					bean = new BlockCode();
					bean.setMode(mode);
					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns().get(j);
						try {
							// val is reset for each column so that a column with an unhandled
							// display type cannot inherit the previous column's value.
							val = "";
							// The parameter name depends on the display type, which is compared
							// here with exact case. INPUT reads the column name, SELECT reads the
							// name + "_SELECT", and any other type leaves val empty. A null
							// display type throws here and ends up in the generic catch.
							if ("INPUT".equals(currentColumn.getDisplayType()
									.trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName().trim());
							} else if ("SELECT".equals(currentColumn
									.getDisplayType().trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,
										currentColumn.getName().trim()
												+ "_SELECT");
							}
							if ("BLOCK_ID".equalsIgnoreCase(currentColumn
									.getName())) {
								// An empty BLOCK_ID becomes 0. Because isEmpty is used, a
								// whitespace-only or non-numeric value reaches parseLong, which
								// throws, and blockId then keeps the bean's default.
								bean.setBlockId(Long.parseLong(StringUtil.isEmpty(val)?"0":val));
							} else if ("BLOCK_TYPE".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setBlockType(val);
							} else if ("BLOCK_CODE".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setBlockCode(val);
							} else if ("BLOCK_OWNER".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setBlockOwner(val);
							}else if ("BLOCK_LABEL".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setBlockLabel(val);
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					blockCodeList.add(bean);
				}
			}
		}
		return blockCodeList;
	}

	/**
	 * Same row scheme as block codes. The single "label" request parameter is copied into every
	 * bean as its LOV type, and it may be null.
	 */
	public List<LOVEntry> setLovTableFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<LOVEntry> lovList = new ArrayList<LOVEntry>();
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String label = req.getParameter("label");
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			LOVEntry bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];

				if (!StringUtil
						.isEmptyIgnoreSpace(mode)) {
					bean = new LOVEntry();
					bean.setMode(mode);
					bean.setLovType(label);

					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns().get(
								j);
						try {
							val = "";
							if ("INPUT".equals(currentColumn.getDisplayType()
									.trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName().trim());
							} else if ("SELECT".equals(currentColumn
									.getDisplayType().trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,
										currentColumn.getName().trim()
												+ "_SELECT");
							}
							if ("LOV_ID".equalsIgnoreCase(currentColumn
									.getName())) {
								// Unlike BLOCK_ID, this test uses isEmptyIgnoreSpace, so a
								// whitespace-only LOV_ID also becomes 0 instead of failing to
								// parse.
								bean.setLovId(Long.parseLong(StringUtil
										.isEmptyIgnoreSpace(val) ? "0" : val));
							} else if ("LOV_CODE".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setLovCode(val);
							} else if ("LOV_DESC".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setLovDesc(val);
							} else if ("LOV_LOCALE".equalsIgnoreCase(currentColumn
									.getName())) {
								// A blank locale defaults to "en_US", and any other value is
								// trimmed.
								bean.setLovLocale(StringUtil
										.isEmptyIgnoreSpace(val) ? "en_US" : val
										.trim());
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					lovList.add(bean);
				}
			}
		}
		return lovList;
	}

	/**
	 * Country LOV rows keep both the current values and the PREV_* values posted with the row.
	 * Every string field is trimmed, and a blank value becomes "".
	 */
	public List<LOVEntry> setCountryLovTableFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<LOVEntry> lovList = new ArrayList<LOVEntry>();
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			LOVEntry bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];

				if (!StringUtil
						.isEmptyIgnoreSpace(mode)) {
					bean = new LOVEntry();
					bean.setMode(mode);
					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns()
								.get(j);
						try {
							val = "";
							// Here the display type is compared case-insensitively, unlike the
							// block and LOV methods, so "input" or "Select" also select a
							// parameter name.
							if ("INPUT".equalsIgnoreCase(currentColumn
									.getDisplayType().trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName().trim());
							} else if ("SELECT".equalsIgnoreCase(currentColumn
									.getDisplayType().trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,
										currentColumn.getName().trim()
												+ "_SELECT");
							}
							if ("NUMERIC_CODE".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setNumericCode(StringUtil
										.isEmptyIgnoreSpace(val) ? "" : val
										.trim());
							} else if ("2BYTE_CODE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setTwoByteCode(StringUtil
										.isEmptyIgnoreSpace(val) ? "" : val
										.trim());
							} else if ("3BYTE_CODE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setThreeByteCode(StringUtil
										.isEmptyIgnoreSpace(val) ? "" : val
										.trim());
							} else if ("PREV_LOV_DESC"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setPrevLovDesc(StringUtil
										.isEmptyIgnoreSpace(val) ? "" : val
										.trim());
							} else if ("LOV_DESC".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setLovDesc(StringUtil
										.isEmptyIgnoreSpace(val) ? "" : val
										.trim());
							} else if ("PREV_LOV_LOCALE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setPrevLovLocale(StringUtil
										.isEmptyIgnoreSpace(val) ? "" : val
										.trim());
							} else if ("LOV_LOCALE"
									.equalsIgnoreCase(currentColumn.getName())) {
								// Only the locale gets a non-empty default. A blank value becomes
								// "en_US" to match the LOV table handling.
								bean.setLovLocale(StringUtil
										.isEmptyIgnoreSpace(val) ? "en_US" : val
										.trim());
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					lovList.add(bean);
				}
			}
		}
		return lovList;
	}

	/**
	 * The "label" request parameter is stored on every bean as its enum segment.
	 */
	public List<CodeDescription> setEnumTableFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<CodeDescription> enumList = new ArrayList<CodeDescription>();
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String label = req.getParameter("label");
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			CodeDescription bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];
				if (!StringUtil
						.isEmptyIgnoreSpace(mode)) {
					bean = new CodeDescription();
					bean.setMode(mode);
					bean.setEnumSegment(label);

					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns()
								.get(j);
						try {
							val = "";
							// SELECT columns are read by display name + "_SELECT", not by column
							// name. Every other display type is read by the untrimmed column name,
							// so there is no branch that leaves val empty.
							if ("SELECT".equalsIgnoreCase(currentColumn
									.getDisplayType().trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,
										currentColumn.getDisplayName().trim()
												+ "_SELECT");
							} else {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,
										currentColumn.getName());
							}
							if ("ENUM_ID".equalsIgnoreCase(currentColumn
									.getName())) {
								// An empty ENUM_ID becomes 0. As with BLOCK_ID, a whitespace-only
								// value still goes to parseLong, and the failure is logged.
								bean.setEnumId(Long.parseLong(StringUtil
										.isEmpty(val) ? "0" : val));
							} else if ("ENUM_SEGMENT_VARIABLE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setEnumSegmentVar(val);
							} else if ("ENUM_SEGMENT_CODE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setEnumSegmentCode(val);
							} else if ("ENUM_LOCALE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setEnumSegmentLocale(StringUtil
										.isEmptyIgnoreSpace(val) ? "en_US" : val
										.trim());
							} else if ("ENUM_SEGMENT_DESC"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setEnumSegmentDesc(val);
							} else if ("ENUM_PARENT_CODE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setEnumParentCode(val);
							} else if ("ENUM_PARENT_VARIABLE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setEnumParentVar(val);
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					enumList.add(bean);
				}
			}
		}
		return enumList;
	}

	/**
	 * Address rows have no display-type handling: each value is read by the column name.
	 */
	public List<AddressException> setAddressTableFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<AddressException> addrList = new ArrayList<AddressException>();
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			AddressException bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];
				if (!StringUtil.isEmptyIgnoreSpace(mode)) {
					bean = new AddressException();
					bean.setMode(mode);
					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns()
								.get(j);
						try {
							// The value is read even for PREV_* columns. For those columns the
							// branches below do not use it and read by display name instead.
							val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName());
							// The PREV_* checks run first and compare the display name. A column
							// whose display name is a PREV_* key therefore never reaches the
							// current-value setters, even if its name matches one of them.
							if ("PREV_MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn
									.getDisplayName())) {
								bean.setOrigMexAddrLine1(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName()));
							} else if ("PREV_MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn
									.getDisplayName())) {
								bean.setOrigMexAddrCityName(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName()));
							} else if ("PREV_MEX_ADDR_STATE_PROV_CODE".equalsIgnoreCase(currentColumn
									.getDisplayName())) {
								bean.setOrigMexAddrStateProvCode(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName()));
							} else if ("MEX_ADDR_LINE_1".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setMexAddrLine1(val);
							} else if ("MEX_ADDR_CITY_NAME".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setMexAddrCityName(val);
							} else if ("MEX_ADDR_STATE_PROV_CODE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setMexAddrStateProvCode(val);
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					addrList.add(bean);
				}
			}
		}
		return addrList;
	}

	/**
	 * Same scheme as addresses, with a single previous/current email pair.
	 */
	public List<EmailException> setEmailTableFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<EmailException> emailList = new ArrayList<EmailException>();
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			EmailException bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];
				if (!StringUtil
						.isEmptyIgnoreSpace(mode)) {
					bean = new EmailException();
					bean.setMode(mode);

					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns()
								.get(j);
						try {
							val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName());
							// The previous email is read from the parameter named by the display
							// name, and the current email from the parameter named by the column
							// name.
							if ("PREV_MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn
									.getDisplayName())) {
								bean.setOrigMexChEmail1(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName()));
							} else if ("MEX_CH_EMAIL_1".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setMexChEmail1(val);
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					emailList.add(bean);
				}
			}
		}
		return emailList;
	}

	/**
	 * Same scheme as addresses. Names and display names are trimmed before they are compared here.
	 */
	public List<PinCodeException> setPinCodeTableFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<PinCodeException> pinList = new ArrayList<PinCodeException>();
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			PinCodeException bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];
				if (!StringUtil
						.isEmptyIgnoreSpace(mode)) {
					bean = new PinCodeException();
					bean.setMode(mode);

					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns()
								.get(j);
						try {
							val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName().trim());
							if ("PREV_MEX_VERIFICATION_ID".equalsIgnoreCase(currentColumn
									.getDisplayName().trim())) {
								// The comparison trims the display name, but this lookup uses the
								// untrimmed display name. A display name with surrounding spaces
								// therefore matches here yet reads a different parameter name.
								bean.setOrigMexVerificationId(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName()));
							} else if ("PREV_MEX_VERIFICATION_ID_TYPE"
									.equalsIgnoreCase(currentColumn
											.getDisplayName().trim())) {
								bean.setOrigMexVerificationIdType(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName()));
							} else if ("MEX_VERIFICATION_ID"
									.equalsIgnoreCase(currentColumn.getName()
											.trim())) {
								bean.setMexVerificationId(val);
							} else if ("MEX_VERIFICATION_ID_TYPE"
									.equalsIgnoreCase(currentColumn.getName()
											.trim())) {
								bean.setMexVerificationIdType(val);
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					pinList.add(bean);
				}
			}
		}
		return pinList;
	}

	/**
	 * Same scheme as email, with a single previous/current phone pair.
	 */
	public List<PhoneException> setPhoneTableFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<PhoneException> phoneList = new ArrayList<PhoneException>();
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			PhoneException bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];
				if (!StringUtil
						.isEmptyIgnoreSpace(mode)) {
					bean = new PhoneException();
					bean.setMode(mode);

					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns()
								.get(j);
						try {
							val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName());
							if ("PREV_MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn
									.getDisplayName())) {
								bean.setOrigMexContactPhone1(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName()));
							} else if ("MEX_CONTACT_PHONE_1".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setMexContactPhone1(val);
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					phoneList.add(bean);
				}
			}
		}
		return phoneList;
	}

	/**
	 * Current values use the INPUT/SELECT parameter naming from the block methods. Previous group
	 * and property values are read by the trimmed display name.
	 */
	public List<EntityDetails> setEntityDetailsFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<EntityDetails> entityDetails = new ArrayList<EntityDetails>();
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			EntityDetails bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];
				if (!StringUtil
						.isEmptyIgnoreSpace(mode)) {
					bean = new EntityDetails();
					bean.setMode(mode);

					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns()
								.get(j);
						try {
							val = "";
							if ("INPUT".equals(currentColumn.getDisplayType()
									.trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName().trim());
							} else if ("SELECT".equals(currentColumn
									.getDisplayType().trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,
										currentColumn.getName().trim()
												+ "_SELECT");
							}

							// The PREV_* display-name tests come before the column-name tests, so
							// these columns never set the current group or property.
							if ("PREV_GROUP_NAME".equalsIgnoreCase(currentColumn
									.getDisplayName())) {
								bean.setOrigGroup(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName().trim()));
							} else if ("PREV_PROPERTY".equalsIgnoreCase(currentColumn
									.getDisplayName())) {
								bean.setOrigProperty(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName().trim()));
							} else if ("GROUP_NAME"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setGroup(val);
							} else if ("PROPERTY".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setProperty(val);
							} else if ("TYPE".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setType(val);
							} else if ("SECURED".equalsIgnoreCase(currentColumn
									.getName())) {
								bean.setSecured(val);
							} else if ("FULFILLMENT_VAR"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setFulfillmentVar(val);
							} else if ("CALL_SCRIPT_VAR"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setCallScriptVar(val);
							} else if ("MASKING_TYPE"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setMaskingType(val);
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					entityDetails.add(bean);
				}
			}
		}
		return entityDetails;
	}

	/**
	 * Masking rows mix the two schemes: the current values are read by column name, and the
	 * previous masking type is read by display name.
	 */
	public List<DataMasking> setDataMaskingFields(HttpServletRequest req,
			Table currentTable) throws IOException {
		List<DataMasking> dataMasking = new ArrayList<DataMasking>();
		int colSize = ((currentTable != null && currentTable.getColumns() != null) ? currentTable
				.getColumns().size()
				: 0);
		String[] modes = req.getParameterValues("Mode");
		if (modes != null) {
			int modesArrSize = modes.length;
			String mode = null;
			DataMasking bean;
			Column currentColumn;
			String val = "";
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				mode = modes[modeCnt];
				if (!StringUtil
						.isEmptyIgnoreSpace(mode)) {
					bean = new DataMasking();
					bean.setMode(mode);

					for (int j = 0; j < colSize; j++) {
						currentColumn = currentTable.getColumns().get(j);
						try {
							val = "";

							// Every display type other than SELECT, including a blank one, reads
							// by the column name. The following branch handles SELECT, so every
							// column gets a lookup.
							if (!"SELECT".equals(currentColumn.getDisplayType().trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName().trim());
							} else if ("SELECT".equals(currentColumn.getDisplayType().trim())) {
								val = IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getName().trim()+ "_SELECT");
							}
							// The previous-type check runs first, so a column whose display name
							// is PREV_MASKING_TYPE never sets the current masking type.
							if ("PREV_MASKING_TYPE".equalsIgnoreCase(currentColumn.getDisplayName())) {
								bean.setOrigMaskingType(IncrementalLoaderUtil.getRequestValue(req,modeCnt,currentColumn.getDisplayName().trim()));
							} else if ("MASKING_TYPE".equalsIgnoreCase(currentColumn.getName())) {
								bean.setMaskingType(val);
							} else if ("MASKING_NAME"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setMaskingName(val);
							} else if ("MASKING_OPTION"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setMaskingOption(val);
							} else if ("MASKING_DESC"
									.equalsIgnoreCase(currentColumn.getName())) {
								bean.setMaskingDesc(val);
							}
						} catch (ArrayIndexOutOfBoundsException aiobe) {
							log.warn(" Array Index out of bound for column "
									+ currentColumn.getName() + " in row "
									+ modeCnt);
						} catch (Exception e) {
							log.warn(" Error in " + currentColumn.getName()
									+ " in row " + modeCnt + " ---- "
									+ e.getMessage());
						}
					}
					dataMasking.add(bean);
				}
			}
		}
		return dataMasking;
	}
}
