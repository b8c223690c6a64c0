/*
 * Defines the property keys and ownership tags that the utility parameter classes read from the
 * shared util properties. The P-prefixed strings are the bare keys. UtilParams.getFullName
 * combines them with the TAG_ strings: file reader and writer tags go in front of the key,
 * messaging tags go after it, and a dot joins the two. This lets the same bare key be set
 * separately for each owner.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

/**
 * As an interface, every field here is implicitly public static final, and UtilParams implements
 * it so that its subclasses can use the names unqualified.
 */
public interface UtilParamConstants {

	// using tags to signify ownership of a properties child set
	// A parent set consumes these properties
	// please use these tags where the properties are named with a tag prefix or suffix
	public static final String PAllowIdleSleepIntervalCount = "AllowIdleSleepIntervalCount";
	public static final String PSetAppPing               = "SetAppPing";
	public static final String PCreateOutputFile         = "CreateOutputFile";
	public static final String PDataDirectory            = "DataDirectory";
	public static final String PDataFile                 = "DataFile";
	public static final String PDataFileInputEncoding    = "DataFileInputEncoding";
	public static final String PDeckIterations           = "DeckIterations";
	public static final String PFilterTranSeg            = "FilterTranSeg";
	/**
	 * The key spells out "FindAccountType" although the constant abbreviates it, and PSkipAcctType
	 * does the same, so a properties file must use the long form.
	 */
	public static final String PFindAcctType             = "FindAccountType";
	public static final String PFindActivityDet1         = "FindActivityDet1";
	public static final String PFindActivityDet2         = "FindActivityDet2";
	public static final String PFindActivityDet3         = "FindActivityDet3";
	public static final String PFindActivityDetAny       = "FindActivityDetAny";
	public static final String PFindActivityType         = "FindActivityType";
	public static final String PFindChannelType          = "FindChannelType";
	public static final String PFindTranType             = "FindTranType";
	public static final String PFixedRecordLength        = "FixedRecordLength";
	public static final String PFudgeTranTimeMs          = "FudgeTranTimeMs";
	public static final String PHonorAchBatches          = "HonorAchBatches";
	public static final String PIntervalLen              = "IntervalLen";
	public static final String PIntervalTime             = "IntervalTime";
	public static final String PIntLengthPrefix          = "IntLengthPrefix";
	public static final String PIsRestartable            = "IsRestartable";
	public static final String PLogBytes                 = "LogBytes";
	public static final String PLogIntervalCounts        = "LogIntervalCounts";
	public static final String PLogIterationCounts       = "LogIterationCounts";
	public static final String PLogErrorResponses        = "LogErrorResponses";
	public static final String PMaxErrorResponses        = "MaxErrorResponses";
	public static final String PMaxAchBatches            = "MaxAchBatches";
	public static final String PMaxApiSortOrder          = "MaxApiSortOrder";
	public static final String PMaxMsg                   = "MaxMsg";
	public static final String PMOKey                    = "MOKey";
	public static final String PMOName                   = "MOName";
	public static final String PMORandom                 = "MORandom";
	public static final String PMOSkipKeys               = "MOSkipKeys";
	public static final String PFirstMungeChar           = "FirstMungeChar";
	public static final String PMungeRandom              = "MungeRandom";
	public static final String PMungeEachRecord          = "MungeEachRecord";
	public static final String PMungeX                   = "MungeX";
	public static final String PMungeXNum                = "MungeXNum";
	public static final String PMungeY                   = "MungeY";
	public static final String PMungeYNum                = "MungeYNum";
	public static final String PNumThreads               = "NumThreads";
	public static final String PPrimeQueue               = "PrimeQueue";
	public static final String PRecordFreq               = "RecordFreq";
	public static final String PReportFreq               = "ReportFreq";
	public static final String PReportSleepIntervalMs    = "ReportSleepIntervalMs";
	public static final String PRequestResponseOnCompletion = "RequestResponseOnCompletion";
	public static final String PRequestResponseAsAckOnly    = "RequestResponseAsAckOnly";
	/**
	 * The key is "RequestResponse", not the constant's name; it is also the start of the two keys
	 * above, but those are separate entries, not tagged variants, since tagging always adds a dot.
	 */
	public static final String PRequestResponseWithinPeriod    = "RequestResponse";
	public static final String PSegUpgrade               = "SegUpgrade";
	public static final String PSegAdd                   = "SegAdd";
	public static final String PSetBldnum                = "SetBldnum";
	public static final String PSetRandomDigits          = "SetRandomDigits";
	public static final String PSetRequestResponseFlag   = "SetRequestResponseFlag";
	public static final String PSetRURDataBlank          = "SetRURDataBlank";
	public static final String PSetTranTime              = "SetTranTime";
	public static final String PShowSummary              = "ShowSummary";
	public static final String PShowTransactions         = "ShowTransactions";
	public static final String PShowDeckTransRead        = "ShowDeckTransRead";
	public static final String PShowDeckTransServed      = "ShowDeckTransServed";
	public static final String PShowDeckTransFound       = "ShowDeckTransFound";
	public static final String PShowDeckTransSkipped    = "ShowDeckTransSkipped";
	public static final String PSkipAcctType             = "SkipAccountType";
	public static final String PSkipActivityType         = "SkipActivityType";
	public static final String PSkipChannelType          = "SkipChannelType";
	public static final String PSkipIntervalLen          = "SkipIntervalLen";
	public static final String PSkipNum                  = "SkipNum";
	public static final String PSkipBytes                = "SkipBytes";
	public static final String PSkipTranType             = "SkipTranType";
	public static final String PSplitNum                 = "SplitNum";
	/**
	 * The Thread prefix is part of these keys themselves, so ThreadReportFreq is a different key
	 * from ReportFreq, not a tagged form of it.
	 */
	public static final String PThreadCounts             = "ThreadCounts";
	public static final String PThreadPauseMs            = "ThreadPauseMs";
	public static final String PThreadReportFreq         = "ThreadReportFreq";
	public static final String PThreadTargetTPS          = "ThreadTargetTPS";
	public static final String PThreadThrottleIntervalMsg    = "ThreadThrottleIntervalMsg";
	public static final String PThreadThrottlePauseMs    = "ThreadThrottlePauseMs";
	public static final String PTraceParser              = "TraceParser";
	public static final String PUpgradeTran              = "UpgradeTran";
	/**
	 * With these tags, getFullName turns DataFile into "TranFileReader.DataFile" for
	 * TAG_TRANREADER and NumThreads into "NumThreads.Requestor" for TAG_REQUESTOR;
	 * TAG_TRANPROCESSOR matches neither branch, so the bare key is used.
	 */
	public static final String TAG_MSGREADER      = "MessageReader";
	/**
	 * An empty tag matches no branch of getFullName, so keys read under it keep their bare names.
	 */
	public static final String TAG_NONE           = "";
	public static final String TAG_PROCESSOR      = "Processor";
	public static final String TAG_REQUESTOR      = "Requestor";
	public static final String TAG_TRANPROCESSOR  = "TranFileProcessor";
	public static final String TAG_TRANREADER     = "TranFileReader";
	public static final String TAG_TRANWRITER     = "TranFileWriter";
	/**
	 * A property key, not a tag, even though it comes after the tag list.
	 */
	public static final String PUseResponseQueue  = "UseResponseQueue";

}
