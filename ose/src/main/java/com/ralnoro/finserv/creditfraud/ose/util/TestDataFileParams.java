/*
 * Holds the settings used to read and rework a test transaction data file: batch and split limits,
 * find and skip filters, munge controls, and options for transaction id, time and ping. use()
 * reads each setting from Properties with the parse helpers and then registers it with put under
 * its property name. For every tag found for FirstMungeChar, it also builds a nested per-field
 * parameter set kept in mungemap. Those nested sets are included by getAllParamSets and by both
 * logging overrides, always after the main set.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * collection of input params for test data files
 */
public class TestDataFileParams extends TranFileReaderParams {	
	/**
	 * Zero by default. TestDataCommand.create can also set this and SplitNum from the fourth and
	 * fifth positional arguments.
	 */
	public final AtomicInteger MaxAchBatches = new AtomicInteger( 0 );
	public final AtomicInteger SplitNum = new AtomicInteger( 0 );
	public final AtomicBoolean HonorAchBatches = new AtomicBoolean( false );
	public final AtomicBoolean SkipAchOrphans = new AtomicBoolean( false );

	public final AtomicReference<String> MOKey = new AtomicReference<String>( );
	public final AtomicBoolean MORandom = new AtomicBoolean( false );
	public final AtomicReference<String> MOSkipKeys = new AtomicReference<String>( );
	public final AtomicBoolean CreateOutputFile = new AtomicBoolean( false );
	public final AtomicBoolean ShowTransactionsFound = new AtomicBoolean( true );

	/**
	 * Each Find string enables its filter only when it is non-empty, as the isFind methods below
	 * check.
	 */
	public final AtomicReference<String> FindAcctType = new AtomicReference<String>( );
	public final AtomicReference<String> FindActivityType = new AtomicReference<String>( );
	public final AtomicReference<String> FindActivityDetAny = new AtomicReference<String>( );
	public final AtomicReference<String> FindActivityDet1 = new AtomicReference<String>( );
	public final AtomicReference<String> FindActivityDet2 = new AtomicReference<String>( );
	public final AtomicReference<String> FindActivityDet3 = new AtomicReference<String>( );
	public final AtomicReference<String> FindChannelType = new AtomicReference<String>( );
	public final AtomicReference<String> FindTranType = new AtomicReference<String>( );
	final AtomicBoolean FindUniqueCards = new AtomicBoolean( false );
	final AtomicBoolean FindUniqueAccts = new AtomicBoolean( false );

	/**
	 * The Skip strings follow the same rule: an empty value leaves that skip filter off.
	 */
	public final AtomicReference<String> SkipAcctType = new AtomicReference<String>( );
	public final AtomicReference<String> SkipActivityType = new AtomicReference<String>( );
	public final AtomicReference<String> SkipChannelType = new AtomicReference<String>( );
	public final AtomicReference<String> SkipTranType = new AtomicReference<String>( );
	public final AtomicReference<String> FilterTranSeg = new AtomicReference<String>( );
	public final AtomicBoolean MungeRandom = new AtomicBoolean( false );

	public final AtomicInteger MungeEachRecord = new AtomicInteger( 0 );
	public final AtomicInteger MungeX = new AtomicInteger( 0 );
	public final AtomicInteger MungeY = new AtomicInteger( 0 );
	/**
	 * Both default to 36 unless the MungeXNum or MungeYNum property overrides them.
	 */
	public final AtomicInteger MungeXNum = new AtomicInteger( 36 );
	public final AtomicInteger MungeYNum = new AtomicInteger( 36 );

	/**
	 * -1 unless the SetAppPing property supplies a value.
	 */
	public final AtomicInteger SetAppPing = new AtomicInteger( -1 );
	public final AtomicInteger SmhTranIdBase = new AtomicInteger( 32 );
	public final AtomicInteger SmhTranIdInitValue = new AtomicInteger( 777777 );
	public final AtomicBoolean SetSmhTranId = new AtomicBoolean( false );
	public final AtomicBoolean SetTranTime = new AtomicBoolean( false );
	final AtomicInteger BlankAcctRate = new AtomicInteger( 0 );
	final AtomicInteger BlankCardRate = new AtomicInteger( 0 );
	final AtomicInteger BlankCustRate = new AtomicInteger( 0 );
	public final AtomicBoolean ClearAQORandDigits = new AtomicBoolean( false );
	public final AtomicBoolean TracePostProcess = new AtomicBoolean( false );
	public final AtomicBoolean SetRandomDigits = new AtomicBoolean( false );
	public final AtomicInteger FudgeTranTimeMs = new AtomicInteger( 0 );

	public final AtomicReference<String> MungeTranName = new AtomicReference<String>( );
	/**
	 * Both index settings start at -1.
	 */
	public final AtomicInteger MungeTranIdx = new AtomicInteger( -1 );
	public final AtomicInteger MungeTranIdxRepeat = new AtomicInteger( -1 );

