/*
 * Reads comma-separated text from a file or a UTF-8 stream; the first line of that text names the
 * columns. Each constructor opens the reader, and open() consumes the header into fieldNames, so
 * every later read starts at the first data line. The read methods share one forward-only reader,
 * and the line and cachedMap fields carry state between calls. countRows and readRows close the
 * reader when done, so each must be the last call; readRow and getValuesByKey leave it open for
 * repeated calls until close(). Whitespace-only lines are skipped by every read.
 */
package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CsvReader {

	/**
	 * Header column names in file order. Each row maps a name to the value at the same index.
	 */
	public String[] fieldNames = null;

	String fileName;
	BufferedReader reader = null;
	/**
	 * The last line read by any method, kept so readRows can include it in its error message.
	 */
	String line = null;
	/**
	 * The row read one step past the requested key in getValuesByKey. It is held for the next call
	 * because the reader cannot step back.
	 */
	Map cachedMap = null;
	private final Log log = LogFactory.getLog(getClass().getName());
	
	public CsvReader(String fileName) throws ServiceException {
		this.fileName = fileName;
		// FileReader decodes with the platform default charset, unlike the stream constructor's
		// explicit UTF-8.
		try { reader = new BufferedReader(new FileReader(fileName)); }
		catch (Throwable th) {
			String msg = "Exception attempting to access csv file "+fileName+": "+th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg,th);
		}
		open();
	}
	
	public CsvReader(InputStream inStream, String fileName) throws ServiceException {
		// The prefix only marks stream sources in log and error messages.
		this.fileName = "<classPath>"+fileName;
		try { reader = new BufferedReader(new InputStreamReader(inStream,"UTF-8")); }
		catch (Throwable th) {
			String msg = "Exception attempting to access input stream "+inStream+": "+th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg,th);
		}
		open();
	}

	private void open() throws ServiceException {
	    try {     	    	
	    	String line = reader.readLine();
			// An empty source makes readLine return null, so the split throws and the catch
			// reports a ServiceException. The header is split on plain commas, with no quote
			// handling.
			fieldNames = line.split(",");
			if (log.isDebugEnabled()) 
				log.debug(fileName+": Reading fields: "+StringUtils.toString(fieldNames));
	    } catch (Throwable th) {
	    	String msg = "Exception attempting to access csv file "+fileName+": "+th;
	    	log.error(msg);
	    	th.printStackTrace();
	    	throw new ServiceException(msg,th);
	    }		
	}

	public int countRows() throws ServiceException {
		int rowCount = 0;
        try {
		// Counts from the current position to the end, so rows already read are not counted.
		while ((line = reader.readLine()) != null) {
			if (StringUtil.isEmptyIgnoreSpace(line))
				continue;
			rowCount++;
		}
        }
        catch (Throwable th) {
        	String msg = "Exception attempting to count rows in csv file "+fileName+": "+th;
        	log.error(msg);
	   	    th.printStackTrace();
	    	throw new ServiceException(msg,th);
        } finally {
        	close();
        }
		return rowCount;	
	}

	public Map readRow() throws ServiceException {
		if (log.isDebugEnabled()) 
			log.debug("Reading a row from "+fileName);
        Map map = null;
        try {
        	do {
		    	// Returns null at end of input, which serves as the caller's stop signal.
		    	if ((line = reader.readLine()) == null)
		    		return map;
        	} while (StringUtil.isEmptyIgnoreSpace(line));
			String[] fieldValues = line.split(",");
		    map = new HashMap();
	        // Values are matched to names by index. A row with fewer values than names throws
	        // ArrayIndexOutOfBoundsException, rethrown as ServiceException; split(",") also drops
	        // trailing empty strings, so "a,b," has two values.
	        for (int i=0; i<fieldNames.length; i++)
		    	map.put(fieldNames[i], fieldValues[i]);	      
        }
	    catch (Throwable th) {
	    	String msg = "Exception attempting to read a row of csv file "+fileName+": "+th;
	    	log.error(msg);
	    	th.printStackTrace();
	    	throw new ServiceException(msg,th);
	    }
		return map;
	}

	public List readRows() throws ServiceException {
		// lastrow becomes 1 + MAX_VALUE − 1 = MAX_VALUE, so every remaining row is read.
		return readRows(1,Integer.MAX_VALUE);
	}

	public List readRows(int firstrow, int rowcount) throws ServiceException {
		if (log.isDebugEnabled()) 
			log.info("Reading "+fileName+" from "+firstrow+" for "+rowcount);
	    List results = new ArrayList();
	    int lastrow = firstrow + rowcount -1;
	    int r = 1;

	    try {
	        while (r<=lastrow && (line = reader.readLine()) != null) {
	        	if (StringUtil.isEmptyIgnoreSpace(line))
	        		continue;
	        	// r counts kept rows, and lines are skipped while r is below firstrow − 1.
	        	// Example: firstrow 3 and rowcount 2 give lastrow 4. The first non-blank row is
	        	// skipped (r goes 1 to 2), and the next three are kept as r runs 2, 3, 4.
	        	if (r < firstrow-1) {
	        		r++;
	        		continue;
	        	}
	        	// Unlike readRow, this path honours quoted values that contain commas.
	        	String[] fieldValues = getFieldValues(line,",");
	       	    if (log.isDebugEnabled()) 
	      			log.info("Read row "+r+" of "+lastrow+": "+line);
	       	    Map resultMap = new LinkedHashMap();
		        // Missing trailing values leave their names out of the map, and values beyond the
		        // header are ignored.
		        for (int i=0; i<fieldNames.length; i++) 
		        	if (i < fieldValues.length)
		        		resultMap.put(fieldNames[i], fieldValues[i]);
		        results.add(resultMap);
		        r++;
	        }
		} catch (Throwable th) {
			String msg = "Exception attempting to read csv file "+fileName+" "+th+" line="+line;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg,th);
		} finally {
        	close();
        }
		if (log.isDebugEnabled())
			log.info("Read "+results.size()+" rows");
	    return results;
	}

	private String[] getFieldValues(String line, String delim) {
		String fieldValues[];
		String doubleQuote = "\"";
		String singleQuote = "'";
		if (line.contains(doubleQuote) || line.contains(singleQuote)) {
			String[] tokens = line.split(delim);
			List<String> tokenList = new ArrayList<String>();
			for (int ii=0; ii<tokens.length; ii++) {
				// Example: a,"b,c",d splits into a, "b, c", d. The opening quote is stripped, "b"
				// is buffered with its comma restored, and c" closes the value, giving a, b,c, d.
				// A quoted token that never closes adds nothing to the list.
				if (tokens[ii].startsWith(singleQuote) || tokens[ii].startsWith(doubleQuote)) {
					// quoted value may span several tokens
					String quote = tokens[ii].substring(0, 1);
					tokens[ii] = tokens[ii].substring(1);
					StringBuffer sb = new StringBuffer();
					for (int jj=ii; jj<tokens.length; jj++) {
						if (tokens[jj].endsWith(quote)) {
							sb.append(tokens[jj].substring(0, tokens[jj].length()-1));
							tokenList.add(sb.toString());
							ii = jj; break;
						} else
							sb.append(tokens[jj]+delim);
					}
				} else
					tokenList.add(tokens[ii]);
			}
			fieldValues = tokenList.toArray(new String[0]);
		} else
			fieldValues = line.split(delim);
		if (log.isDebugEnabled()) 
			log.info("FieldValues: "+StringUtils.toString(fieldValues,"\t"));
		return fieldValues;
	}
		
	/**
	 * Returns the rows whose keyName column equals keyValue, keyed by each row's mapName column,
	 * so rows sharing a mapName value overwrite each other. The scan compares keyValue with the
	 * first column, so rows must be sorted ascending on it and repeated calls should use
	 * non-decreasing keys.
	 */
	public Map getValuesByKey(String keyName, Object keyValue, String mapName) throws ServiceException {
        Map returnedMap = new HashMap();
        String line = null;
        try {
	      if (log.isDebugEnabled()) 
	    	  log.debug(fileName+": Reading rows with key "+keyName+"="+keyValue+" using map name "+mapName);
	      if (cachedMap != null) {
	    	  // The cached row came from the previous call. A match is kept; a key sorting after
	    	  // keyValue means no match can follow yet, so the method returns empty and keeps the
	    	  // row.
	    	  if (cachedMap.get(keyName).equals(keyValue)) {
	    		  returnedMap.put(cachedMap.get(mapName), cachedMap);
	    	  } else if (((String)cachedMap.get(keyName)).compareTo((String)keyValue) > 0) {
	    		  return returnedMap;
	    	  }
	    	  cachedMap = null;
	      }
		  while ((line=reader.readLine()) != null) {
			  if (StringUtil.isEmptyIgnoreSpace(line))
	        	continue;
			  String[] fieldValues = line.split(",", -1);
			  // split with −1 keeps trailing empty values, so every header index has one. Rows
			  // whose first column sorts below keyValue are skipped.
			  if (fieldValues[0].compareTo((String)keyValue) < 0) {
				  continue;
			  }
			  Map statsMap = new HashMap();
		      for (int i=0; i<fieldNames.length; i++)
			    	statsMap.put(fieldNames[i], fieldValues[i]);

			  if (keyValue.equals(statsMap.get(keyName))) {
				  returnedMap.put(statsMap.get(mapName), statsMap);
			  } else {
				  // The first non-matching row ends the scan. Example: with keys A, A, B, a call
				  // for A returns two rows and caches the B row for a call for B.
				  cachedMap = statsMap;
		  	  	  break;
		      }
		  }
		
		} catch (Throwable th) {
			String msg = "Exception attempting to read csv file "+fileName+": "+th;
			log.error(msg);
	    	th.printStackTrace();
			throw new ServiceException(msg,th);
	    }
	    return returnedMap;
	}
	
	public void close() {
		// Close errors are ignored, so this can run in finally blocks without replacing the
		// exception already in flight.
		try { if (reader != null) reader.close(); } catch (Throwable th) {}
	}
	
}
