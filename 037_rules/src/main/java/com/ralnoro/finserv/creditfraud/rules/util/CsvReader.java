package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class acts like a database accessor, allowing the accessing of csv data as if it were 
 * a virtual database.<br>
 * <br>
 *  The main query methods of interest in this class are
 *  <li>{@link #readRows()}, which returns all the rows in the entire csv file.</li>
 * or 
 *  <li>{@link #readRows(int, int)}, which reads a specified range of rows.</li>
 */
public class CsvReader {

	String fileName;
	BufferedReader reader = null;
	String[] fieldNames = null;
	// Temporary holding space for lines read from the file.
	String line = null;
	// Used only by the special getValuesByKey method.
	Map cachedMap = null;
	private final Log log = LogFactory.getLog(getClass().getName());

	/**
	 * Open the file.
	 */
	public CsvReader(String fileName) throws ServiceException {
		this.fileName = fileName;
		try {
			reader = new BufferedReader(new FileReader(fileName));
		}
		catch (Throwable th) {
			String msg = "Exception attempting to access csv file " + fileName + ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		// The header line is consumed here, so every read method starts at the first data line.
		open();
	}

	/**
	 * Read the input stream as UTF-8 text.
	 * @param inStream InputStream to read.
	 * @param fileName String name of file (used for error messages only. It doesn't do anything)
	 */
	public CsvReader(InputStream inStream, String fileName) throws ServiceException {
		// The prefix marks a reader built from a stream in log and error messages.
		this.fileName = "<classPath>" + fileName;
		try {
            // This reader always decodes UTF-8, while the file constructor's FileReader uses the
            // platform default charset.
            reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
		}
		catch (Throwable th) {
			String msg = "Exception attempting to access input stream " + inStream + ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		open();
	}

	/**
	 * Read the first line of the file and parse it into an array called fieldNames
	 * @throws ServiceException
	 */
	private void open() throws ServiceException {
		try {
			// An empty input makes readLine return null, so the split throws, and that is reported
			// as a ServiceException. Field names are split on plain commas with no quote handling.
			String line = reader.readLine(); 
			fieldNames = line.split(",");
			if (log.isDebugEnabled())
				log.debug(fileName + ": Reading fields: " + StringUtils.toString(fieldNames));
		}
		catch (Throwable th) {
			String msg = "Exception attempting to access csv file " + fileName + ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
	}
	
	/**
	 * Returns the number of non-empty rows in the file
	 * @return
	 * @throws ServiceException
	 */
	public int countRows() throws ServiceException {
		// Counts only non-empty lines after the header, then closes the reader, so this instance
		// cannot read rows afterwards.
		int rowCount = 0;
		try {
			while ((line = reader.readLine()) != null) {
				if (StringUtil.isEmptyIgnoreSpace(line))
					continue;
				// If the line was not empty, then count it as a row
				rowCount++;
			}
		}
		catch (Throwable th) {
			String msg = "Exception attempting to count rows in csv file " + fileName + ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		finally {
			close();
		}
		return rowCount;
	}

	/**
	 * Read a single row from the open file and return a map representing it.
	 * The ,csv file must have the first line contain the names of a list of fields (fieldNames),
	 * and subsequent lines comprising field values in the same order as the fieldName list in 
	 * the first line.
	 * @return Map of field Name lists to Lines read.
	 */
	public 	Map readRow() throws ServiceException {
		if (log.isDebugEnabled()) 
			log.debug("Reading a row from " + fileName);
		// Stays null, and is returned as null, when the end of the file is reached.
		Map map = null;
		try {
			// Note that lines are entirely possible to be completely empty (or whitespace-filled).
			// So skip them,
			do {
				if ((line = reader.readLine()) == null)
					return map;
			} while (StringUtil.isEmptyIgnoreSpace(line));
			// Uses a plain split with no quote handling; String.split drops trailing empty values,
			// so "x,y," gives two values, and fewer values than field names throws inside the try
			// and surfaces as a ServiceException.
			String[] fieldValues = line.split(",");
			map = new HashMap();
			for (int i=0; i<fieldNames.length; i++)
				map.put(fieldNames[i], fieldValues[i]);
		} catch (Throwable th) {
			String msg = "Exception attempting to read a row of csv file " + fileName + ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		return map;
	}

	/**
	 * Get all the rows from the file.
	 * @return  List of Maps, each map being a row of values to CSV properties.
	 * @throws ServiceException 
	 */
	public List readRows() throws ServiceException {
		// Reads from the current position to the end of the file, and the reader is closed
		// afterwards.
		return readRows(1, Integer.MAX_VALUE);
	}

	/**
	 * Retrieve only the rows from the firstrow'th and continuing for rowcount of them.
	 * If the end of the file is reached before the last row can be filled, then it will return
	 * the subset that are there.
	 * @param firstrow Number of row to start at, where the first line is '1' (not '0')
	 * @param rowcount Number of rows to fetch, if they exist
	 * @return List of Maps of rows read in
	 * @throws ServiceException
	 */
	public List readRows(int firstrow, int rowcount) throws ServiceException {
		if (log.isDebugEnabled()) 
			log.info("Reading " + fileName + " from " + firstrow + " for " + rowcount);
		List results = new ArrayList();
		// For example, firstrow 3 and rowcount 2 give lastrow 4; readRows() passes 1 and
		// Integer.MAX_VALUE, so lastrow is Integer.MAX_VALUE and the sum does not overflow.
		int lastrow = (firstrow+rowcount-1);
		try {
			for (int r=1; r<=lastrow; ) {
				if ((line = reader.readLine()) == null)
					break;
				// Blank lines are skipped before r is incremented, so r counts only non-empty data
				// lines.
				if (StringUtil.isEmptyIgnoreSpace(line))
					continue;
				// If the file's row index: 'r', is at or after the requested first row,
				// then store it. Recognize that the first row here is '1' (not '0')
				if (r >= firstrow-1) {
					// Unlike readRow, this split keeps quoted values that contain commas together.
					String[] fieldValues = getFieldValues(line, ",");
					if (log.isDebugEnabled()) 
						log.info("Read row " + r + " of " + lastrow + ": " + line);
					// If there are fewer field values than field names, the missing ones
					// are left out of the map.
					Map resultMap = new HashMap();
					// Values beyond the number of field names are ignored.
					for (int i=0; i<fieldNames.length; i++)
						if (i < fieldValues.length)
							resultMap.put(fieldNames[i], fieldValues[i]);
					results.add(resultMap);
				}
				// Increment the row number
				r++;
			}
		}
		catch (Throwable th) {
			String msg = "Exception attempting to read csv file " + fileName + " " + th + " line=" + line;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		finally {
			// The reader is always closed, even after a partial read, so this instance cannot be
			// read again.
			close();
		}
		if (log.isDebugEnabled()) 
			log.info("Read " + results.size() + " rows");
		return results;
	}

	/**
	 * Bulletproof split method. Account for quotes so that string values don't get ripped up (like names
	 * that contain commas).
	 * First split on the specified delimiter, then look for quotes in any of the resulting string. 
	 * Then for any of those that have quotes that span across delimiters, join them into a 
	 * single token.
	 * @param line
	 * @param delim
	 * @return
	 */
	private String[] getFieldValues(String line, String delim) {
		String[] fieldValues;
		String doubleQuote = "\"";
		String singleQuote = "'";
		// See if the line contains any quotes
		if (!line.contains(doubleQuote) && !line.contains(singleQuote))
			fieldValues = line.split(delim);
		else {
			// Split it on the comma as usual.
			String[] tokens = line.split(delim);
			List<String> tokenList = new ArrayList<String>();
			
			// Now, check the tokens for quotes. If any quotes are found then repair the token by
			// adding subsequent tokens to it until another quote is found. 
			// Some rules to consider:
			// 1. No quote on the beginning of a token means it is used as is.
			// 2. If a quote is found on the front, then match it to one on the end of the same token.
			//    The contents are whatever's in the middle.
			for (int ii=0; ii<tokens.length; ii++) {
				if (tokens[ii].startsWith(singleQuote) || tokens[ii].startsWith(doubleQuote)) {
					String quote = tokens[ii].substring(0,1);
					// Trim off the leading quote.
					tokens[ii] = tokens[ii].substring(1);
					// If the trailing quote is on the very same token, then just use that token as is.
					// Otherwise join the following tokens until one ends with the quote.
					StringBuffer sb = new StringBuffer();
					// The search starts with the same token, with its leading quote already
					// removed, so 'x' gives x. For a,"b,c",d the tokens a | "b | c" | d become a |
					// b,c | d.
					for (int jj=ii; jj<tokens.length; jj++) 
						if (tokens[jj].endsWith(quote)) {
							sb.append(tokens[jj].substring(0, tokens[jj].length()-1));
							tokenList.add(sb.toString());
							ii=jj;
							break;
						}
						else
							// Note: if no closing quote is found, the buffered tokens are
							// not added to the list.
							sb.append(tokens[jj]+delim);
				}
				else
					tokenList.add(tokens[ii]);
			}
			fieldValues = tokenList.toArray(new String[0]); 
		}
		if (log.isDebugEnabled()) 
			log.info("FieldValues: " + StringUtils.toString(fieldValues, "\t"));
		return fieldValues;
	}
	
	/**
	 * Read the entries from a CSV file that match the given key value (into the given key name.
	 * This assumes the csv file is sorted by the keyName. The rows are returned as a Map of 
	 * into a map of values that are indexed by the name given by index name. For example, if the
	 * callers wants to return all the rows in a Channel Stats file for a given channel name (or 
	 * channel index). 
	 * @param keyName Name of a valid, 'sorted' csv file column (indexed from first row in the file)
	 *        to extract all the rows that contain the same value for that key.
	 * @param keyValue Value to look for among the given key column (keys are assumed to be Strings, 
	 *        so a conversion about might be necessary to get the keyValue to a non-string type.
	 * @param mapName Name of another valid column in the csv file (its name is given by the first row).
	 *        This value will be extracted from the collected rows and used as the key element in the
	 *        returned map.
	 * @return A map of the all the rows from the first row that matches the given keyValue.
	 * @throws ServiceException
	 */
	public Map getValuesByKey(String keyName, Object keyValue, String mapName)
		throws ServiceException {
		Map returnedMap = new HashMap();
		String line = null;
		try {
			if (log.isDebugEnabled())
				log.debug(fileName + ": Reading rows with key " + keyName + "=" + keyValue + " using map name " + mapName);
			// Use the row saved by the previous call, if it matches; it is discarded either way.
			if (cachedMap != null) {
				// A saved row is reused only if it matches this call's key; otherwise it is
				// dropped. Because earlier rows are already consumed, keys must be requested in
				// ascending order.
				if (cachedMap.get(keyName).equals(keyValue))
					returnedMap.put(cachedMap.get(mapName), cachedMap);
				cachedMap = null;
			}
			while ((line = reader.readLine()) != null) {
				if (StringUtil.isEmptyIgnoreSpace(line))
					continue;
				String[] fieldValues = line.split(",", -1);
				// Allow values to keep going until we reach the keyValue we want. Return the
				// first line read after the keyValue is no longer matched (i.e., the keyValue is
				// working its way back out of the table).
				// This will speed things up dramatically.
				if (fieldValues[Arrays.asList(fieldNames).indexOf(keyName)].compareTo((String)keyValue) < 0)
					continue;
				Map statsMap = new HashMap();
				for (int i=0; i<fieldNames.length; i++)
					statsMap.put(fieldNames[i], fieldValues[i]);
				// If the line matches the keyValue, then return it as value in the
				// mapName column. 
				if (keyValue.equals(statsMap.get(keyName)))
					returnedMap.put(statsMap.get(mapName), statsMap);
				else {
					// Returning states that there is apparently nothing more to read
					// Save the current bean so it doesn't get lost.
					cachedMap = statsMap; 
					// The reader stays open after this return, so the next call continues from the
					// saved row.
					return returnedMap;
				}
			}
		} catch (Throwable th) {
			String msg = "Exception attempting to read csv file " + fileName + ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		return returnedMap;
	}

	/**
	 * Any failure while closing is ignored.
	 */
	public void close() {
		try {
			if (reader != null) 
				reader.close();
		}
		catch (Throwable th) {}
	}
}