	/**
	 * Munge parameter sets keyed by the tag found in the properties. A TreeMap keeps iteration,
	 * and therefore logging and getAllParamSets, in sorted key order.
	 */
	public Map<String, TestDataFileParserFieldParams> mungemap = new TreeMap<String, TestDataFileParserFieldParams>() ;
	
    public TestDataFileParams()
    {
    }

	public TestDataFileParams( TestDataFileParams copy )
	{
		super( copy );
	}

	boolean isFindTranType() {
		return !StringUtil.isEmpty(FindTranType);
	}
	boolean isFindAccountType  () {
		return !StringUtil.isEmpty(FindAcctType);
	}
	boolean isFindActivityType  () {
		return !StringUtil.isEmpty(FindActivityType);
	}
	boolean isFindActivityDetAny  () {
		return !StringUtil.isEmpty(FindActivityDetAny);
	}
	boolean isFindActivityDet1  () {
		return !StringUtil.isEmpty(FindActivityDet1);
	}
	boolean isFindActivityDet2  () {
		return !StringUtil.isEmpty(FindActivityDet2);
	}
	boolean isFindActivityDet3  () {
		return !StringUtil.isEmpty(FindActivityDet3);
	}
	/**
	 * True when any of the eight Find strings is non-empty. The unique-card and unique-account
	 * flags are not part of this test.
	 */
	boolean isFindAnyType () {
		return (isFindTranType() ||
				isFindAccountType() ||
				isFindActivityType() ||
				isFindChannelType() ||
				isFindActivityDet1() ||
				isFindActivityDet2() ||
				isFindActivityDet3() ||
				isFindActivityDetAny() );
	}
	boolean isFindChannelType() {
		return !StringUtil.isEmpty(FindChannelType);
	}
	boolean isSkipAccountType () {
		return !StringUtil.isEmpty(SkipAcctType);
	}
	boolean isSkipActivityType () {
		return !StringUtil.isEmpty(SkipActivityType);
	}
	/**
	 * True when any of the four Skip strings is non-empty.
	 */
	boolean isSkipAnyType() {
		return (isSkipAccountType() ||
				isSkipActivityType() ||
				isSkipChannelType() ||
				isSkipTranType() );
	}
	boolean isSkipChannelType () {
		return !StringUtil.isEmpty(SkipChannelType);
	}

	boolean isSkipTranType () {
		return !StringUtil.isEmpty(SkipTranType);
	}
	/**
	 * Checks MOKey, not any field named for an organisation.
	 */
	boolean isSetOrgName () {
		return !StringUtil.isEmpty(MOKey);
	}
	
	@Override
	public String getPrefix() {
		// The same prefix is used when the munge parameter sets register FirstMungeChar.
		return "TranFileReader";
	}

	@Override
	public void use(Properties p) {
		// The base settings are read before the null check, so the base class receives the
		// Properties object even when it is null.
		super.use(p);
		if (p == null) {
			log.error("NULL PROPERTIES");
			return;
		}

		// Each tag that has a FirstMungeChar setting gets a munge parameter set. An existing set
		// is reused, otherwise one is added, and then it reads its own values for that tag.
		List<String> flds = this.getTags(p, "FirstMungeChar");
		for (String k : flds) {
			TestDataFileParserFieldParams ep = getMungeProp(k);
			if (ep == null) {
				 addMungeProp(k);
			}
			ep = getMungeProp(k);
			ep.use(p,k);
		}
		parseInt( p, "FudgeTranTimeMs", FudgeTranTimeMs);
		put("FudgeTranTimeMs",FudgeTranTimeMs);
		parseString( p , "FilterTranSeg" , FilterTranSeg );
		put("FilterTranSeg",FilterTranSeg);

		parseString( p , "MOKey" , MOKey );
		// Some property names differ from the field names. FindAccountType fills FindAcctType,
		// SkipAccountType fills SkipAcctType, and ShowDeckTransFound fills ShowTransactionsFound.
		parseString( p , "FindAccountType" , FindAcctType );
		parseString( p , "FindChannelType" , FindChannelType );
		parseString( p , "FindActivityType" , FindActivityType );
		parseString( p , "FindTranType" , FindTranType );
		parseString( p , "FindActivityDetAny" , FindActivityDetAny );
		parseString( p , "FindActivityDet1" , FindActivityDet1 );
		parseString( p , "FindActivityDet2" , FindActivityDet2 );
		parseString( p , "FindActivityDet3" , FindActivityDet3 );

		put("MOKey",MOKey);
		put("FindAccountType",FindAcctType);
		put("FindChannelType",FindChannelType);
		put("FindActivityType",FindActivityType);
		put("FindTranType",FindTranType);
		put("FindActivityDetAny",FindActivityDetAny);
		put("FindActivityDet1",FindActivityDet1);
		put("FindActivityDet2",FindActivityDet2);
		put("FindActivityDet3",FindActivityDet3);

		parseString( p , "SkipAccountType" , SkipAcctType );
		parseString( p , "SkipChannelType" , SkipChannelType );
		parseString( p , "SkipActivityType" , SkipActivityType );
		parseString( p , "SkipTranType" , SkipTranType );

		put("SkipAccountType",SkipAcctType);
		put("SkipChannelType",SkipChannelType);
		put("SkipActivityType",SkipActivityType);
		put("SkipTranType",SkipTranType);

		parseInt( p, "MaxAchBatches", MaxAchBatches );
		parseInt( p, "SplitNum", SplitNum );
		put("MaxAchBatches",MaxAchBatches);
		put("SplitNum",SplitNum);

		parseBoolean( p, "MORandom", MORandom );
		parseBoolean( p, "HonorAchBatches", HonorAchBatches );
		parseBoolean( p, "CreateOutputFile", CreateOutputFile );
		parseBoolean( p, "ShowDeckTransFound", ShowTransactionsFound );
		put("MORandom",MORandom);
		put("HonorAchBatches",HonorAchBatches);
		put("CreateOutputFile",CreateOutputFile);
		put("ShowDeckTransFound",ShowTransactionsFound);

		parseBoolean( p, "SetTranTime", SetTranTime );
		put("SetTranTime",SetTranTime);
		
		parseBoolean( p, "MungeRandom", MungeRandom );
		parseBoolean( p, "SetRandomDigits", SetRandomDigits );
		put("MungeRandom",MungeRandom);
		put("SetRandomDigits",SetRandomDigits);
		
		parseInt( p, "MungeEachRecord", MungeEachRecord );
		parseInt( p, "MungeX", MungeX );
		parseInt( p, "MungeY", MungeY );
		parseInt( p, "MungeXNum", MungeXNum );
		parseInt( p, "MungeYNum", MungeYNum );
		put("MungeEachRecord",MungeEachRecord);
		put("MungeXNum",MungeXNum);
		put("MungeY",MungeY);
		put("MungeX",MungeX);
		put("MungeYNum",MungeYNum);

		parseString( p , "MOSkipKeys" , MOSkipKeys );
		put("MOSkipKeys",MOSkipKeys);

		parseInt( p, "SetAppPing", SetAppPing);
		put("SetAppPing",SetAppPing);
    }


