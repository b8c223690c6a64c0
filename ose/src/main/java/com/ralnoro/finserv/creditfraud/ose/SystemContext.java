/*
 * Holds process-wide settings as static fields, most of them Atomic wrappers, so a value set by
 * one thread is visible to others without locking; the simple getters just return the current
 * value. A few helpers act on these fields. computHashBucketValue maps a string to a bucket using
 * NumMehHashBuckets. setTranIdSeqIncrement replaces TranIdIncrement with an increment read from
 * the database through MehAccessInit. setTranIdSitePrefix admits only single-digit prefixes into
 * TranIdSitePrefix. No method here requires a call order, and until a setter runs each field keeps
 * the default given at its declaration.
 */
package com.ralnoro.finserv.creditfraud.ose;

import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehAccessInit;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionConstants;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class SystemContext
{
  /**
   * Shared log4j logger for the static methods of this class; setTranIdSitePrefix also checks its
   * trace and debug levels to decide whether to emit extra trace lines.
   */
  public static Logger log = Logger.getLogger( SystemContext.class );
  
  /**
   * Starts at 0 and is not changed anywhere in this class; other code reads and advances it
   * through the AtomicLong methods.
   */
  public static AtomicLong globalMessageId = new AtomicLong( 0 );
  /**
   * Bucket count used by the one-argument computHashBucketValue; changing it at run time changes
   * which bucket an existing string maps to.
   */
  public static AtomicInteger NumMehHashBuckets = new AtomicInteger( 1000 );
  
   
  /**
   * Reads NumMehHashBuckets at each call, so results follow any later change to the bucket count.
   */
  public static int computHashBucketValue( String value )
  {
    return computHashBucketValue( value, NumMehHashBuckets.get() );
  }
  /**
   * Java's % keeps the sign of the dividend, so the remainder lies in -(n-1)..n-1, and Math.abs
   * folds it into 0..n-1 for a positive numbuckets. Example: a hashCode of -2505 with 1000 buckets
   * gives -505, then 505, the same bucket as a hashCode of 2505. A numbuckets of 0 throws
   * ArithmeticException and a null value throws NullPointerException.
   */
  public static int computHashBucketValue( String value, int numbuckets )
  {
    return Math.abs( value.hashCode() % numbuckets );
  }
  
  /**
   * Synchronized on the class, so two concurrent calls cannot interleave their read and store. It
   * connects a new MehAccessInit on the given parameters, reads the sequence increment (passing
   * false), logs the old and new values, and stores the new one. If connect or the read throws,
   * the exception propagates before the set, so TranIdIncrement keeps its previous value.
   */
  public static synchronized void setTranIdSeqIncrement( DbParams db )
    throws SQLException, OseCodedException
  {
    MehAccessInit mehinit = new MehAccessInit( db );
    mehinit.connect();
    Integer metaincrval = mehinit.getSequenceIncrement( false );
    Integer curval = TranIdIncrement.get();
    log.info( "setting tranid increment to " + metaincrval + " from " + curval );
    TranIdIncrement.set( metaincrval );
  }
  
  
  /**
   * These fields are final, so callers change the text through set rather than by replacing the
   * reference. odrsegacros starts from a TransactionConstants default and the other three start as
   * a single space.
   */
  public static final AtomicReference<String> odrsegacros =
    new AtomicReference<String>( TransactionConstants.DEFAULT_ODR_ACROS );
  public static final AtomicReference<String> datasumacros = 
    new AtomicReference<String>(" ");
  public static final AtomicReference<String> obdeacros = 
    new AtomicReference<String>(" ");
  public static final AtomicReference<String> logacrosforerror = 
    new AtomicReference<String>(" ");
  
  
  
  /**
   * Stays at 1 until setTranIdSeqIncrement stores the value read from the database.
   */
  public static AtomicInteger TranIdIncrement = new AtomicInteger( 1 );
  
  public static AtomicInteger TranProcMaxLimitMs = new AtomicInteger( 15000 );

  public static AtomicReference<String> TranIdSitePrefix
    = new AtomicReference<String>( "00" );    // initial value of "00"
  
  /**
   * Returns the builder rather than a String, so each caller appends .toString() itself.
   */
  public static StringBuilder TranIdSitePrefixtoString() 
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "tranid site prefix=" );
    sb.append( TranIdSitePrefix.get() );
    return sb;
  }
   
  /**
   * Null or empty input skips the update and only the final trace line runs. A single digit is
   * left-padded to two characters, so "7" becomes "07". Any other non-empty value, such as "12" or
   * "A", is logged as an error and the current prefix is stored back unchanged.
   */
  public static void setTranIdSitePrefix( String prefix )
      throws UnsupportedEncodingException
  {
    // Computed once, so the extra trace lines appear when TraceInit is set or the logger is at
    // trace or debug level.
    boolean traceIt = TraceInit.get() || log.isTraceEnabled() || log.isDebugEnabled(); 
    if( StringUtil.isEmpty( prefix ) == false  )
    {
      if( traceIt )
        TraceHelper.trace( log, "initial " + TranIdSitePrefixtoString().toString() );
      // Starting from the current prefix means invalid input leaves the stored value unchanged.
      String useprefix = TranIdSitePrefix.get();  // done to prevent odd prefixes, default is "00"
      if( prefix.length() == 1 && StringUtil.isDigit( prefix ) )
        useprefix = "0" + prefix;
      else
        log.error( prefix + " is an invalid schema prefix" );
      if( traceIt )
        TraceHelper.trace( log, "atttempting to set schema prefix to :" + useprefix + ":" );
      // Runs on both branches; on the error branch it simply rewrites the existing value.
      TranIdSitePrefix.set( useprefix );
    }
    // Not guarded by traceIt, so this trace call runs for null, empty, valid and invalid input
    // alike.
    TraceHelper.trace( log, TranIdSitePrefixtoString().toString() );
  }

  
    
  /**
   * Off by default; getEnableTranIdTranslation reads it at each call.
   */
  public static final AtomicBoolean EnableTranIdTranslation = new AtomicBoolean( false );
  public static boolean getEnableTranIdTranslation() { return EnableTranIdTranslation.get(); }
  
  /**
   * Field name read through getTranIdSourceFieldName; the setter stores any string without checks,
   * null included.
   */
  public static final AtomicReference<String> TranIdSourceFieldName
    = new AtomicReference<String>("smh_client_tran_type");
  
  public static String getTranIdSourceFieldName() 
  {
    return TranIdSourceFieldName.get();
  }
  
  public static void setTranIdSourceFieldName( String fieldName )
  {
    TranIdSourceFieldName.set( fieldName );
  }
  
  /**
   * The setter stores any int without a range check.
   */
  public static final AtomicInteger TranIdSourceFieldBase
    = new AtomicInteger( 32 );   // defaults to space
  
  public static int getTranIdSourceFieldBase()
  {
    return TranIdSourceFieldBase.get();
  }
  
  public static void setTranIdSourceFieldBase( int base )
  {
    TranIdSourceFieldBase.set( base );
  }
  
  public static AtomicBoolean EnableMaintTran = new AtomicBoolean( true );
  public static boolean getEnableMaintTran() { return EnableMaintTran.get(); }

    
  /**
   * Masking is on by default, and both field lists start empty.
   */
  public static final AtomicBoolean MaskFieldValues = new AtomicBoolean( true );
  public static final AtomicReference<String> ObfuscateFieldsOn 
    = new AtomicReference<String>( "" ); 
  public static final AtomicReference<String> ObfuscateFieldsOff 
    = new AtomicReference<String>( "" ); 
  
  public static final AtomicBoolean EnableStubSegs = new AtomicBoolean( true );
  
  public static final AtomicBoolean SuspendOutput = new AtomicBoolean( false );
  
  public static final AtomicBoolean AutoSafOnInputQ = new AtomicBoolean( false );
  
  public static final AtomicLong AutoSafOnInputThresholdMs = new AtomicLong( 1000 );
  
  public static final AtomicReference<String> LogDir 
    = new AtomicReference<String>( "" ); 
  
  public static AtomicBoolean EnableSegsInOneTableV = new AtomicBoolean( true );
  public static AtomicBoolean EnableSegsInOneTableZ = new AtomicBoolean( true );
  
  public static AtomicBoolean EnableAutoStart = new AtomicBoolean( true );
  public static AtomicBoolean EnableAutoStop = new AtomicBoolean( false );
  
  public static AtomicBoolean SetRqoTranTime = new AtomicBoolean( true );
  
  public static AtomicBoolean StartReaders = new AtomicBoolean( true );
  public static AtomicBoolean StartCommand = new AtomicBoolean( true );
  
  public static AtomicBoolean MergeAccumForMetrics = new AtomicBoolean( false );
  
  public static AtomicBoolean EnableBlankKeyFields = new AtomicBoolean( false );
  public static boolean getEnableBlankKeyFields() { return EnableBlankKeyFields.get(); }
  
  
  /**
   * Kept private, unlike most fields here, so access goes only through the getter and setter pair.
   */
  private static final AtomicReference<String> ServerName
    = new AtomicReference<String>( "" );
  public static String getServerName() { return ServerName.get(); }
  public static void  setServerName( String serverName ) { ServerName.set( serverName );}  
  
  private static final AtomicReference<String> ServerAppName
    = new AtomicReference<String>( "" );
  public static String getServerAppName() { return ServerAppName.get(); }
  public static void  setServerAppName( String appName ) { ServerAppName.set( appName );}
  
  private static final AtomicReference<String> ServerAppInfo
    = new AtomicReference<String>( "" );
  public static String getServerAppInfo() { return ServerAppInfo.get(); }
  public static void  setServerAppInfo( String appInfo ) { ServerAppInfo.set( appInfo );}
  
  private static String ServerInstId = "0" ;
  public static String getServerInstId() { return ServerInstId; }
  public static void   setServerInstId( String instId ) { ServerInstId = instId; }
  
  public static AtomicBoolean EnableSelectMultiV = new AtomicBoolean( false );
  public static AtomicBoolean EnableSelectMultiUnionV = new AtomicBoolean( false );
  public static AtomicBoolean EnableSelectMultiZ = new AtomicBoolean( false );
  public static AtomicBoolean EnableSelectMultiUnionZ = new AtomicBoolean( false );
  
  public static AtomicBoolean EnableMeas = new AtomicBoolean( true );
  public static boolean getEnableMeas() { return EnableMeas.get(); }
  public static AtomicBoolean EnableMeasPerConn = new AtomicBoolean( false );
  public static boolean getEnableMeasPerConn() { return EnableMeasPerConn.get(); }

  public static final AtomicBoolean EnableMeasCompression = new AtomicBoolean( true );
  public static final AtomicBoolean EnableMeasTranDet = new AtomicBoolean( false );
  
  public static AtomicBoolean LogPerfData = new AtomicBoolean( true );
  public static AtomicBoolean LogPerfDataPerTran = new AtomicBoolean( false );
  public static boolean getEnableLogPerfData() { return LogPerfData.get(); }
  
  
  /**
   * The no-argument AtomicBoolean constructor starts at false, so this flag and the trace flags
   * below it are off until set.
   */
  public static AtomicBoolean EnableTranCounts = new AtomicBoolean();
  public static boolean getEnableTranCounts() { return EnableTranCounts.get(); }
  
  public static AtomicBoolean TraceLifecycle = new AtomicBoolean();
  public static boolean getTraceLifeCycle() { return TraceLifecycle.get(); }
  
  public static AtomicBoolean StubSASSocket = new AtomicBoolean();
  public static boolean getStubSASSocket() { return StubSASSocket.get(); }
  
  public static AtomicBoolean UseVerboseReports = new AtomicBoolean( false );
  public static boolean getUseVerboseReports() { return UseVerboseReports.get(); }
  
  public static AtomicBoolean TraceMsgOpenClose = new AtomicBoolean();
  public static boolean getTraceMsgOpenClose() { return TraceMsgOpenClose.get(); }
  
  
  public static AtomicBoolean TraceDbOpenClose = new AtomicBoolean();
  public static boolean getTraceDbOpenClose() { return TraceDbOpenClose.get(); }
  
  public static AtomicBoolean TraceInit = new AtomicBoolean();
  public static boolean getTraceInit() { return TraceInit.get();}
  public static void setTraceInit( boolean enabled ) { TraceInit.set( enabled ); }
  
  public static AtomicBoolean TraceParam = new AtomicBoolean();
  public static boolean getTraceParam() { return TraceParam.get();}
  public static void setTraceParam( boolean enabled ) { TraceParam.set( enabled ); }
  
   
  public static AtomicBoolean TraceMetadata = new AtomicBoolean();
  public static boolean getTraceMetadata() { return TraceMetadata.get(); }
  
  public static AtomicBoolean TraceMetadataIO = new AtomicBoolean();
  public static boolean getTraceMetadataIO() { return TraceMetadataIO.get(); }
  
  public static AtomicBoolean TraceParser = new AtomicBoolean();
  public static boolean getTraceParser() { return TraceParser.get(); }
  
  public static AtomicBoolean TracePostProc = new AtomicBoolean();
  public static boolean getTracePostProc() { return TracePostProc.get(); }
  
  
  public static AtomicBoolean TraceErrorInstance = new AtomicBoolean();
  public static boolean getTraceErrorInstance() {return TraceErrorInstance.get(); }
  
  public static AtomicBoolean TraceErrorHandling = new AtomicBoolean();
  public static boolean getTraceErrorHandling() { return TraceErrorHandling.get(); }
  
  public static final AtomicBoolean CountAllErrors = new AtomicBoolean( false );  
  public static boolean getCountAllErrors() {return CountAllErrors.get(); }
  
  public static AtomicBoolean TraceRecovery = new AtomicBoolean();
  public static boolean getTraceRecovery() { return TraceRecovery.get(); }
  
  public static AtomicBoolean LogInstance = new AtomicBoolean();
  public static boolean getLogInstance() { return LogInstance.get(); }
  
  public static AtomicBoolean LogStackTrace = new AtomicBoolean();
  public static boolean getLogStackTrace() { return LogStackTrace.get(); }
  
    
  public static AtomicBoolean TraceInstance = new AtomicBoolean();
  public static boolean getTraceInstance() { return TraceInstance.get(); }
  
  public static AtomicBoolean TraceVSeg = new AtomicBoolean();
  public static boolean getTraceVSeg() { return TraceVSeg.get(); }
  
  public static AtomicBoolean TraceBytesOnError = new AtomicBoolean();
  public static boolean getTraceBytesOnError() { return TraceBytesOnError.get(); }
  
  public static AtomicBoolean TraceSAS = new AtomicBoolean();
  /**
   * Unlike TraceSAS, this flag has no getter and is read through the field itself.
   */
  public static AtomicBoolean TraceSASAdmin = new AtomicBoolean( false );
  public static boolean getTraceSAS() { return TraceSAS.get(); }
  
  public static final AtomicBoolean TraceConsole = new AtomicBoolean();
  
  
  public static final AtomicLong UnCaughtExceptionCount = new AtomicLong( 0 );
  /**
   * Returns the count as it stood just before it is reset to zero.
   */
  public static final long clearUncaughtExceptionCount()
  {
    long l = UnCaughtExceptionCount.get();
    UnCaughtExceptionCount.set( 0 );
    return l;
  }
}
