/*
 * Holds the writer's output settings and builds the output file name from them.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class TranFileWriterParams extends UtilParamsPrefixed {
	public final AtomicReference<String> DataDirectory = new AtomicReference<String>();
	/**
	 * Starts as tdf.
	 */
	public final AtomicReference<String> DataFile = new AtomicReference<String>("tdf");
	public final AtomicBoolean AddIntLengthPrefix = new AtomicBoolean(false);
	public final AtomicInteger FixedRecordLength = new AtomicInteger(0); 

	/**
	 * Example: an empty DataDirectory, DataFile tdf, FixedRecordLength 200, length prefix on and
	 * suffix ".0." give "tdf.frl200.len.0."; a non-empty directory is placed in front, followed by
	 * Constants.FILESEP.
	 */
	public String getDataFileFullPath(String suffix) {
		StringBuilder sb = new StringBuilder();
		if ( ! StringUtil.isEmpty(DataDirectory.get() )){
			sb.append(DataDirectory);
			sb.append(Constants.FILESEP);
		}
		sb.append(DataFile.get());
		if (FixedRecordLength.get() > 0 )
			sb.append(".frl" + FixedRecordLength.get());
		if ( AddIntLengthPrefix.get() )
			sb.append(".len");
		if ( ! StringUtil.isEmpty(suffix))
			sb.append(suffix);
		return sb.toString();
	}

	@Override
	public String getPrefix() {
		return "TranFileWriter";
	}
	@Override
	public void use(Properties p) {
		super.use(p);
		parseString(p, "DataDirectory", DataDirectory);
		parseString(p,"DataFile",  DataFile);
		put( "DataDirectory", DataDirectory);
		put( "DataFile", DataFile);
		parseInt(p,"FixedRecordLength", FixedRecordLength);
		put("FixedRecordLength", FixedRecordLength);
		// The property key IntLengthPrefix fills the field AddIntLengthPrefix.
		parseBoolean(p,"IntLengthPrefix", AddIntLengthPrefix);
		put("IntLengthPrefix", AddIntLengthPrefix);
	}

}
