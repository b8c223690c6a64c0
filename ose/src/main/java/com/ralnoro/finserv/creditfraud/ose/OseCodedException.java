/*
 * Builds a static registry, imap, of four-digit codes, and an exception that turns a code, an info
 * value and an optional message into its message text. Each code has its text, its OCT, OCS and
 * OCL values and, for some codes, a property name. Java runs the static block before any
 * constructor or other static method here, and objForComparison is created last in that block, so
 * getMessage and the constructors always see the full registry. The logging methods walk imap's
 * keys with different filters. The static helpers classify SMH return codes: "04" warns, split
 * into timeout or retry by reason "5220", and "12" rejects.
 */
package com.ralnoro.finserv.creditfraud.ose;

import com.ralnoro.finserv.creditfraud.ose.OseErrorCodeInfoSet.OCL;
import com.ralnoro.finserv.creditfraud.ose.OseErrorCodeInfoSet.OCS;
import com.ralnoro.finserv.creditfraud.ose.OseErrorCodeInfoSet.OCT;
import com.ralnoro.finserv.creditfraud.ose.OseErrorCodeInfoSet.Seg;
import org.apache.log4j.Logger;

/**
 * An exception that carries a registry code in error_code and a context string in info_1. Its
 * message is built from the text registered for that code in imap. Codes are four-digit strings,
 * and the static block below is where this file registers them.
 */
public class OseCodedException extends OseException implements OseErrorCodes, Constants {
  /**
   * A fixed value stops Java serialization from deriving one from the class shape, so adding
   * registry entries or helpers keeps the serialized form, including error_code and info_1,
   * readable while this stays 1.
   */
  private static final long serialVersionUID = 1L;
  /**
   * This is appended to the 9002, 9003 and 9004 texts. For example, 9002 reads "unable to
   * determine host name of the metadata repository".
   */
  private static final String OMR = "metadata repository";
  
  /**
   * Text of 9101. The info value always goes before the registered text, so a task name can only
   * follow it as the three-argument constructor's message. For example ("9101","0000","T1") gives
   * "9101 0000 no post processing threads started for task  T1", with two spaces because the text
   * ends in one.
   */
  private static final String NOTE_SU_NO_PPTHREADS = "no post processing threads started for task ";
  /**
   * Text of 9008. Like most notes it ends in a space, which becomes a second space before any
   * message appended by getMessage(code, info1, message).
   */
  private static final String NOTE_SU_NO_HOSTPORT_FOUND_FOR = "no host port found for ";
  /**
   * Text of 9009. It is registered with the same Mon setting as 9008 and 9101, the other two codes
   * built from these notes.
   */
  private static final String NOTE_SU_LISTENERFAILEDTOSTART = "listener failed to start ";
  
  /**
   * Text of 5875. Its retry counterpart 5885 writes the same words as a literal with "during
   * retry" added, so a wording change here has to be copied there by hand.
   */
  private static final String NOTE_OSE_MESSAGE_SIZE_MISMATCH = "message size mismatch ";
  /**
   * Shared by 5878 and 5888, so these two codes print identical text and only the code separates
   * them.
   */
  private static final String NOTE_OSE_MESSAGE_NUM_MISMATCH = "socket communication with SAS out of sync ";
  /**
   * Text of 5876. The literal for 5886 repeats it, double space after EOF included, with "during
   * retry" appended, so the two only stay comparable if edited together.
   */
  private static final String NOTE_OSE_MESSAGE_SAS_DEADEOF = "unexpected EOF  from SAS ";
  /**
   * Text of 5877. The literal for 5887 is the same words plus "during retry".
   */
  private static final String NOTE_OSE_MESSAGE_SAS_DEAD = "no connection to SAS ";
  /**
   * Shared by the nine select codes 5660 to 5668. Unlike most notes it has no trailing space, so
   * an appended message is separated only by the single space getMessage adds.
   */
  private static final String NOTE_MEHREAD_SELECT_SQL = "SQLException during select";
  /**
   * Shared by the nine reselect codes 5669 to 5677. It also has no trailing space.
   */
  private static final String NOTE_MEHSELECT_SELECT_SQL = "SQLException during reselect";
  /**
   * Used only through 9022, which prefixes "input ". The matching 9023 text is written out in full
   * as a literal, so both need editing to keep them parallel.
   */
  private static final String NOTE_DEFMISSING = "interface connection definition is missing for ";
  private static final String NOTE_TRANSACTIONPROCNORMAL = "Transaction will be processed normally.";
  /**
   * These prefixes are joined with an interface name. For example, NOTE_IFACE_REMOTE_REFUSE +
   * "InputSaf" gives "remote connection refused on InputSaf". The trailing space keeps the two
   * words apart.
   */
  private static final String NOTE_IFACE_OVERLOAD = "input overload on ";
  /**
   * 5530 registers this prefix with no interface name, while 5531 to 5534 append one. For 5530 a
   * name can only come from the caller's message, because the info value is placed before the
   * text.
   */
  private static final String NOTE_IFACE_REMOTE_REFUSE = "remote connection refused on ";
  /**
   * Text of 5503. The trailing space leaves room for a queue name passed as the three-argument
   * constructor's message.
   */
  private static final String NOTE_MSGQ_ACCESS = "MQException while accessing queue ";
  // these do not need to be available outside of the coded exception model  
  private static final String NOTE_THROT_IFACE = "throttling ";
  /**
   * Prefix for the unthrottle codes 9111 to 9114 and 9131 to 9133, which pair with the throttle
   * codes built from NOTE_THROT_IFACE.
   */
  private static final String NOTE_UNTHROT_IFACE = "unthrottling ";
  /**
   * This is used only for codes 5904 to 5906, combined with the name of the input interface.
   */
  private static final String NOTE_AUTOSAF_OVERLOAD = "AutoSafQ queue full for ";  
  static final String NOTE_LOG_ONLY = "";
  static final String NOTE_LOGW_ONLY = "";

  /*
   * maps the retry and reprep flags to an info code
   */
  public static String getInfoCode(boolean isRetry, boolean isReprep) {      
      // The info code is 0020, plus 1 for retry, plus 2 for reprep. Retry only gives "0021",
      // reprep only gives "0022", both give "0023", and neither gives "0020". The results are
      // four-character strings with leading zeros; keep that width if cases are added.
      if (isRetry) {
          if (isReprep) {
              return "0023";
          } else  {
              return "0021";                
          }
      } else if (isReprep) {
          return "0022";
      } else  {
          return "0020";
      }
  }  
  /**
   * Both fields are public and mutable. Every constructor sets them: error_code to the code passed
   * in, and info_1 to the given info or to "0000".
   */
  public String error_code = null;
  public String info_1 = null;

  /**
   * Not read in this file. Its value is the same word that opens the texts of 5831 and 5832.
   */
  public static final String OSEHEARTBEAT = "ScoreEngineHeartBeat";  


  /**
   * This is initialized at its declaration, which comes before the static block in the text. Java
   * runs static initializers in text order, so the map already exists when the block fills it.
   */
  public static OseErrorCodeInfoSet imap = new OseErrorCodeInfoSet();
  /**
   * Assigned once, as the last step of the static block. isOseCodedException uses only its runtime
   * class, which is exactly OseCodedException, so its message and fields play no part in that
   * test.
   */
  static final OseCodedException objForComparison;

