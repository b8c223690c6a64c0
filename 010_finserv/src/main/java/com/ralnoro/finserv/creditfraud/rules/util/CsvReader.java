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

/**
 * CSV file parser.
 */
public class CsvReader
{

	String fileName;
	/**
	 * This class makes one forward pass over the input. The header is read on construction, and
	 * countRows and readRows close the reader when done, so each instance serves one of them.
	 */
	BufferedReader reader = null;
	String[] fieldNames = null;
	String line = null;
	/**
	 * A row read ahead by getValuesByKey that belongs to the next key; it is checked at the start
	 * of the next call.
	 */
	Map cachedMap = null;
	private final Log log = LogFactory.getLog(this.getClass().getName());

	public CsvReader(String fileName) throws ServiceException
	{
		this.fileName = fileName;
		try
		{
			reader = new BufferedReader(new FileReader(fileName));
		}
		catch (Throwable th)
		{
			String msg = "Exception attempting to access csv file " + fileName
					+ ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		// Reads the header. On empty input readLine returns null and the split fails, which
		// surfaces as a ServiceException.
		open();

	}

	public CsvReader(InputStream inStream, String fileName) throws ServiceException
	{
		// The prefix only marks the source in log and error messages.
		this.fileName = "<classPath>" + fileName;
		try
		{
			// The stream is decoded as UTF-8, whereas the FileReader in the other constructor uses
			// the platform default charset.
			reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
		}
		catch (Throwable th)
		{
			String msg = "Exception attempting to access input stream " + inStream
					+ ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		open();

	}
	private void open() throws ServiceException
	{
		// The field names will be used to put the values from the remaining lines into the map
		try
		{
			String line = reader.readLine();
			// The header is split on plain commas with no quote handling. String.split drops
			// trailing empty names.
			fieldNames = line.split(",");
			if (log.isDebugEnabled())
			{
				log.debug(fileName + ": Reading fields: " + StringUtils.toString(fieldNames));
			}
		}
		catch (Throwable th)
		{
			String msg = "Exception attempting to access csv file " + fileName
					+ ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}

	}

	/**
	 * Count rows.
	 * 
	 * @return count of rows.
	 */
	public int countRows() throws ServiceException
	{
		int rowCount = 0;
		try
		{
			// Blank lines are not counted. The reader is closed afterwards, so no rows can be read
			// from this instance.
			while ((line = reader.readLine()) != null)
			{
				if (!StringUtil.isEmptyIgnoreSpace(line))
				{
					rowCount++;
				}
			}

		}
		catch (Throwable th)
		{
			String msg = "Exception attempting to count rows in csv file "
					+ fileName + ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		finally
		{
			this.close();
		}
		return rowCount;
	}

	/**
	 * Read a row.
	 * 
	 * @return the map with the values from a single row in the table
	 *         representing a single result.
	 */
	public Map readRow() throws ServiceException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Reading a row from " + fileName);
		}
		Map map = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				if (!StringUtil.isEmptyIgnoreSpace(line))
				{
					// This is a plain split, so a row with fewer values than header names fails
					// and is reported as a ServiceException. Returns null once no non-blank line
					// is left.
					String[] fieldValues = line.split(",");
					map = new HashMap();
					for (int i = 0; i < fieldNames.length; i++)
					{
						map.put(fieldNames[i], fieldValues[i]);
					}
					break;
				}
			}

		}
		catch (Throwable th)
		{
			String msg = "Exception attempting to read a row of csv file "
					+ fileName + ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		return map;
	}

	/**
	 * Read all of the rows.
	 * 
	 * @return a list of maps, one per row, with the values of that row.
	 */

	public List readRows() throws ServiceException {
		return readRows(1, Integer.MAX_VALUE);
	}
	
	/**
	 * Read rows. Returns maximum of "rowcount" rows starting at given row.
	 * 
	 * @return a list of maps, one per row, with the values of that row.
	 */
	public List readRows(int firstrow, int rowcount) throws ServiceException
	{
		
		if (log.isDebugEnabled())
		{
			log.info("Reading " + fileName + " from " + firstrow
					+" for " + rowcount);
				
		}

		List results = new ArrayList();
		// For readRows(), lastrow is 1 + Integer.MAX_VALUE - 1 = Integer.MAX_VALUE. A firstrow
		// above 1 with that rowcount overflows lastrow to a negative value, and no row is read.
		int lastrow = firstrow+rowcount-1;
		int r=1;
		try
		{
			while (r <= lastrow && (line = reader.readLine()) != null)
			{
				if (!StringUtil.isEmptyIgnoreSpace(line))
				{
					if (r >= firstrow-1) // test for line number
					{
						String[] fieldValues = getFieldValues(line, ",");
												
						if (log.isDebugEnabled())
						{
							log.info("Read row " + r +" of "+lastrow+": " + line);
						}

						Map resultMap = new LinkedHashMap();
						for (int i = 0; i < fieldNames.length; i++)
						{
							// Missing trailing values leave their names out of the map, and values
							// beyond the header are ignored. The LinkedHashMap keeps header order.
							if (i < fieldValues.length)
							{
								resultMap.put(fieldNames[i], fieldValues[i]);	
							}
						}
						results.add(resultMap);
					}
					r++;
				}
			}

		}
		catch (Throwable th)
		{
			String msg = "Exception attempting to read csv file " + fileName + " "
					+ th + " " + "line=" + line;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		} finally
		{
			// Closes even on success, so a second readRows on this instance cannot read more rows.
			this.close();
		}
		if (log.isDebugEnabled())
		{
			log.info("Read " + results.size() + " rows" );
		}
		return results;
	}