    /**
     * Per-field munge settings, named after the tag they were created for. As an inner class, each
     * instance belongs to the TestDataFileParams that created it.
     */
    public class TestDataFileParserFieldParams extends UtilParams {
    	public final AtomicReference<String> name = new AtomicReference<String>( );

    	/**
    	 * -1 until the FirstMungeChar property provides a value.
    	 */
    	public final AtomicInteger FirstMungeChar = new AtomicInteger( -1 );
    	public TestDataFileParserFieldParams(String n) {
    		super();
    		this.name.set(n);
    	}
    	@Override
    	public void use(Properties p) {
    		super.use(p);
    		parseInt( p, "FirstMungeChar" , FirstMungeChar);
    		// Registered under the TranFileReader-prefixed name, so it lines up with the outer
    		// parameter set's prefix.
    		put(getPrefixedName("TranFileReader", "FirstMungeChar"),FirstMungeChar);
    	}
    	public String getAcro() {
    		// Takes the first three characters of the name in upper case, so "account" gives
    		// "ACC". A name shorter than three characters makes substring throw
    		// StringIndexOutOfBoundsException.
    		return name.get().substring(0, 3).toUpperCase();
    	}

    }
    private synchronized TestDataFileParserFieldParams addMungeProp(String n) {
    	TestDataFileParserFieldParams p = new TestDataFileParserFieldParams (n);
    	// Replaces any set already stored under the same name.
    	this.mungemap.put(n, p);
    	return p;
    }
	public List<BaseParams> getAllParamSets() {
		// The outer set comes first, followed by the munge sets in key order.
		List<BaseParams> pl = new ArrayList<BaseParams>();
		pl.add(this);
		pl.addAll(this.mungemap.values());
		return pl;
	}
	private TestDataFileParserFieldParams getMungeProp(String code) {
		return this.mungemap.get(code);
	}
	public boolean isFudgeTime() {
		// Only a positive value turns time fudging on. Zero or a negative value leaves it off.
		return FudgeTranTimeMs.get() > 0 ;
	}
	public boolean isMungeAny() {
		// Munging is on only when MungeEachRecord is positive.
		return MungeEachRecord.get() > 0;
	}
	@Override
	public void logParamsAsList(Logger l, boolean doWritable, boolean showHidden) {
		super.logParamsAsList(l, doWritable, showHidden);
		// The munge sets are logged after the base settings, in sorted key order.
		for (TestDataFileParserFieldParams b : this.mungemap.values()) {
			b.logParamsAsList(l, doWritable, showHidden);
		}
	}
	@Override
	public void logParams(Logger l) {
		super.logParams(l);
		for (TestDataFileParserFieldParams b : this.mungemap.values()) {
			b.logParams(l);
		}
	}
}