  static {
    // "0000" is the entry that objForComparison is built from. The same string is also the default
    // info_1 set by the one-argument constructor.
    imap.put(OCT.Non, OCS.Hid, OCL.None, "0000", "no reason ");
    // The order of registration within each group is not numeric: 5354 comes before 5353, and 5385
    // before 5380. Any order seen from logErrorCodes comes from imap's keySet, not from the order
    // of these calls.
    imap.put(OCT.Fmt, OCS.Hid, OCL.OptCount, "5348", "value is too long for target field ");
    imap.put(OCT.Fmt, OCS.Hid, OCL.OptCount, "5349", "value is too short for target field ");
    imap.put(OCT.Fmt, OCL.Throw,"5350", "encoding error ");
    imap.put(OCT.Fmt, OCL.Throw, "5351", "unrecognized field type ");
    imap.put(OCT.Fmt, OCL.Throw, "5352", "unable to parse field ");
    imap.put(OCT.Fmt, OCL.Throw, "5354", "field was not found ");
    imap.put(OCT.Fmt, OCS.Cod, OCL.Throw,"5353","setting field to null value ");
    imap.put(OCT.Fmt, OCL.Throw,"5355", "attempting to write to a 0 length segment");
    imap.put(OCT.Fmt, OCL.Throw,"5356", "unable to obtain metadata for stub segment ");
    imap.put(OCT.Fmt, OCL.Throw,"5357", "unable to obtain metadata for segment ");
    imap.put(OCT.Fmt, OCL.Throw,"5358", "unable to obtain segment from transaction ");
    imap.put(OCT.Fmt, OCL.Throw, "5359", "variable length data length value is blank ");
    imap.put(OCT.Fmt, OCL.Throw, "5360", "variable length data length value is not parseable as an int");
    imap.put(OCT.Fmt, OCL.Throw, "5361", "variable length data length value is invalid ");
    imap.put(OCT.Fmt, OCL.LogReject, "5365", "invalid value for smh_resp_req");
    // 5362 and 5363 are Pumper entries, so logInfo never prints them. logErrorCodes still lists
    // them, because its filter tests only hidden and coding.
    imap.put(OCT.Fmt, OCS.Pumper, OCL.Throw,"5362", "on demand return size is incorrect");
    imap.put(OCT.Fmt, OCS.Pumper, OCL.Throw,"5363", "on demand return is missing a required segment ");
    imap.put(OCT.Fmt, OCL.Throw, "5364", "smh_client_tran_type invalid for decoding to decimal transaction id ");
    imap.put(OCT.Fmt, OCL.Throw,"5369", "SMH segment is invalid or missing");
    imap.put(OCT.Fmt, OCL.Throw,"5377", "unable to determine org details for org name ");
    // Hid and Cod entries such as 5378 and 5372 appear in logErrorCodes only when
    // SystemContext.UseVerboseReports is on.
    imap.put(OCT.Fmt, OCS.Hid, OCL.LogOnly,"5378", "no org available for determining the definition of variable segment");
    imap.put(OCT.Fmt, OCS.Pumper, OCL.LogOnly,"5379","unknown multi org key");    
    imap.put(OCT.Fmt, OCS.Hid, OCL.Throw,"5371", "unknown org, unable to set org fields in SMH ");
    imap.put(OCT.Fmt, OCS.Cod, OCL.LogOnly, "5372", "unknown bldnum for org ");
    imap.put(OCT.Fmt, OCS.Cod, OCL.LogOnly,"5373", "unknown key for org ");
    imap.put(OCT.Fmt, OCS.Cod, OCL.LogOnly,"5374", "unknown version for org ");    
    imap.put(OCT.Fmt, OCS.Cod, OCL.Throw,"5375", "unknown org, unable to parse variable segment found in transaction ");
    imap.put(OCT.Fmt, OCL.LogOnlyW,"5381", "unable to parse value of the split field ");
    imap.put(OCT.Fmt, OCS.Hid, OCL.LogOnly,"5382", "no model package name");
    imap.put(OCT.Fmt, OCS.Cod, OCL.LogOnly,"5384", "no ZMD segment");
    imap.put(OCT.Fmt, OCS.Hid, OCL.LogOnlyW,"5390", "no model metadata is available, no model will be run");

    imap.put(OCT.Fmt, OCL.LogOnly,"5385", "variable segment definition refers to an invalid field for key");
    // OCS.Meta is set on 5380, 5386 to 5388 and 5391 to 5399. Codes 5381 to 5385 and 5390 use
    // other settings, so neighbouring numbers do not imply the same flags.
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnlyW, "5380", "no split field defined for champion vs challenger decision ");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly,"5388", "model segment layout defines new key field ");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly, "5387", "redefining model segment layout version ");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly,"5386", "model segment layout missing version ");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly,"5391", "unable to locate base segment def for model segment layout version");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly,"5392", "unable to locate versioned segment def for model segment layout version");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly,"5393", "missing versioned segment def for model segment layout version");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly, "5394", "removed invalid model definition ");
    // 5394 and 5395 share the same text; only the code distinguishes them.
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly, "5395", "removed invalid model definition ");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly, "5396", "definition not found for transaction id source field");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly, "5397", "definition not found for field or segment ");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly,"5398", "summary of invalid metadata definitions");
    imap.put(OCT.Fmt, OCS.Meta, OCL.LogOnly,"5399", "an exception occurred during metadata validation ");

    /*
     * MQ 55yx Message processing 
     * errors or exceptions occurred talking to MQ
     */
    imap.put(OCT.Msg, OCS.Ini, OCL.LogOnlyW, "5593", "no messaging server host name was specified ");
      // Codes 5593, 5594 and 5598 are all linked to the property name mqHostName.
      imap.setPropName("5593", "mqHostName");
    imap.put(OCT.Msg, OCS.Ini, OCL.LogOnlyW, "5594", "no messaging server port number was specified ");
      imap.setPropName("5594", "mqHostName");
    // 5596 links to mqResponseQueueName. The request-queue code 5595, registered further down,
    // links to mqQueueName.
    imap.put(OCT.Msg, OCS.Ini, OCL.LogOnlyW, "5596", "no reply queue was specified during init");
      imap.setPropName("5596", "mqResponseQueueName");
    imap.put(OCT.Msg, OCS.Ini, OCL.LogOnlyW, "5597", "no MQ queue manager was specified ");
      imap.setPropName("5597", "mqQueueManager");
    imap.put(OCT.Msg, OCS.Ini, OCL.LogOnlyW, "5598", "no MQ channel was specified ");
      imap.setPropName("5598", "mqHostName");
    // 5599 is the only OptCount entry in the Msg group. It links to mqComputeMessageAge rather
    // than to a connection setting.
    imap.put(OCT.Msg, OCS.Ini, OCL.OptCount, "5599", "no putDateTime available for MQ message ");
      imap.setPropName("5599", "mqComputeMessageAge");
    imap.put(OCT.Msg, OCS.Ini, OCL.LogOnlyW, "5595", "no request queue was specified ");
      imap.setPropName("5595", "mqQueueName");
    // 5591 and 5592 are the LogThrMq entries with OCS.Ini. Only 5592, the bindings case, links to
    // a property, mqUseBindingsMode.
    imap.put(OCT.Msg, OCS.Ini, OCL.LogThrMq, "5592", "MQException while attempting to initialize a q manager using bindings ");
      imap.setPropName("5592", "mqUseBindingsMode");
    imap.put(OCT.Msg, OCS.Ini, OCL.LogThrMq, "5591", "MQException while attempting to initialize a q manager ");

    imap.put(OCT.Msg, OCS.Hid, OCL.Throw, "5530", NOTE_IFACE_REMOTE_REFUSE);
    // 5531 and 5532 register the same text, so only the code tells them apart. 5533 and 5534
    // append InputBatch and Command to the same prefix.
    imap.put(OCT.Msg, OCS.Ini, OCL.Throw, "5531", NOTE_IFACE_REMOTE_REFUSE + "InputSaf");
    imap.put(OCT.Msg, OCS.Ini, OCL.Throw, "5532", NOTE_IFACE_REMOTE_REFUSE + "InputSaf");
    imap.put(OCT.Msg, OCS.Ini, OCL.Throw, "5533", NOTE_IFACE_REMOTE_REFUSE + "InputBatch");
    imap.put(OCT.Msg, OCS.Cmd, OCL.Throw, "5534", NOTE_IFACE_REMOTE_REFUSE + "Command");
    imap.put(OCT.Msg, OCL.LogThrMq, "5503", NOTE_MSGQ_ACCESS);

    // 5501 to 5504 are Throw entries. 5505, with the Pumper setting, is the receive-side twin of
    // 5504 and differs from it only in its final words.
    imap.put(OCT.Msg, OCL.Throw, "5501", "null request ");
    imap.put(OCT.Msg, OCL.Throw, "5502", "null response ");
    imap.put(OCT.Msg, OCS.Pumper, OCL.Throw, "5505", "no reply queue was specified on request message during receive of the reply");
    imap.put(OCT.Msg, OCL.Throw, "5504", "no reply queue was specified on request message during send of the reply");
    imap.put(OCT.Msg, OCL.LogOnly, "5506", "error closing queue ");
    imap.put(OCT.Msg, OCL.LogOnly, "5507", "error closing socket ");
    imap.put(OCT.Msg, OCS.Cmd, OCL.LogOnly, "5508", "not a stream interface ");
    imap.put(OCT.Msg, OCS.Pumper, OCL.LogOnly, "5509", "response does not match request ");
      imap.setPropName("5509", "doMatching"); 
    // 5510 to 5514 all link to mqVerifyRequest, so one property covers the whole set of request
    // checks. They are registered as 5514, then 5511, 5512, 5510 and 5513.
    imap.put(OCT.Msg, OCL.LogOnlyW, "5514", "potential performance problem with transaction input interface");
      imap.setPropName("5514", "mqVerifyRequest");
    // 5515 and 5516 are the read and write sides of the same unopened memory queue case.
    imap.put(OCT.Msg, OCL.Throw, "5515", "attempt to read an unopened memory queue");
    imap.put(OCT.Msg, OCL.Throw, "5516", "attempt to write an unopened memory queue, the reader may have closed it");

    imap.put(OCT.Msg, OCL.LogOnlyW, "5511", "message persistence is not recommended");
      imap.setPropName("5511", "mqVerifyRequest");
    imap.put(OCT.Msg, OCL.LogOnlyW, "5512", "message expiry is not recommended");
      imap.setPropName("5512", "mqVerifyRequest");
    imap.put(OCT.Msg, OCL.LogOnlyW, "5510", "message age threshold exceeeded");
      imap.setPropName("5510", "mqVerifyRequest");
    imap.put(OCT.Msg, OCL.LogOnlyW, "5513", "message priority is not honored");
      imap.setPropName("5513", "mqVerifyRequest");

    /*
     *  Meh 56yx maintenance handler errors
     */
    imap.put(OCT.Meh, OCL.LogReject,"5630", "no DNX segment ");
    imap.put(OCT.Meh, OCL.LogReject,"5631", "invalid value for dnx_action");
    imap.put(OCT.Meh, OCL.LogReject,"5632", "invalid value for dnx_entity_type");
    imap.put(OCT.Meh, OCL.LogReject,"5633", "invalid value for dnx_entity_id");
    imap.put(OCT.Meh, OCL.LogReject,"5634", "invalid value for dnx_trf_from_entity_key");
    imap.put(OCT.Meh, OCL.LogReject,"5635", "invalid value for dnx_trf_to_entity_key");
    imap.put(OCT.Meh, OCL.LogReject,"5636", "no DNX segment metadata");
    imap.put(OCT.Meh, OCL.LogReject,"5638", "multiple records selected");
    imap.put(OCT.Meh, OCL.LogReject,"5637", "no records selected");
    imap.put(OCT.Meh, OCL.LogReject,"5640", "multiple records deleted");
    imap.put(OCT.Meh, OCL.LogReject,"5639", "no records deleted");
    imap.put(OCT.Meh, OCL.LogReject,"5641", "no record inserted");
    imap.put(OCT.Meh, OCL.LogReject,"5642", "unable to build stub for init ");
    imap.put(OCT.Meh, OCL.LogThrSql,"5643", "potentially recoverable database error");
    imap.put(OCT.Meh, OCL.OptCount,"5644", "maintenance transaction received while they are disabled ");
    imap.put(OCT.Meh, OCL.LogRtn04,"5651", "MEH error ");

    imap.put(OCT.Meh, OCL.LogThrSql,"5652", "SQLException during insert");
    imap.put(OCT.Meh, OCL.LogThrSql,"5653", "SQLException during commit of insert");
    imap.put(OCT.Meh, OCL.LogThrSql,"5654", "SQLException during update");
    imap.put(OCT.Meh, OCL.LogThrSql,"5655", "SQLException during delete");


    // reselect 69-77 (contiguous)
    imap.put(OCT.Meh, Seg.V,OCL.LogThrSql,"5669",NOTE_MEHSELECT_SELECT_SQL);
    imap.put(OCT.Meh, Seg.Z,OCL.LogThrSql,"5670",NOTE_MEHSELECT_SELECT_SQL);
    imap.put(OCT.Meh, Seg.L,OCL.LogThrSql,"5671",NOTE_MEHSELECT_SELECT_SQL);
    imap.put(OCT.Meh, Seg.V,OCL.LogThrSql,"5672",NOTE_MEHSELECT_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.Z,OCL.LogThrSql,"5673",NOTE_MEHSELECT_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.L,OCL.LogThrSql,"5674",NOTE_MEHSELECT_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.V,OCL.LogThrSql,"5675",NOTE_MEHSELECT_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.Z,OCL.LogThrSql,"5676",NOTE_MEHSELECT_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.L,OCL.LogThrSql,"5677",NOTE_MEHSELECT_SELECT_SQL);   

    // select 60-68 (contiguous)
    imap.put(OCT.Meh, Seg.V,OCL.LogThrSql,"5660",NOTE_MEHREAD_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.Z,OCL.LogThrSql,"5661",NOTE_MEHREAD_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.L,OCL.LogThrSql,"5662",NOTE_MEHREAD_SELECT_SQL);  
      
    
    imap.put(OCT.Meh, Seg.V,OCL.LogThrSql,"5663",NOTE_MEHREAD_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.Z,OCL.LogThrSql,"5664",NOTE_MEHREAD_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.L,OCL.LogThrSql,"5665",NOTE_MEHREAD_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.V,OCL.LogThrSql,"5666",NOTE_MEHREAD_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.Z,OCL.LogThrSql,"5667",NOTE_MEHREAD_SELECT_SQL);   
    imap.put(OCT.Meh, Seg.L,OCL.LogThrSql,"5668",NOTE_MEHREAD_SELECT_SQL);

    // db
    imap.put(OCT.Db, OCL.Throw,"5678", "no rows updated");
    imap.put(OCT.Db, OCL.LogOnly,"5679", "no rows deleted");   
    imap.put(OCT.Db, OCL.LogOnly,"5680", "row not inserted for unknown reason");   
    imap.put(OCT.Db, OCL.LogOnly,"5681", "attempt to insert record with blank key");  
    imap.put(OCT.Db, OCS.Ini, OCL.LogOnly,"5684", "no meh table defined");    
    // The OCS.Ps codes run from 5685 to 5697. 5689 to 5696 are the only SqlThrWrap entries in the
    // registry, one for each prepared-statement step named in its text.
    imap.put(OCT.Db, OCS.Ps, OCL.Throw, "5686", "no signature version for segment during meh write");
    imap.put(OCT.Db, OCS.Ps, OCL.Throw,"5687", "unable to retrieve prepared stmt");
    imap.put(OCT.Db, OCS.Ps, OCL.Throw,"5688", "no blob data");
    imap.put(OCT.Db, OCS.Ps, OCL.Throw,"5697", "signature data length exceeds allocated space in table ");
    imap.put(OCT.Db, OCS.Ps, OCL.LogOnly,"5685", "no meh key value found");
    imap.put(OCT.Db, OCS.Ps, OCL.SqlThrWrap, "5689", "SQLException during clear of parameters");
    imap.put(OCT.Db, OCS.Ps, OCL.SqlThrWrap, "5690", "SQLException during clear of warnings");
    imap.put(OCT.Db, OCS.Ps, OCL.SqlThrWrap, "5691", "SQLException during set of signature version");
    imap.put(OCT.Db, OCS.Ps, OCL.SqlThrWrap, "5692", "SQLException during set of byte data");
    imap.put(OCT.Db, OCS.Ps, OCL.SqlThrWrap, "5693", "SQLException during set of hash code");
    imap.put(OCT.Db, OCS.Ps, OCL.SqlThrWrap, "5694", "SQLException during set of key");
    imap.put(OCT.Db, OCS.Ps, OCL.SqlThrWrap, "5695", "SQLException during set of org id");
    imap.put(OCT.Db, OCS.Ps, OCL.SqlThrWrap, "5696", "SQLException during set of segment index");
    
    // 5751 to 5757 cover failures during cleanup. 5757 is LogOnly, while 5751 to 5756 are
    // LogOnlyW.
    imap.put(OCT.Db, OCS.Hid,OCL.LogOnly, "5757", "SQLException during close of prepared statement");
    imap.put(OCT.Db, OCS.Hid,OCL.LogOnlyW, "5756", "SQLException during quiet rollback");    
    imap.put(OCT.Db, OCS.Hid,OCL.LogOnlyW, "5751", "SQLException during close of connection");
    imap.put(OCT.Db, OCS.Hid,OCL.LogOnlyW, "5752", "SQLException during close of datasource");
    imap.put(OCT.Db, OCS.Hid,OCL.LogOnlyW, "5753", "SQLException during close of result set");
    imap.put(OCT.Db, OCS.Hid,OCL.LogOnlyW, "5754", "SQLException during creation set lock statement");    
    imap.put(OCT.Db, OCS.Hid,OCL.LogOnlyW, "5755", "SQLException during execution of set lock statement");

    // 5760 is registered without an OCS value, unlike 5758, 5759 and 5761 to 5766, which are Hid.
    imap.put(OCT.Db,OCL.LogOnlyW, "5760", "transaction field value is empty ");
    imap.put(OCT.Db, OCS.Hid,OCL.LogOnlyW, "5758", "column name is empty ");
    imap.put(OCT.Db, OCS.Hid,OCL.LogOnlyW, "5759", "column value is empty ");
    // 5761 to 5766 pair seg and then vseg with read, select and write, in that order, so 5761 and
    // 5764 are the two read codes.
    imap.put(OCT.Db,OCS.Hid,OCL.LogOnlyW, "5761", "no seg for read");
    imap.put(OCT.Db,OCS.Hid,OCL.LogOnlyW, "5762", "no seg for select");
    imap.put(OCT.Db,OCS.Hid,OCL.LogOnlyW, "5763", "no seg for write");
    imap.put(OCT.Db,OCS.Hid,OCL.LogOnlyW, "5764", "no vseg for read");
    imap.put(OCT.Db,OCS.Hid,OCL.LogOnlyW, "5765", "no vseg for select");
    imap.put(OCT.Db,OCS.Hid,OCL.LogOnlyW, "5766", "no vseg for write");

    /*  
     * Rdr transaction reader and processor errors
     */ 
    imap.put(OCT.Rdr, OCL.LogOnly, "5301", "no threads available to process transaction ");
    imap.put(OCT.Rdr, OCL.LogReject, "5302", "no threads available to process transaction after resubmit ");
    imap.put(OCT.Rdr, OCL.LogReject, "5303", "unknown transaction submit error, no task returned ");
    
   // 5304 and 5305 register the same text, so only the code separates the two cases.
   imap.put(OCT.Rdr, OCL.LogReject,"5304", "transaction processor error ");

   imap.put(OCT.Rdr, OCL.LogReject,"5305", "transaction processor error ");

   
    // The wait-for-completion codes do not follow the wait count. Errors are 5306 then 5311,
    // cancels are 5307, 5308 then 5315, and the third-wait interrupt is 5316.
    imap.put(OCT.Rdr, OCL.LogReject, "5306", "transaction processor error during first wait for completion ");
   imap.put(OCT.Rdr, OCL.LogReject,"5311", "transaction processor error during second wait for completiont ");

    imap.put(OCT.Rdr, OCL.LogReject, "5307", "transaction processor cancelled ");

   imap.put(OCT.Rdr, OCL.LogReject,"5308", "transaction processor cancelled during second wait for completion ");
   imap.put(OCT.Rdr, OCL.LogReject,"5315", "transaction processor cancelled during third wait for completion ");
    
   imap.put(OCT.Rdr, OCL.LogOnlyW, "5309", "transaction processor interrupted ");
   imap.put(OCT.Rdr, OCL.LogOnlyW, "5229", "transaction processor interrupted during second wait for completion ");

   imap.put(OCT.Rdr, OCL.LogReject,"5316", "transaction processor interrupted during third wait for completion ");
   // 5317 is LogOnly, unlike 5316, which is LogReject. Its text describes a cancel failing after
   // the interrupt reported by 5316.
   imap.put(OCT.Rdr, OCL.LogOnly,"5317", "unable to cancel a transaction after transaction processor interrupted during third wait for completion");

   // 5310, 5203, 5205 and 5220 are the LogRtn04 entries in this group. 5651 is the only other one
   // in the registry.
   imap.put(OCT.Rdr, OCL.LogRtn04,"5310", "thread interruped, system is probably shutting down ");   
    
   imap.put(OCT.Rdr, OCL.LogRtn04, "5203", "transaction is being processed asynchronously");
   imap.put(OCT.Rdr, OCL.LogRtn04, "5205", "transaction will be processed in SAF mode");

   // isTimeout and isRetry compare the reason with the literal "5220", not with this entry.
   // Renumbering this code without changing them would turn a timeout into a retry.
   imap.put(OCT.Rdr, OCL.LogRtn04,"5220", "transaction exceeded time limit" );

    imap.put(OCT.Rdr,OCL.LogOnlyW, "5312", "null request received by transaction processor");
    imap.put(OCT.Rdr,OCL.LogOnly, "5319", "no metadata available to prepare on demand return, system may be shutting down"); 
    // 5297, 5298 and 5320 each end with the same sentence written into the literal, so a wording
    // change has to be made in all three. 5297 and 5298 are OptCount, and 5320 is LogOnly.
    imap.put(OCT.Rdr,OCS.Exper, OCL.OptCount, "5297", "AutoSafQ unable to determine message age. Transaction will be processed normally.");
    imap.put(OCT.Rdr,OCS.Exper, OCL.OptCount, "5298", "AutoSafQ no memory queue available. Transaction will be processed normally.");

    // 5299 is Hid, so outside verbose mode logErrorCodes does not list it.
    imap.put(OCT.Rdr,OCS.Hid, OCL.LogOnly, "5299", "no memory queue for metrics collection. Transactions will be processed but metrics cannot be collected. ");
    // 5321 to 5324 come in two pairs: no metadata at all, then metadata without the SMH or RRR
    // definition. All four are LogReject.
    imap.put(OCT.Rdr, OCL.LogReject, "5321", "no metadata for determination of the value of smh_resp_req");
    imap.put(OCT.Rdr, OCL.LogReject, "5322", "unable to find definition of SMH for determination of the value of smh_resp_req");
    imap.put(OCT.Rdr, OCL.LogReject, "5323", "no metadata for setting the value of rrr_process_ind");
    imap.put(OCT.Rdr, OCL.LogReject, "5324", "unable to find definition of RRR for setting the value of rrr_process_ind");
    imap.put(OCT.Rdr, OCL.LogOnlyW, "5325", "unable to open connection to the MEH database, another attempt will be made");
    imap.put(OCT.Rdr, OCS.Exper, OCL.LogOnly, "5320", "AutoSafQ memory queue overflow. Transaction will be processed normally.");

    // post processing time is excessive
    imap.put(OCT.Rdr,OCL.LogOnly, "5281", "transaction post post processing time is excessive");
    // The text of 5282 refers to 5281 by number, so keep the two codes together if either is
    // renumbered.
    imap.put(OCT.Rdr, OCL.LogOnlyI, "5282", "recovered from 5281 thread exiting");

    // communication errors on the interface
     imap.put(OCT.Rdr, OCL.LogTerm, "5313", "communication error while attempting to receive a request ");
     imap.put(OCT.Rdr, OCL.LogOnly,"5314","communication error while sending a normal reply");

     imap.put(OCT.Rdr, OCS.Cmd, OCL.LogOnly,"5327", "unable to send transaction metadata over non stream interface ");
     imap.put(OCT.Rdr, OCS.Cmd, OCL.LogOnly, "5328", "communication error while sending metadata as response to CMD ");
     imap.put(OCT.Rdr, OCS.Cmd, OCL.LogOnly, "5330", "unable to respond to a ping CMD ");
     // 5331 and 5332 carry OCT.Tp although their numbers sit among Rdr codes, and 5878 and 5888
     // below are Sco. A code's number range therefore does not decide its OCT category.
     imap.put(OCT.Tp, OCL.LogReject, "5331", "0 bytes were parsed from transaction ");
     imap.put(OCT.Tp, OCL.LogReject,"5332", "differing numbers of bytes were parsed vs serialized ");
     
     // 5318 (Rdr) and 5336 (Tp) describe a rollback failure with different wording and category.
     imap.put(OCT.Rdr, OCL.LogOnly, "5318", "transaction rollback failure");
     imap.put(OCT.Tp, OCL.LogOnly, "5336", "transaction rollback failed");
    
     // 5333 shares the tranIdSchemaPrefix property with the startup checks 9010 to 9012.
     imap.put(OCT.Tp, OCL.LogReject, "5333", "unable to set transaction id ");
       imap.setPropName("5333", "tranIdSchemaPrefix"); 
     // Most 588x codes are retry versions of a 587x code with "during retry" in their text. 5888
     // instead repeats 5878's note unchanged.
     imap.put(OCT.Sco, OCL.LogReject,"5878", NOTE_OSE_MESSAGE_NUM_MISMATCH);
     imap.put(OCT.Sco, OCL.LogReject,"5888", NOTE_OSE_MESSAGE_NUM_MISMATCH);

     // 5337 and 5338 register identical text.
     imap.put(OCT.Tp,OCS.Hid, OCL.LogOnly,"5337", "records inserted on a select ");
     imap.put(OCT.Tp,OCS.Hid, OCL.LogOnly,"5338", "records inserted on a select ");
    
     // Transaction API
     imap.put(OCT.Tp, OCS.Hid, OCL.LogOnlyW, "5344", "   API Retry ");
     imap.put(OCT.Tp, OCS.Hid, OCL.LogOnlyW, "5343", "  API Reject ");
                
    /*
     ** excessive errors, overload and throttling states
     */
   imap.put(OCT.Tp,OCS.Hid, OCL.LogOnly,"5900", "excessive errors");
   // Input, InputSaf and InputBatch are appended in that order for 5901 to 5906, 5911 to 5913,
   // 9111 to 9113, 9121 to 9123 and 9131 to 9133, so in each group the last digit names the
   // interface.
   imap.put(OCT.Tp,OCL.LogOnly,"5901", NOTE_IFACE_OVERLOAD+"Input");
   imap.put(OCT.Tp,OCL.LogOnly,"5902", NOTE_IFACE_OVERLOAD+"InputSaf");
   imap.put(OCT.Tp,OCL.LogOnly,"5903", NOTE_IFACE_OVERLOAD+"InputBatch");
    imap.put(OCT.Tp, OCS.Exper, OCL.LogOnly, "5904", NOTE_AUTOSAF_OVERLOAD + "Input");
    imap.put(OCT.Tp, OCS.Exper, OCL.LogOnly, "5905", NOTE_AUTOSAF_OVERLOAD + "InputSaf");
    imap.put(OCT.Tp, OCS.Exper, OCL.LogOnly, "5906", NOTE_AUTOSAF_OVERLOAD + "InputBatch");   
   imap.put(OCT.Tp,OCL.LogOnly,"5911", NOTE_THROT_IFACE + "Input");
   imap.put(OCT.Tp,OCL.LogOnly,"5912", NOTE_THROT_IFACE + "InputSaf");
   imap.put(OCT.Tp,OCL.LogOnly,"5913", NOTE_THROT_IFACE + "InputBatch");   
   // The codes 9121 to 9123 repeat the text of 5911 to 5913. Only the code tells these entries
   // apart in logs.
   imap.put(OCT.Tp,OCL.LogOnly,"9121", NOTE_THROT_IFACE + "Input");
   imap.put(OCT.Tp,OCL.LogOnly,"9122", NOTE_THROT_IFACE + "InputSaf");
   imap.put(OCT.Tp,OCL.LogOnly,"9123", NOTE_THROT_IFACE + "InputBatch");
   //autosaf
   imap.put(OCT.Tp,OCL.LogOnly,"5914", NOTE_THROT_IFACE + "AutoSafQ");
   
   // Sys reports
   imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5801","ScoreContextListener parent taskid " );
   imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5802","ScoreContextListener cannot determine interface type " );
   imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5803","ScoreContextListener could not add connection to designated interface type" );
   imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5804","ScoreContextListener could not add connection to any set" );
   imap.put(OCT.Sys, OCS.Ini, OCL.LogOnlyW,"5805","ScoreContextListener added connection to needy set" );
   imap.put(OCT.Sys, OCS.Hid, OCL.LogOnly,"5806","ScoreContextListener error closing server socket" );
   imap.put(OCT.Sys, OCS.Hid, OCL.LogOnly,"5807","ScoreContextListener error closing server socket" );
    
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5831","ScoreEngineHeartBeat exception " );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5832","ScoreEngineHeartBeat no result returned" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5834","ScoreContext ping exception" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5835","ScoreContext, non parent ScoreEngine connect timed out" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5836","ScoreContext, db context monitor encountered an SQLException" );

    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnlyW,"5833","ScoreContext shutdown anomaly" );
    // 5825 to 5827 are LogOnlyI. They step through the fallbacks for cloning: no parent, a
    // surrogate, then a new parent.
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnlyI,"5825","ScoreContext no parent to clone" );
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnlyI,"5826","ScoreContext using surrogate for clone" );
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnlyI,"5827","ScoreContext no parent, no surrogate, creating a new parent to clone " );
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5821","ScoreContext cannot exec parent, there is no server socket " );
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5822","ScoreContext cannot exec parent, cant connect to socket pipe " );
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5823","ScoreContext cannot exec parent, no build nums returned " );
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5824","ScoreContext cannot exec parent, new parent builds do not match old parent builds " );                
    // 5811 and 5812 register the same text.
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5811","failure creating ScoreContext, canot create server socket" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5812","failure creating ScoreContext, canot create server socket" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5813","failure creating ScoreContext, cannot initialize parent" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5814","failure creating ScoreContext, cannot obtain transaction metadata" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5815","failure creating ScoreContext, unable to create new scoring context" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5841","OseController no result to scc cmd transacion" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5842","OseController IOException from engine" );
    
    // 5843 to 5845 are registered in descending order. The fork codes are 5843 and 5844, and the
    // exec code is 5845.
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5845","OseController cannot exec, there is no server socket " );
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5844","OseController cannot fork, no running SAS session" );
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5843","OseController cannot fork, there is no server socket " );
       
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5851","ScoreContextListener no buildnum from SAS" );
    // 5847 links to socketAcceptTimeOutMs, while 5848 and 5856 both link to
    // connectReceiveTimeOutMs.
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5847","SAS took too long to connect to JVM " );
      imap.setPropName("5847", "socketAcceptTimeOutMs");
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5848","SAS took too long to respond during startup " );
      imap.setPropName("5848", "connectReceiveTimeOutMs");
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5849","IOException from SAS before connecting to JVM " );
    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5850","IOException from SAS during startup request for metadata " );

    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly,"5852","ScoreContextListener buildnum mismatch" );

    imap.put(OCT.Sco, OCS.Ini, OCL.LogOnly,"5855","unable to obtain metadata from ScoreEngine " );
    // 5854 is the only StateOnly entry in the registry.
    imap.put(OCT.Sco, OCS.Ini, OCL.StateOnly,"5854","no ScoreEngines were started" );
    
    
    imap.put(OCT.Sco, OCS.Cmd, OCL.LogOnly,"5860","ScoreEngine is not available for CMD transaction" );
    imap.put(OCT.Sco, OCS.Cmd, OCL.LogOnlyW,"5861","IOException encountered while waiting for SAS to respond to a CMD transaction" );
    imap.put(OCT.Sco, OCL.LogOnlyW,"5856","SocketTimeoutException waiting for scoring response" );
      imap.setPropName("5856", "connectReceiveTimeOutMs");
    imap.put(OCT.Sco, OCL.LogReject,"5857","SAS returned an error code " );
    // The only LogReprep entries are 5858, 5859, 5872 to 5874 and 5882 to 5884. 5862 below has the
    // same text as 5859 but is LogReject.
    imap.put(OCT.Sco, OCL.LogReprep,"5858","ScoreEngine set is empty " );
    imap.put(OCT.Sco, OCL.LogReprep,"5859","ScoreEngine is not available " );
    // Each code from 5870 to 5877 has a retry counterpart ten higher with the same OCL value, so
    // the pairs only stay parallel if both are edited together.
    imap.put(OCT.Sco, OCL.LogReprep,"5872","transaction contains unknown build number " );
    imap.put(OCT.Sco, OCL.LogReprep,"5873","no metadata returned from ScoreEngine " );
    imap.put(OCT.Sco, OCL.LogReprep,"5874","ScoreEngine not running " );                 
    imap.put(OCT.Sco, OCL.LogReprep,"5882","transaction contains unknown build number during retry " );
    imap.put(OCT.Sco, OCL.LogReprep,"5883","no metadata returned from ScoreEngine during retry " );
    imap.put(OCT.Sco, OCL.LogReprep,"5884","ScoreEngine not running during retry " );
    imap.put(OCT.Sco, OCL.LogReject,"5875",NOTE_OSE_MESSAGE_SIZE_MISMATCH);
    imap.put(OCT.Sco, OCL.LogReject,"5862","ScoreEngine is not available " );
    imap.put(OCT.Sco, OCL.LogOnly,"5863","ScoreEngine does not recognize SCC CMD code" );
    imap.put(OCT.Sco, OCL.LogOnly,"5864","ScoreEngine exec failed" );
    imap.put(OCT.Sco, OCL.LogReject,"5870","unable to contact ScoreEngine due to IOException " );
    imap.put(OCT.Sco, OCL.LogReject,"5871","transaction contains blank build number " );
    
    imap.put(OCT.Sco, OCL.LogReject,"5885","message size mismatch during retry" );
    
    imap.put(OCT.Sco, OCL.LogReject,"5880","unable to contact ScoreEngine during retry" );
    imap.put(OCT.Sco, OCL.LogReject,"5881","transaction contains blank build number during retry" );
    imap.put(OCT.Sco, OCL.LogReject,"5876",NOTE_OSE_MESSAGE_SAS_DEADEOF);
    imap.put(OCT.Sco, OCL.LogReject,"5877",NOTE_OSE_MESSAGE_SAS_DEAD);
    imap.put(OCT.Sco, OCL.LogReject,"5886","unexpected EOF  from SAS during retry" );
    imap.put(OCT.Sco, OCL.LogReject,"5887","no connection to SAS during retry" );
     
    // post processing
    imap.put(OCT.Pp, OCL.LogOnly,"7001", "unable to start transaction processor ");
    
    imap.put(OCT.Pp, OCL.LogOnly,"8001", "post processor error ");
   
    imap.put(OCT.Pp, OCL.LogOnlyW,"8002", "transaction does not qualify for an post processing queue ");
    imap.setPropName("8002", "ppQForceQualifyEnabled");
    
    // In 8003 to 8008 the odd codes name the primary queue and the even codes the secondary one.
    imap.put(OCT.Pp, OCL.LogOnly,"8007", "unable to start writing to queue");
    imap.put(OCT.Pp, OCL.LogOnly,"8008", "unable to start writing to secondary queue");
    imap.put(OCT.Pp, OCL.LogOnly,"8005", "unable to write to queue");
    imap.put(OCT.Pp, OCL.LogOnly,"8006", "unable to write to secondary queue");
    imap.put(OCT.Pp, OCL.LogOnly,"8003", "post process message failed");
    imap.put(OCT.Pp, OCL.LogOnly,"8004", "post process message failed on secondary");   
    imap.put(OCT.Pp,OCL.LogOnlyW,"8009", "memory queue size has exceeded high water mark");
            
    /* 
     * property configuration errors
     */            

    imap.put(OCT.Cp, OCS.Hid, OCL.Throw, "8301", "unrecognized task or property name ");
    imap.put(OCT.Cp, OCS.Hid, OCL.Throw, "8302", "no property name ");
    imap.put(OCT.Cp, OCS.Hid, OCL.Throw, "8303", "no property value ");
    imap.put(OCT.Cp, OCS.Hid, OCL.Throw, "8304", "unrecognized task or property name ");
    imap.put(OCT.Cp, OCS.Hid, OCL.Throw, "8305", "unrecognized property type ");
    imap.put(OCT.Cp, OCS.Hid, OCL.Throw, "8306", "unable to parse int value ");
    imap.put(OCT.Cp, OCS.Hid, OCL.Throw, "8307", "unable to parse long value ");
    imap.put(OCT.Cp, OCS.Hid, OCL.Throw, "8308", "unable to parse boolean value ");
                  
    imap.put(OCT.Non,OCS.Hid, OCL.Varies,"8507", "code7");
    imap.put(OCT.Non,OCS.Hid, OCL.Varies,"8508", "code8");
    imap.put(OCT.Non,OCS.Hid, OCL.Varies,"8509", "code9");
            
 
    /*   
     * 9yxx System infrastructure
     */
    imap.put(OCT.Sys, OCS.Ini, OCL.OptCount, "9203", "unable to parse transaction date value ");
    imap.put(OCT.Sys, OCL.LogOnlyI, "9201", "received ping from web app");
    imap.put(OCT.Sys, OCL.LogOnlyI, "9202", "received request for metrics from web app");
    // 9001 to 9006 are the only LogExit entries, and 9007 and 9024 to 9026 are the only LogAbort
    // ones.
    imap.put(OCT.Sys, OCS.Ini, OCL.LogExit, "9001", "unable to determine the configured server name ");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogExit, "9002", "unable to determine host name of the "+OMR);
    imap.put(OCT.Sys, OCS.Ini, OCL.LogExit, "9003", "unable to determine port number of the "+OMR);
    imap.put(OCT.Sys, OCS.Ini, OCL.LogExit, "9004", "unable to obtain database credentials from the " + OMR);
    imap.put(OCT.Sys, OCS.Ini, OCL.LogExit, "9005", "unable to obtain properties from the database");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogExit, "9006", "unable to obtain database connection properties" );
    imap.put(OCT.Sys, OCS.Ini, OCL.LogAbort, "9024", "directory not found ");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogAbort, "9025", "directory not readable ");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogAbort, "9026", "unable to connect ");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogAbort, "9007", "unable to start SAS ");
    // The text ends in a colon and two spaces, so with getMessage(code, info1, message) the
    // interface name follows after three spaces.
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnlyW, "9027", "waiting for ScoreEngine to start, interface:  ");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly, "9013", "SQLException getting tranid sequence increment ");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly, "9014", "ScoreEngine restart is in progress");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly, "9015", "ScoreEngine restart is incomplete ");

    // 9010 to 9012 all link to tranIdSchemaPrefix. 9010 is LogOnlyW and the other two are LogOnly.
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnlyW, "9010", "transaction identifier schema id prefix must be defined ");
      imap.setPropName("9010", "tranIdSchemaPrefix");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly, "9011", "transaction identifier schema id prefix must be 2 digits ");
      imap.setPropName("9011", "tranIdSchemaPrefix");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly, "9012","first digit of transaction identifier schema id prefix must be '0' ");
      imap.setPropName("9012", "tranIdSchemaPrefix");
    // 9051 and 9052 are OCT.Msg although they sit in the 9xxx system range.
    imap.put(OCT.Msg, OCS.Ini, OCL.LogOnly, "9051", "unable to start listener thread");
    imap.put(OCT.Msg, OCS.Ini, OCL.LogOnly, "9052", "unable to start listener thread due to IOException");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnlyW, "9102", "unable to obtain run state lock for the ScoreContext");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnlyW, "9103", "unable to obtain run state lock for the OseControllerContext");

    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly, "9021", "no value for required property ");
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly, "9022", "input " + NOTE_DEFMISSING);
    imap.put(OCT.Sys, OCS.Ini, OCL.LogOnly, "9023", "output interface connection definition is missing for ");
    // 9008, 9009 and 9101 use the NOTE_SU notes and the Mon setting. Each note ends in a space, so
    // a name passed as the message comes after it.
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnly, "9008", NOTE_SU_NO_HOSTPORT_FOUND_FOR);
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnly, "9009", NOTE_SU_LISTENERFAILEDTOSTART);
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnly, "9101", NOTE_SU_NO_PPTHREADS);
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnlyW, "9100", "unable to obtain run state lock for the OseConnector");

    // 9999 is the only Fatal entry, while 9998 and 9997 are LogOnly.
    imap.put(OCT.Sys, OCS.Mon, OCL.Fatal, "9999", "critical task fatal error");
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnly, "9998", "non critical task fatal error");
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnly, "9997", "runtime exceptions have occurred");
    // unthrottling
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnlyI,"9111", NOTE_UNTHROT_IFACE + "Input");
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnlyI,"9112", NOTE_UNTHROT_IFACE + "InputSaf");
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnlyI,"9113", NOTE_UNTHROT_IFACE + "InputBatch");

    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnlyI,"9131", NOTE_UNTHROT_IFACE + "Input");
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnlyI,"9132", NOTE_UNTHROT_IFACE + "InputSaf");
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnlyI,"9133", NOTE_UNTHROT_IFACE + "InputBatch");
    imap.put(OCT.Sys, OCS.Mon, OCL.LogOnlyI,"9114", NOTE_UNTHROT_IFACE + "AutoSafQ");

    // This is built last, after "0000" has been registered, so its message reads "0000 no reason "
    // and its info_1 is "0000". If it were created before that put, getMessage would find no entry
    // and use the placeholder text instead.
    objForComparison = new OseCodedException("0000");      
  }
   
  /**
   * Entries marked hidden or coding are listed only when verbose reports are on. Each line printed
   * is the code followed by its registered text.
   */
  public static void logErrorCodes() {
     // The verbose flag is read again for every key, so a change made while the loop runs affects
     // only the keys that follow.
     for (String key : imap.keySet()) {
       OseErrorCodeInfoSet.codeinfo i = imap.getinfo(key);
       if (!SystemContext.UseVerboseReports.get() && (i.isHidden() || i.isCoding()) ) {
         continue;
       }
       // imap.get(key) is the same lookup getMessage uses, so for a registered key each line
       // equals what getMessage(key) returns.
       System.out.println(key + " " + imap.get(key)); 
     }
   }
   
   /**
    * Uses the same filter as the standard-output version, but writes each line through LogHelper
    * to the given logger.
    */
   public static void logErrorCodes(Logger l) {
     for (String key : imap.keySet()) {
       OseErrorCodeInfoSet.codeinfo i = imap.getinfo(key);
       if (!SystemContext.UseVerboseReports.get() && (i.isHidden() || i.isCoding()) ) {
         continue;
       }
       // The line format is the same as in the standard-output version; only the destination
       // differs.
       LogHelper.logMessage(l, key + " " + imap.get(key)); 
     }
   }

  /**
   * Unlike logErrorCodes, this always skips hidden, coding and pumper entries, whatever the
   * verbose setting.
   */
  public static void logInfo() {
    for (String key : imap.keySet()) {
      OseErrorCodeInfoSet.codeinfo i = imap.getinfo(key);
      if (i.isHidden() || i.isCoding()
          || i.isPumper()) {
        continue;
      }
      System.out.println(i.toStringSimple()); 
    }
  }
  
  /**
   * No filtering is applied: every registered code is printed, including hidden, coding and pumper
   * entries.
   */
  public static void logInfoAll() {
    for (String key : imap.keySet()) {
      OseErrorCodeInfoSet.codeinfo i = imap.getinfo(key);
      String msg = i.toString(true, false);
      System.out.println(msg);
    }
  }
 
  
  /**
   * An unregistered code does not fail; it gets placeholder text instead. For example, "5501"
   * gives "5501 null request ", and an unregistered "1234" gives "1234  no error description found
   * for code ", with two spaces because the placeholder starts with one.
   */
  static String getMessage(String code) {
    String msg = imap.get(code);
    if (msg == null) {
      msg = " no error description found for code ";
    }
    return code + " " + msg;
  }
  /**
   * info1 goes between the code and the registered text. For example, ("5630","X") gives "5630 X
   * no DNX segment ". A null info1 is printed as "null" by string concatenation.
   */
  static String getMessage(String code, String info1) {
    String msg = imap.get(code);
    if (msg == null) {
      msg = " no error description found for code ";
    }
    return code + " " + info1 + " " + msg;
  }

  /**
   * The caller's message is added after the code, info and registered text, separated by one
   * space.
   */
  static String getMessage(String code, String info1, String message) {
    // This builds on the two-argument form. For example ("5630","X","more") gives "5630 X no DNX
    // segment  more", with two spaces because the registered text ends in one.
    String msg = getMessage(code, info1);
        return msg + " " + message;
  }

  /**
   * This is true for OseCodedException and any subclass, since isInstance accepts subclasses, and
   * false for null. It gives the same answer as an instanceof OseCodedException check.
   */
  static boolean isOseCodedException(Throwable t) {
    if (t != null && objForComparison.getClass().isInstance(t)) {
      return true;
    }
    return false;
  }
  
  /**
   * When no info value is given, info_1 defaults to "0000", the same string as the "no reason"
   * code.
   */
  public OseCodedException(String code) {
    // getMessage is static, which Java allows in the super call. The field initializers that set
    // error_code and info_1 to null run after super returns, so both are still null while
    // OseException's constructor runs.
    super(getMessage(code));
    error_code = code;
    info_1 = "0000";
  }

  /**
   * The info value is stored in info_1 and also written into the message text.
   */
  public OseCodedException(String code, String info1) {
    super(getMessage(code, info1));
    error_code = code;
    info_1 = info1;
  }

  /**
   * info1 is stored in info_1, but the extra message becomes part of the text only; no field keeps
   * it separately.
   */
  public OseCodedException(String code, String info1, String message) {
    super(getMessage(code, info1, message));
    error_code = code;
    info_1 = info1;
  }
  /**
   * The message is built the same way as in the three-argument form; the cause is passed on to the
   * superclass so the original exception stays attached.
   */
  public OseCodedException(String code, String info1, String message, Exception cause) {
    super(getMessage(code, info1, message), cause);
    error_code = code;
    info_1 = info1;
  }

  /*
   * classify SMH return codes and error reasons
   */
  public static boolean isWarn(String smh_rtn_code) {
    if (StringUtil.isEmpty(smh_rtn_code)) {
      return false;
    }
     // Only the exact two-character string "04" is a warning. Nothing is trimmed, so " 04" or "4"
     // gives false. equalsIgnoreCase behaves the same as equals here because the value is digits.
     if ("04".equalsIgnoreCase(smh_rtn_code)) {
       return true;
     }
    return false;
  }

  /**
   * This is the same test as isReject: only "12" counts, so the two methods always agree. An empty
   * code gives false.
   */
  public static boolean isError(String smh_rtn_code) {
    if (StringUtil.isEmpty(smh_rtn_code)) {
      return false;
    }
    
    if ("12".equalsIgnoreCase(smh_rtn_code)) {
      return true;
    }
    return false;
  }
  
  /**
   * This is the same test as isError: only "12" counts. Since isWarn accepts only "04", no code is
   * both a warning and a reject.
   */
  public static boolean isReject(String smh_rtn_code) {
    if (StringUtil.isEmpty(smh_rtn_code)) {
      return false;
    }
    if ("12".equalsIgnoreCase(smh_rtn_code)) {
      return true;
    }
    return false;
  }

  /**
   * A timeout is return code "04" together with reason "5220", the code registered above as
   * "transaction exceeded time limit". If either value is empty the answer is false. For example,
   * ("04","5220") gives true, while ("04","5858") and ("12","5220") give false.
   */
  public static boolean isTimeout(String smh_rtn_code, String smh_error_reason) {
    // Both values must be non-empty. A "04" code with an empty reason gives false here and in
    // isRetry, though isWarn still gives true for it.
    if (StringUtil.isEmpty(smh_rtn_code) || StringUtil.isEmpty(smh_error_reason)) {
      return false;
    }
     if ("04".equalsIgnoreCase(smh_rtn_code) && 
         "5220".equalsIgnoreCase(smh_error_reason)) {
       return true;
     }
    return false;
  }

  /**
   * Within return code "04", retry is the complement of isTimeout: any non-empty reason other than
   * "5220" counts. So for a non-empty reason, a "04" code makes exactly one of isTimeout and
   * isRetry true, and isWarn is true in both cases. For example, ("04","5858") gives true.
   */
  public static boolean isRetry(String smh_rtn_code, String smh_error_reason) {
    if (StringUtil.isEmpty(smh_rtn_code) || StringUtil.isEmpty(smh_error_reason)) {
      return false;
    }

    // The reason is compared whole and without trimming, so a padded value such as "5220 " is
    // treated as a retry, not a timeout.
    if ("04".equalsIgnoreCase(smh_rtn_code) &&
      !"5220".equalsIgnoreCase(smh_error_reason)) { 
     return true;
   }
   return false;
  }
}