	/**
	 * Splits on delim, then rejoins tokens that start with a single or double quote up to the
	 * token ending with the same quote, putting the delimiter back and stripping the quotes. For
	 * a,"b,c",d the result is a | b,c | d.
	 */
	private String[] getFieldValues(String line, String delim)
	{
		String doubleQuote = "\"";
		String singleQuote = "'";
		String[] fieldValues;
				
		if (line.contains(doubleQuote) || line.contains(singleQuote) )
		{
			String[] tokens = line.split(delim);
			List<String> tokenList = new ArrayList<String>();

			
			for (int ii=0; ii<tokens.length; ii++)
			{
				if (tokens[ii].startsWith(singleQuote) || tokens[ii].startsWith(doubleQuote))
				{
					String quote = tokens[ii].substring(0, 1);
					// The opening quote is removed from the token itself, so the end check below
					// also works for a one-token value: "x" becomes x" and then x.
					tokens[ii]   = tokens[ii].substring(1);
					
					StringBuffer sb = new StringBuffer();
					for (int jj=ii; jj<tokens.length; jj++)
					{
						if (tokens[jj].endsWith(quote))
						{
							sb.append(tokens[jj].substring(0,tokens[jj].length()-1));
							tokenList.add(sb.toString());
							// Resumes the outer loop after the consumed tokens.
							ii = jj;
							break;
						}
						sb.append(tokens[jj]+delim);
					}
											
				} else
				{
					tokenList.add(tokens[ii]);
				}
			}
			fieldValues = tokenList.toArray(new String[0]);
		}  else
		{
		    fieldValues = line.split(delim);
		}
		
		if (log.isDebugEnabled())
		{
			log.info("FieldValues: " + StringUtils.toString(fieldValues,"\t"));
		}
	
		return fieldValues;
		
	}
	
	/**
	 * Read rows until a value in the key column changes.
	 * 
	 * @return a map keyed by the mapName value contained in the row (rows are assumed to be sorted by the keyName field) and containing
	 *        a map of the values from that row which has the specified keyValue. The keyName value.
	 */
	public Map getValuesByKey(String keyName, Object keyValue, String mapName)
			throws ServiceException
	{
		Map returnedMap = new HashMap();
		String line = null;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug(fileName + ": Reading rows with key " + keyName + "="
						+ keyValue + " using map name " + mapName);
			}

			if (cachedMap != null)
			{
				// The cached row must contain keyName. It is used if it matches this key, kept for a
				// later call if its key sorts after this key, and dropped otherwise.
				if (cachedMap.get(keyName).equals(keyValue))
				{
					returnedMap.put(cachedMap.get(mapName), cachedMap);
				}
				else if (((String) cachedMap.get(keyName)).compareTo((String) keyValue) > 0)
				{
					return returnedMap;
				}
				cachedMap = null;
			}
			while ((line = reader.readLine()) != null)
			{
				if (!StringUtil.isEmptyIgnoreSpace(line))
				{
					String[] fieldValues = line.split(",", -1);
					// Assumes the key is the first column, the rows are sorted by it, and keyValue
					// is a String. Rows whose key sorts before keyValue are skipped.
					if (fieldValues[0].compareTo((String) keyValue) < 0)
					{
						continue;
					}
					Map statsMap = new HashMap();
					for (int i = 0; i < fieldNames.length; i++)
					{
						statsMap.put(fieldNames[i], fieldValues[i]);
					}
					if (keyValue.equals(statsMap.get(keyName)))
					{
						// A later row with the same mapName value replaces the earlier one.
						returnedMap.put(statsMap.get(mapName), statsMap);
					}
					else
					{
						// The first row with another key ends the group and is kept for the next
						// call, so keys must be requested in ascending order.
						cachedMap = statsMap;
						break;
					}
				}
			}

		}
		catch (Throwable th)
		{
			String msg = "Exception attempting to read csv file " + fileName
					+ ": " + th;
			log.error(msg);
			th.printStackTrace();
			throw new ServiceException(msg, th);
		}
		return returnedMap;
	}

	/**
	 * Errors on close are ignored. Closing an already closed reader has no effect, so this may be
	 * called more than once.
	 */
	public void close()
	{
		try
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		catch (Throwable th)
		{
		}
	}
}
