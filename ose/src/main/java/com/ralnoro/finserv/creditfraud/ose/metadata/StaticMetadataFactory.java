package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * A static factory for the metadata.
 */
public class StaticMetadataFactory extends InitTracer implements TransactionConstants
{
	private final static Logger log = Logger.getLogger(StaticMetadataFactory.class);

	/**
	 * A factory method for the metadata.
	 * 
	 * @param c - error context
	 * @param tranResName - the resource containing metadata describing the common order transaction
	 * fields and segments
	 */
	public static TransactionMetadata getMetadata(OseErrorContextInterface c, String tranResName)
	{
		// Returns null for an empty name, a missing resource or a read failure, logging each case
		// rather than throwing.
		LogHelper.logMessageDoing(log, "       using ", "metadata in resource " + tranResName); 
		if (StringUtil.isEmpty(tranResName))
		{
			log.warn("empty resource name for transaction metadata");
			return null;
		}
		// A name without a leading slash resolves relative to this class's package, and a missing
		// resource gives null, not an exception.
		InputStream in = StaticMetadataFactory.class.getResourceAsStream(tranResName);
		if (in == null)
		{
			log.warn("resource not found for transaction metadata: " + tranResName);
			return null;
		}
		// No charset is given, so the resource is decoded with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		TransactionMetadata t = null;
		try
		{
			t = TransactionMetadata.read(c, reader);
		}
		catch (IOException e)
		{
			// The IOException is only logged, so t stays null and the method returns null.
			LogHelper.logMessage(log, StaticMetadataFactory.class.getSimpleName(), e);
		}
		try
		{
			// Runs after both a successful read and one that threw IOException, and also closes
			// the resource stream.
			reader.close();
		}
		catch (IOException e)
		{
			log.warn(e);
		}

		if (t == null)
		{
			return null;
		}

		return t;
	}

	/**
	 * A factory method for the metadata.
	 * 
	 * @param c - error context
	 * @param tranResName - the resource containing metadata describing the common order transaction
	 * fields and segments
	 * @param orgResName - the resource containing metadata describing the organization- and
	 * version-specific segments
	 * @param tmp - the parameters needed to figure out which communities and releases we're talking
	 * to
	 */
	public static TransactionMetadata getMetadata(OseErrorContextInterface c, String tranResName,
			String orgResName, TransactionMetadataParams tmp)
	{
		// Returns null only when the common transaction metadata can't be loaded. If the org
		// resource fails, the transaction metadata is still returned.
		TransactionMetadata t = getMetadata(c, tranResName);
		if( t == null )
		{
			log.error("unable to read transaction metadata from classpath resource name: "+tranResName);
			return null;
		}
			
		// An empty org resource name skips loading but still runs resolveOrgs.
		if (StringUtil.isEmpty(orgResName))
		{
			// we don't actually care about the org metadata
		}
		else
		{
			TransactionMetadata o = getMetadata(c, orgResName);
			if( o == null )
			{
				log.error("unable to read org metadata from resource name: "+orgResName);
				// On this path the metadata is returned without resolveOrgs being called.
				return t;
			}
			else
			{
				// we have org metadata so add it to the transaction metadata
				t.addOrgs(o.getOrgs());
			}
		}
		// transaction metadata may not be null here
		
		// now that we have both transaction metadata and org metadata
		// find the org metadata we're supposed to use
		t.resolveOrgs(tmp);

		return t;
	}

	/**
	 * Static methods only, never instantiated.
	 */
	private StaticMetadataFactory()
	{
	}

}
