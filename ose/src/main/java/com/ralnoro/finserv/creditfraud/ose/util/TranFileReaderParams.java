/*
 * Holds the settings of a transaction file reader, each in an atomic field so threads can read and
 * set it. use() applies the superclass settings first, then reads each key of this class from a
 * Properties object and registers the field under the same key with put(). The input charset is
 * worked out on the first getDataFileEncoding() call and cached: an explicit encoding name wins,
 * otherwise the data directory decides.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.nio.charset.Charset;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class TranFileReaderParams extends UtilParamsPrefixed {
	public final AtomicInteger DeckIterations = new AtomicInteger(1);
	public final AtomicReference<String> DataDirectory = new AtomicReference<String>();
	public final AtomicReference<String> DataFile = new AtomicReference<String>();
	/**
	 * Raw name from the DataFileInputEncoding key; InputEncoding holds the Charset resolved from
	 * it or from the directory, and once set that Charset is returned as is.
	 */
	private final AtomicReference<String> DataFileInputEncodingName = new AtomicReference<String>();
	private final AtomicReference<Charset> InputEncoding = new AtomicReference<Charset>();
	/**
	 * Synchronized so concurrent first calls resolve and store a single Charset. Once
	 * InputEncoding is set, later changes to the name or the directory do not change the result.
	 * Charset.forName throws for an unknown or malformed name; nothing is cached then, so the next
	 * call tries again.
	 */
	public synchronized Charset getDataFileEncoding(){
		Charset cs = InputEncoding.get();
		if ( cs != null )
			return cs; // already determined
		String name = DataFileInputEncodingName.get();
		if ( ! StringUtil.isEmpty(name)){
			cs = Charset.forName(name);
			InputEncoding.set(cs);
		}
		else {
			cs = getEncodingBasedOnCurrentDeck();
			InputEncoding.set(cs);
		}
		return InputEncoding.get();
	}
	/**
	 * Not cached and has no side effects. The directory is lowercased first, so "/decks/CP1"
	 * contains "cp1" and yields IBM037, while "/decks/main" or a null directory yields Latin-1. A
	 * cp0 or cp1 anywhere in the path matches.
	 */
	public Charset getEncodingBasedOnCurrentDeck(){
		String fdir = DataDirectory.get();
		if ( fdir != null ){
			fdir = fdir.toLowerCase();
			if ( fdir.contains("cp0") || fdir.contains("cp1")){
				return ByteUtils.IBM037_CHARSET;
			}
		}
		return ByteUtils.LATIN1_CHARSET;
	}
	
	public final AtomicBoolean IntLengthPrefix = new AtomicBoolean(false);
	boolean isIntLengthPrefix() {return IntLengthPrefix.get();} 

	public final AtomicInteger FixedRecordLength = new AtomicInteger(0); 
	public final AtomicInteger MaxApiSortOrder = new AtomicInteger(0);
	public final AtomicInteger MaxMsg = new AtomicInteger(0);	
	public final AtomicReference<String> MOName = new AtomicReference<String>();
	public final AtomicInteger SkipNum = new AtomicInteger(0);
	public final AtomicLong SkipBytes = new AtomicLong(0);
	public final AtomicInteger IntervalLen = new AtomicInteger(1000);
	/**
	 * Defaults to 4 * 60 * 1000 = 240000.
	 */
	public final AtomicInteger IntervalTime = new AtomicInteger(4 * 60 * 1000);
	public final AtomicBoolean IsRestartable = new AtomicBoolean(false);
	public final AtomicBoolean SaveDeckState = new AtomicBoolean(false);
	public final AtomicBoolean LogIntervalCounts = new AtomicBoolean(false);
	public final AtomicBoolean ShowDeckTransRead = new AtomicBoolean(false);
	public final AtomicBoolean ShowDeckTransServed = new AtomicBoolean(false);
	public final AtomicBoolean ShowDeckTransSkipped = new AtomicBoolean(false);
	public final AtomicInteger SkipIntervalLen = new AtomicInteger(100);
	public final AtomicBoolean LogBytes = new AtomicBoolean(false);
	public final AtomicBoolean TraceParser = new AtomicBoolean(false);
	boolean isTraceParser() {return TraceParser.get();} 
	public TranFileReaderParams(){
		
	}
	/**
	 * Only the superclass copy constructor receives the source object; this body copies none of
	 * the fields declared here, so they keep their initializer values.
	 */
	public TranFileReaderParams(TranFileReaderParams copy){
		super(copy);
	}
	@Override
	public String getPrefix() {
		return "TranFileReader";
	}
	@Override
	public void use(Properties p) {
		super.use(p);
		parseString(p, "DataDirectory", DataDirectory);
		parseString(p, "DataFile", DataFile);
		put( "DataDirectory", DataDirectory);
		put( "DataFile", DataFile);
		parseString(p, "DataFileInputEncoding", DataFileInputEncodingName);
		put( "DataFileInputEncoding", DataFileInputEncodingName);
		parseBoolean(p,"IntLengthPrefix", IntLengthPrefix);
		put("IntLengthPrefix", IntLengthPrefix);
		parseLong(p,"SkipBytes", SkipBytes);
		put("SkipBytes", SkipBytes);
		parseBoolean(p,"IsRestartable", IsRestartable);
		put("IsRestartable", IsRestartable);
		parseInt(p,"SkipNum", SkipNum);
		parseInt(p,"MaxMsg", MaxMsg);
		parseInt(p,"FixedRecordLength", FixedRecordLength);
		parseInt(p,"MaxApiSortOrder", MaxApiSortOrder);
		put("SkipNum", SkipNum);
		put("MaxMsg", MaxMsg);
		put("FixedRecordLength", FixedRecordLength);
		put("MaxApiSortOrder", MaxApiSortOrder);
		parseInt(p,"DeckIterations", DeckIterations);
		put("DeckIterations", DeckIterations);
		parseString(p, "MOName", MOName);
		put("MOName", MOName);	
		parseInt(p,"IntervalLen", IntervalLen);
		parseInt(p,"SkipIntervalLen", SkipIntervalLen);
		parseInt(p,"IntervalTime", IntervalTime);
		put("IntervalLen", IntervalLen);
		put("SkipIntervalLen",SkipIntervalLen);
		put("IntervalTime", IntervalTime);
		parseBoolean(p,"TraceParser", TraceParser);
		parseBoolean(p,"LogBytes", LogBytes);
		parseBoolean(p,"LogIntervalCounts", LogIntervalCounts);
		parseBoolean(p,"ShowDeckTransRead", ShowDeckTransRead);
		parseBoolean(p,"ShowDeckTransSkipped", ShowDeckTransSkipped);
		parseBoolean(p,"ShowDeckTransServed", ShowDeckTransServed);
		put( "TraceParser", TraceParser);
		put( "LogBytes", LogBytes);
		put( "LogIntervalCounts", LogIntervalCounts);
		put( "ShowDeckTransRead", ShowDeckTransRead);
		put( "ShowDeckTransSkipped", ShowDeckTransSkipped);
		put( "ShowDeckTransServed", ShowDeckTransServed);
	}
}
