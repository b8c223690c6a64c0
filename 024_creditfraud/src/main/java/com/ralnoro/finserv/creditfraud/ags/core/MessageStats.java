/*
 * Collects per-processor timing and counting statistics for the alert engine's message pipeline
 * and formats them for logs and monitoring. A message processor calls the set*Done methods in
 * pipeline order on one instance. The read methods stamp times into instance cache fields, and
 * setSasToJavaDone moves them into an AGSTranStats object stored in the transaction map under
 * "transactionStats". Later calls stamp that object, and setAwaitWriterDone turns the elapsed
 * times between stamps into running totals. Static methods then add up or print these totals
 * across processors, using stat name lists that the first constructed instance loads from
 * properties.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ibm.mq.MQException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.data.TransactionData;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.startup.ThreadPool;
import com.ralnoro.finserv.creditfraud.ags.util.BinaryUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

 /**
  * MessageStats.java keeps track of all stats produced by a 
  * MessageProcessor
  */

public class MessageStats implements Constants 
{   
    /**
     * When false, every set* method returns at once, so no timestamps or counters change.
     */
    boolean shouldInstrument;
    /**
     * Upper bound, in ms from read to alert processing, for an alert to count toward
     * alertTargetCount; property default 90000.
     */
    long alertTargetMilliseconds;
    /**
     * Upper bound, in ms from read to writer completion, for a transaction to count toward
     * tranTargetCount; property default 10.
     */
    long transactionTargetMilliseconds;
    /**
     * Milliseconds added to the times that come from the mainframe (message put time and
     * srp_timestamp_4) so they line up with the local clock.
     */
    long mainframeClockAdjustment;
    /**
     * Prefix for log lines and the PROCESSOR_NAME entry of convertToMap.
     */
    String processorName;        
    /**
     * When true, each finished transaction's stamps are checked by
     * AGSTranStats.validateAndComplain.
     */
    boolean validatePerformanceStats;

    /**
     * For each entry of the ags_timestamps property, an index into tranStatsDeclaredFields, or -1
     * for an unknown name; entry i is copied to transaction key cmx_timestamp_(i+1).
     */
    static int[] persistedTimestampFieldNumbers;
    /**
     * Reflected fields of AGSTranStats, cached once; the indices in persistedTimestampFieldNumbers
     * refer to positions in this exact array.
     */
    static Field[] tranStatsDeclaredFields;

    // Temps that cache data between ranges of Time Capture methods

    long cacheEnqueueMessageDone;
    /**
     * These hold the current message's read-stage stamps from the read call until setSasToJavaDone
     * copies them, after which they are cleared to 0.
     */
    long cachePrepReadDone;
    long cacheReadMessageDone;
    long cachePrepUnsafDone;
    long cacheUnsafMessageDone;
    
    /**
     * Set by setAlertPrepDone and reset to 0 after one setWriteAlertDone, so each prep time is
     * counted only once.
     */
    long tempAlertPrepDone;
    long tempPrepSafDone;
    /**
     * Alerts written for the current transaction; reset in setCheckAlertDone and copied into its
     * stats in setProcAlertDone.
     */
    long tempAlertCount;

    // Message Processor Statistics

    volatile long delayMessageMsec;
    /**
     * Each *Msec total adds the positive gaps between two stamps of finished transactions; a gap
     * is skipped when either stamp is 0 or the difference is not positive.
     */
    volatile long awaitAgsMsec;
    volatile long awaitDequeueMsec;
    volatile long awaitInsafMsec;
    volatile long awaitUnsafMsec;
    volatile long lookupDemogMsec;
    volatile long runRulesMsec;
    volatile long xferSasMsec;            
    volatile long checkAlertMsec;
    volatile long lookupGmtMsec;
    volatile long procAlertMsec;
    volatile long buildBatchMsec;
    volatile long awaitWriterMsec;

    /**
     * readCount grows on each read, procCount only when a transaction finishes in
     * doEndOfTransactionProcessing.
     */
    volatile long readCount;
    volatile long procCount;
    volatile long tranAlertCount;
    volatile long totalAlertCount;
    volatile long totalAlertMsec;
    volatile long newAlertCount;
    volatile long newAlertMsec;
    volatile long updateAlertCount;
    volatile long updateAlertMsec;
    volatile long firedAlertCount;
    volatile long lookupGmtCount;
    volatile long writeTranCount;
    volatile long writeTranMsec;
    volatile long writeEtlCount;
    volatile long writeEtlMsec;

    /**
     * Messages stored away (SAF) and the time spent doing so, summed per batch.
     */
    volatile long safMessageCount;
    volatile long safMessageMsec;

    /**
     * Messages read back from SAF and the time from prep to restore.
     */
    volatile long unsafMessageCount;
    volatile long unsafMessageMsec;

    /**
     * Counts of alerts and transactions that met their millisecond targets.
     */
    volatile long alertTargetCount;
    volatile long tranTargetCount;

    private static final Logger log = LogManager.getLogger(MessageStats.class,LogManager.LogComponent.MESSAGEPROC);           
    /**
     * Set once at class load to that moment minus 24 hours; OSE times before it are treated as
     * missing.
     */
    private static long EARLIEST_LEGAL_OSE_TIMESTAMP = new java.util.Date().getTime() - (24 * 60 * 60 * 1000);

    /**
     * Static, so each new instance's init replaces it, and the static getServerStats uses
     * whichever was set last.
     */
    private static PropertyHelper propHelper;
    
    /**
     * Cap on detailed validation complaints per instance.
     */
    private static final int BAD_STAT_MESSAGE_LIMIT = 64;
    /**
     * Shared across all instances; limits writer error log lines to WRITER_ERROR_MESSAGE_LIMIT.
     */
    private static volatile int writerErrorMessageCount = 0;
    private static final int WRITER_ERROR_MESSAGE_LIMIT = 50;
    
    /**
     * Shared across all instances; limits SAF timestamp error log lines.
     */
    private static volatile int safErrorMessageCount = 0;
    private static final int SAF_ERROR_MESSAGE_LIMIT = 50;
    
    /**
     * Offset used by the conversions between Java milliseconds and the mainframe microseconds
     * stored in safed messages.
     */
    private static final long MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970 = 1375609856;
    
    /**
     * Incremented for each transaction whose stamps fail validation; once it passes
     * BAD_STAT_MESSAGE_LIMIT, validation stops for this instance.
     */
    volatile long tranStatsBadMessageCount = 0;

    /**
     * Snapshot of every counter and total as boxed Long values keyed by field name, plus
     * PROCESSOR_NAME; its key set also defines the legal process stat names used by the monitor
     * lists.
     */
    Map convertToMap() 
    {
        Map statMap = new HashMap();

        statMap.put("PROCESSOR_NAME",processorName);

        statMap.put("delayMessageMsec",new Long(this.delayMessageMsec));
        statMap.put("awaitAgsMsec",new Long(this.awaitAgsMsec));
        statMap.put("awaitDequeueMsec",new Long(this.awaitDequeueMsec));
        statMap.put("awaitInsafMsec",new Long(this.awaitInsafMsec));
        statMap.put("awaitUnsafMsec",new Long(this.awaitUnsafMsec));
        statMap.put("lookupDemogMsec",new Long(this.lookupDemogMsec));
        statMap.put("runRulesMsec",new Long(this.runRulesMsec));
        statMap.put("xferSasMsec",new Long(this.xferSasMsec));            
        statMap.put("checkAlertMsec",new Long(this.checkAlertMsec));
        statMap.put("lookupGmtMsec",new Long(this.lookupGmtMsec));
        statMap.put("procAlertMsec",new Long(this.procAlertMsec));
        statMap.put("buildBatchMsec",new Long(this.buildBatchMsec));
        statMap.put("awaitWriterMsec",new Long(this.awaitWriterMsec));

        statMap.put("readCount",new Long(this.readCount));
        statMap.put("procCount",new Long(this.procCount));
        statMap.put("tranAlertCount",new Long(this.tranAlertCount));
        statMap.put("totalAlertCount",new Long(this.totalAlertCount));
        statMap.put("totalAlertMsec",new Long(this.totalAlertMsec));
        statMap.put("newAlertCount",new Long(this.newAlertCount));
        statMap.put("newAlertMsec",new Long(this.newAlertMsec));
        statMap.put("updateAlertCount",new Long(this.updateAlertCount));
        statMap.put("updateAlertMsec",new Long(this.updateAlertMsec));
        statMap.put("firedAlertCount",new Long(this.firedAlertCount));
        statMap.put("lookupGmtCount",new Long(this.lookupGmtCount));
        statMap.put("writeTranCount",new Long(this.writeTranCount));
        statMap.put("writeTranMsec",new Long(this.writeTranMsec));
        statMap.put("writeEtlCount",new Long(this.writeEtlCount));
        statMap.put("writeEtlMsec",new Long(this.writeEtlMsec));

        statMap.put("safMessageCount",new Long(this.safMessageCount));
        statMap.put("safMessageMsec",new Long(this.safMessageMsec));

        statMap.put("unsafMessageCount",new Long(this.unsafMessageCount));
        statMap.put("unsafMessageMsec",new Long(this.unsafMessageMsec));

        statMap.put("alertTargetCount",new Long(this.alertTargetCount));
        statMap.put("tranTargetCount",new Long(this.tranTargetCount));

        return statMap;
    }
    /**
     * Throws ServiceException when the property helper cannot be obtained or no configured monitor
     * stat name is legal.
     */
    public MessageStats (boolean shouldInstrument,String processorName) throws ServiceException
    {
        init(shouldInstrument,processorName);        		
    }

    /**
     * Reads the target and clock-adjustment properties for this instance, and fills the static
     * reflection caches and monitor name lists only if they are still null, so later instances
     * reuse what the first one built.
     */
    private synchronized void init (boolean shouldInstrument,String processorName) throws ServiceException
    {
        // Overwrites the shared static helper; getServerStats reads it later.
        propHelper = ServiceFactory.getInstance().getPropertyHelper();     
        this.processorName = processorName;
        this.shouldInstrument = shouldInstrument;

        if (shouldInstrument)
            log.info(processorName + ": Process has been instrumented for performance metrics");

        // Defaults apply when a property is absent: 90000 ms alert target, 10 ms transaction
        // target, no clock adjustment.
        alertTargetMilliseconds = propHelper.getNumericProperty("ags_alert_target_milliseconds",90000);
        transactionTargetMilliseconds = propHelper.getNumericProperty("ags_transaction_target_milliseconds",10);
        mainframeClockAdjustment = propHelper.getNumericProperty("ags_mainframe_clock_adjustment",0);
        
        // The field array must be assigned before getFieldNumbers runs, because that method
        // searches tranStatsDeclaredFields by name.
        if (MessageStats.tranStatsDeclaredFields == null)
        {
            AGSTranStats tranStats = new AGSTranStats();
            MessageStats.tranStatsDeclaredFields = tranStats.getDeclaredFields();
			// A space-separated list of AGSTranStats field names, e.g. "prepReadDone
			// sasToJavaDone" gives the indices of those two fields, persisted as cmx_timestamp_1
			// and cmx_timestamp_2.
			MessageStats.persistedTimestampFieldNumbers = tranStats.getFieldNumbers(propHelper.getProperty("ags_timestamps"));
        }

        // Only the exact text "true", in any case, turns on validation.
        if ("true".equalsIgnoreCase(propHelper.getProperty("ags_internal_validate_performance_stats")))
        {
            log.warn(processorName + ": *** *** *** ACTIVITY MONITOR VALIDATOR IS ACTIVE BECAUSE ags_internal_validate_performance_stats IS TRUE *** *** ***");
            validatePerformanceStats = true;
        
        }

        // barNames doubles as the flag that the static name lists were built.
        if (barNames == null)
        {
            // getFields returns public fields, including constants inherited through the
            // implemented Constants interface, which is where the AGS_PERFORMANCE_SERVER_STAT_
            // values come from.
            Field[] fieldlist = this.getClass().getFields();
            legalServerStatNames = new HashSet();
            
            try
            {
                for (int i=0;i < fieldlist.length;i++)
                {
                    // Each matching constant's value, not its field name, becomes a legal server
                    // stat name.
                    if (fieldlist[i].getName().startsWith("AGS_PERFORMANCE_SERVER_STAT_"))
                        legalServerStatNames.add(fieldlist[i].get(this));
                }
            }
            catch (Throwable th)
            {
                String msg = "Exception attempting to load list of legal server stats: " + th + th.getMessage();
                log.error(processorName + ": " + msg);
                throw new ServiceException(msg);
            }

            log.info(processorName + ": Available monitor stats (config and gauge) for version of $Date: 2011/11/07 20:56:03 $ are: " + legalServerStatNames);

            // Taken from this instance's map, so PROCESSOR_NAME and every counter key are legal
            // process stat names.
            legalProcessStatNames = convertToMap().keySet();

            log.info(processorName + ": Available monitor stats (counters, rates, and bars) are: " + legalProcessStatNames);
                    
            // Bars, counters and rates must name process stats, while gauges and config must name
            // server stats from getServerStats; each list falls back to its default string when
            // its property is empty.
            barNames     = getMonitorStatNames(AGS_MONITOR_BAR_NAMES,BAR_NAMES,legalProcessStatNames);
            counterNames = getMonitorStatNames(AGS_MONITOR_COUNTER_NAMES,COUNTER_NAMES,legalProcessStatNames);
            gaugeNames   = getMonitorStatNames(AGS_MONITOR_GAUGE_NAMES,GAUGE_NAMES,legalServerStatNames);
            rateNames    = getMonitorStatNames(AGS_MONITOR_RATE_NAMES,RATE_NAMES,legalProcessStatNames);
            configNames  = getMonitorStatNames(AGS_MONITOR_CONFIG_NAMES,CONFIG_NAMES,legalServerStatNames);

            // Show uscAvailable and useTestService in the config stats only when they differ from their defaults

            String uscAvailableStr = propHelper.getProperty("ags_internal_usc_available");
            // An empty property counts as true for uscAvailable and false for useTestService, so
            // each is added to the config list only when set to the non-default value.
            boolean uscAvailable = (StringUtil.isEmptyIgnoreSpace(uscAvailableStr)?true:Boolean.valueOf(uscAvailableStr).booleanValue());
            String useTestServiceStr = propHelper.getProperty("ags_internal_use_test_service");
            boolean useTestService = (StringUtil.isEmptyIgnoreSpace(useTestServiceStr)?false:Boolean.valueOf(useTestServiceStr).booleanValue());
               
           // Rebuilding the array through a list appends the extra name while keeping the
           // configured order.
           if (!uscAvailable) {
                List configList = new ArrayList();
                configList.addAll(Arrays.asList(configNames));
                configList.add("uscAvailable");

                configNames = (String[])(String[]) configList.toArray(new String[0]);
            }
               
           if (useTestService) {
                List configList = new ArrayList();
                configList.addAll(Arrays.asList(configNames));
                configList.add("useTestService");

                configNames = (String[])(String[]) configList.toArray(new String[0]);
            }
        }
    }

    /**
     * Takes effect on the next set* call; stamps already cached or stored are kept.
     */
    public void setShouldInstrument(boolean shouldInstrument)
    {
        this.shouldInstrument = shouldInstrument;
    }

    /**
     * Marks when the processor began waiting for its next message; the read methods rely on it for
     * the wait-to-dequeue split.
     */
    void setPrepReadDone()
    {
        if (shouldInstrument == false) return;
        cachePrepReadDone = System.currentTimeMillis();        
    }
    
    // Read of a normal (non-SAF) transaction

    void setReadMessageDone(GregorianCalendar messagePutDateTime)
    {
        // For a normal read, enqueue time is the message put time shifted by
        // mainframeClockAdjustment.
        if (shouldInstrument == false) return;
        readCount++;

        long now = System.currentTimeMillis();
       
        cacheEnqueueMessageDone = messagePutDateTime.getTimeInMillis() + mainframeClockAdjustment;
        // With read, prep-unsaf and unsaf all equal to now, awaitInsafMsec and awaitUnsafMsec gain
        // 0 for this transaction.
        cacheReadMessageDone = now;  cachePrepUnsafDone = now;  cacheUnsafMessageDone = now;  // Collapse time range for normal transactions, leaving real time for SAF     
    }

    // Read of a message about to be safed: the timestamps are cached in the safed message itself

    void setReadMessageDoneBeforeSafing(byte[] message,GregorianCalendar messagePutDateTime) 
    {
        // Runs before a message is stored away; the enqueue, prep-read and read stamps travel
        // inside the message bytes because the cache is cleared when the SAF batch finishes.
        if (shouldInstrument == false) return;
        readCount++;

        // Set end of read time (end of prep to read time must have previously been set)

        long now = System.currentTimeMillis();
        
        // Computed before any check so it can be written into the message.
        long queueEntryTime = messagePutDateTime.getTimeInMillis() + mainframeClockAdjustment;        
        
        cacheReadMessageDone = now;

        // The long year timestamps are in mainframe microseconds after 01JAN1900

        byte[] bytes = new byte[8];
        
        // Shorter messages carry no room for the stamps and are left untouched.
        if (message.length > 256)
        {
            try
            {
                // The 8 bytes at offset 118, decoded with the message's own encoding, must equal
                // "00000201" before anything is written.
                System.arraycopy(message,118,bytes,0,8);
                String srpSegIdVersion = new String(bytes,TransactionData.getEncoding(message));

                if ("00000201".equals(srpSegIdVersion) == false)
                    throw new Exception("SRP_SEG_ID_VERSION not in message at offset 118 Message:\n" + StringUtils.toHex(message,0,150));                        

                // The three stamps are written as 8-byte values at offsets 256, 264 and 272, the
                // same offsets setUnsafMessageDone reads back.
                bytes = BinaryUtil.toByteArray(getMainframeTimeInMicroSeconds(queueEntryTime));
                System.arraycopy(bytes,0,message,256,8);

                bytes = BinaryUtil.toByteArray(getMainframeTimeInMicroSeconds(cachePrepReadDone));
                System.arraycopy(bytes,0,message,264,8);

                bytes = BinaryUtil.toByteArray(getMainframeTimeInMicroSeconds(cacheReadMessageDone));
                System.arraycopy(bytes,0,message,272,8);
            }
            catch (Throwable t)
            {
                // Any failure, including a wrong version string or a message too short for a copy,
                // is only logged, at most SAF_ERROR_MESSAGE_LIMIT times across all instances.
                if (++safErrorMessageCount <= SAF_ERROR_MESSAGE_LIMIT)
                    log.error("Error attempting to preserve performance metrics over SAF: bytes=" + StringUtils.toHex(bytes) + t + "\n" + StringUtils.getPartialStackTrace(t));
            }
        }
    }

    /**
     * Start of a SAF batch; setSafMessageDone measures from this stamp.
     */
    void setPrepSafDone()
    {
        if (shouldInstrument == false) return;
        tempPrepSafDone = System.currentTimeMillis();   
    }
    
    /**
     * Adds the whole batch to safMessageCount but the batch's elapsed time only once, e.g. 20
     * messages stored in 150 ms add 20 and 150.
     */
    void setSafMessageDone(int batchSize)
    {
        if (shouldInstrument == false) return;
        safMessageCount += batchSize;
        
        long now = System.currentTimeMillis();
 
        // Skipped when setPrepSafDone was not called since the last batch, since tempPrepSafDone
        // is then 0.
        if ((tempPrepSafDone > 0) && ((elapsed = now - tempPrepSafDone) > 0))
            safMessageMsec += elapsed;

        // The read stamps of safed messages now live in their bytes, so the cache is cleared for
        // the next message.
        tempPrepSafDone = 0;	
        clearLocalTransactionTimestampCache();
    }
    
    // Read of an unsafed (SAF) message: restores the timestamps cached in the message

    void setUnsafMessageDone(GregorianCalendar messagePutDateTime,byte[] message) 
    {
        // Restores the stamps that setReadMessageDoneBeforeSafing wrote into the message, and
        // times the read back out of SAF.
        if (shouldInstrument == false) return;
        unsafMessageCount++;

        long now = System.currentTimeMillis();
        
        // The prep-read time of this SAF read becomes the start of the unsaf wait, captured before
        // the restore overwrites cachePrepReadDone.
        cachePrepUnsafDone = cachePrepReadDone;       
        
        // The long year timestamps are in mainframe microseconds after 01JAN1900

        if (message.length > 256)
        {
           // Each 8-byte value goes through getJavaTimeInMilliseconds; for messages of 256 bytes
           // or fewer the cache keeps its current values.
           cacheEnqueueMessageDone = getJavaTimeInMilliseconds(BinaryUtil.toLong(message,256));
           cachePrepReadDone = getJavaTimeInMilliseconds(BinaryUtil.toLong(message,264));
           cacheReadMessageDone = getJavaTimeInMilliseconds(BinaryUtil.toLong(message,272));
        }
        
        cacheUnsafMessageDone = now;   
        
        // The unsaf wait cannot start before the original read, e.g. prep 5000 and restored read
        // 4000 keep 5000, and an unsaf at 5030 adds 30 ms.
        if (cachePrepUnsafDone < cacheReadMessageDone)
            cachePrepUnsafDone = cacheReadMessageDone;

        if ((elapsed = cacheUnsafMessageDone - cachePrepUnsafDone) > 0)
           unsafMessageMsec += elapsed;
    }
    
    // Moves the cached read timestamps and the SAS timestamps into the transaction's stats

    void setSasToJavaDone(TransactionProcData tpd)
    {
        // Must run after the read methods for this message and before any other per-transaction
        // stamp, because it creates the stats object they fetch from the transaction.
        if (shouldInstrument == false) return;
        long now = System.currentTimeMillis();

        Map transaction = tpd.transaction;
        // A new object per transaction, so stamps from one transaction never leak into the next.
        AGSTranStats tranStats = new AGSTranStats();
        
        // Called while the cache still holds this message's read time, which
        // getOseProcessDoneFromTransaction uses as an upper bound.
        tranStats.oseProcessDone    = getOseProcessDoneFromTransaction(transaction);                    
 
        // Copies all cached read-stage stamps; a normal read and a SAF read fill the same fields.
        tranStats.enqMessageDone    = cacheEnqueueMessageDone;
        tranStats.prepReadDone      = cachePrepReadDone;
        
        tranStats.readMessageDone   = cacheReadMessageDone;
        tranStats.prepUnsafDone     = cachePrepUnsafDone;
        tranStats.unsafMessageDone  = cacheUnsafMessageDone;

 
        // These three stamps come from Date values placed in the transaction by the rules stage; a
        // missing field gives 0.
        tranStats.parseMessageDone  = getDateFromTransaction(transaction,"cmx_age_read_done_timestamp");
        tranStats.lookupDemogDone   = getDateFromTransaction(transaction,"cmx_age_prep_done_timestamp");
        tranStats.runRulesDone      = getDateFromTransaction(transaction,"cmx_age_rules_done_timestamp");
    
        tranStats.sasToJavaDone     = now;
        
        // Later set*Done methods cast this entry, so they need this method to have run first for
        // the same transaction map.
        transaction.put("transactionStats",tranStats);  

        // Clearing means a later message that skips a read step shows 0 for it rather than stale
        // times.
        clearLocalTransactionTimestampCache();
    }
 
    /**
     * Also resets the per-transaction alert counter that setWriteAlertDone increments.
     */
    void setCheckAlertDone(Map transaction)
    {
        if (shouldInstrument == false) return;
        long now = System.currentTimeMillis();
        
        AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
        tranStats.checkAlertDone = now;
        tempAlertCount = 0;    
    } 

    void setPrepGmtDone(Map transaction)
    {
        if (shouldInstrument == false) return;
        long now = System.currentTimeMillis();
        
        AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
        tranStats.prepGmtDone = now; 
    }

    /**
     * lookupGmtCount counts lookups even when no setPrepGmtDone stamp exists for the elapsed time.
     */
    void setLookupGmtDone(Map transaction)
    {
        if (shouldInstrument == false) return;
        lookupGmtCount++;
        
        long now = System.currentTimeMillis();
        
        AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
        tranStats.lookupGmtDone = now;  
    }

    void setAlertPrepDone()
    {
        if (shouldInstrument == false) return;       	
        long now = System.currentTimeMillis(); tempAlertPrepDone = now;
    }

    // Counts each alert written and, if an alert prep time was set, its duration
    
    void setWriteAlertDone(boolean createdNewAlert)
    {
        // Counts every alert, but adds time only when setAlertPrepDone ran since the previous
        // alert, e.g. prep at 100 and write at 130 add 30 ms to totalAlertMsec and to the new or
        // update total.
        if (shouldInstrument == false) return;       	

        tempAlertCount++;   totalAlertCount++;

        if (createdNewAlert)
           newAlertCount++;   
        else
           updateAlertCount++;

        if (tempAlertPrepDone > 0)
        {
            long now = System.currentTimeMillis(); long deltaMsecs = (now - tempAlertPrepDone);
            totalAlertMsec += deltaMsecs;

            if (createdNewAlert)
                newAlertMsec += deltaMsecs;
            else
                updateAlertMsec += deltaMsecs;

            tempAlertPrepDone = 0;
        }
    }
    
    /**
     * Copies the alert count gathered since setCheckAlertDone into the transaction's stats for
     * end-of-transaction totals.
     */
    void setProcAlertDone(Map transaction)
    {
        if (shouldInstrument == false) return;
        long now = System.currentTimeMillis();
        
        AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
        tranStats.procAlertDone = now;
        tranStats.alertCount = tempAlertCount;
    }
    
    /**
     * All transactions in the batch get the same stamp.
     */
    void setBuildBatchDone(List<TransactionProcData> batch)
    {
        if (shouldInstrument == false) return;
        long now = System.currentTimeMillis();

        Iterator<TransactionProcData> it = batch.iterator();

        while (it.hasNext())
        {
            Map transaction = it.next().transaction;
        
            AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
            tranStats.buildBatchDone = now;
        }  
    }
    
    /**
     * The last per-transaction stamp; after stamping, every transaction in the batch is totaled.
     */
    void setAwaitWriterDone(List<TransactionProcData> batch)
    {
        if (shouldInstrument == false) return;
        long now = System.currentTimeMillis();
        
        Iterator<TransactionProcData> it = batch.iterator();

        while (it.hasNext())
        {
            Map transaction = it.next().transaction;
        
            AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
            tranStats.awaitWriterDone = now;
        }  

        // Must come after the stamp loop so awaitWriterDone is set when the gaps are computed.
        doEndOfTransactionProcessing(batch);
    }

    private void doEndOfTransactionProcessing(List<TransactionProcData> batch)
    {
        if (shouldInstrument == false) return;

        Iterator<TransactionProcData> it = batch.iterator();

        while (it.hasNext())
            doEndOfTransactionProcessing((it.next()).transaction);
    }

    // Must follow the accumulation of all the stats for this transaction in this and preceding methods
    
    private void doEndOfTransactionProcessing(Map transaction)
    {
        // Turns one transaction's stamps into additions to the instance totals; each gap counts
        // only when its start stamp is set and the difference is positive.
        if (shouldInstrument == false) return;
 
        procCount++;
        
        AGSTranStats tranStats = (AGSTranStats) transaction.get("transactionStats");
        
        // Validation only logs; the totals below are added whether or not it finds problems.
        if (validatePerformanceStats == true) tranStats.validateAndComplain();

        // Delay before enqueue is counted only when an OSE time passed the checks in
        // getOseProcessDoneFromTransaction.
        if ((tranStats.oseProcessDone > 0) && ((elapsed = tranStats.enqMessageDone - tranStats.oseProcessDone) > 0))
           delayMessageMsec += elapsed;

        // If waiting began after enqueue, the span splits, e.g. enq 100, prep 150, read 170 give
        // awaitAgs 50 and dequeue 20; if prep was 80, the whole 70 from enqueue counts as dequeue
        // wait.
        if (tranStats.enqMessageDone > 0)
        {
            if ((elapsed = tranStats.prepReadDone - tranStats.enqMessageDone) > 0)
            {
                awaitAgsMsec += elapsed;

                if ((tranStats.prepReadDone > 0) && ((elapsed = tranStats.readMessageDone - tranStats.prepReadDone) > 0))
                    awaitDequeueMsec += elapsed;
            }
            else if ((elapsed = tranStats.readMessageDone - tranStats.enqMessageDone) > 0)
                awaitDequeueMsec += elapsed;
        }

        // Both SAF waits are 0 for normal reads, since setReadMessageDone made these stamps equal.
        if ((tranStats.readMessageDone > 0) && ((elapsed = tranStats.prepUnsafDone - tranStats.readMessageDone) > 0))
            awaitInsafMsec += elapsed;

        if ((tranStats.prepUnsafDone > 0) && ((elapsed = tranStats.unsafMessageDone - tranStats.prepUnsafDone) > 0))
            awaitUnsafMsec += elapsed;
        
        // Time inside the rules stage, subtracted below so the transfer total excludes it.
        long inSasMsec = 0;
        
        if ((tranStats.parseMessageDone > 0) && ((elapsed = tranStats.lookupDemogDone - tranStats.parseMessageDone) > 0))
        {
            inSasMsec = elapsed;
            lookupDemogMsec += inSasMsec;
        }

        if ((tranStats.lookupDemogDone > 0) && ((elapsed = tranStats.runRulesDone - tranStats.lookupDemogDone) > 0))
        {
            inSasMsec += elapsed;
            runRulesMsec += elapsed;
        }

        // E.g. unsaf 900, parse 1000, demog 1040, rules 1100, sasToJava 1200: lookupDemog 40,
        // runRules 60, inSas 100, so xferSas adds 1200-900-100 = 200.
        if ((tranStats.unsafMessageDone > 0) &&
            ((elapsed = tranStats.sasToJavaDone - tranStats.unsafMessageDone - inSasMsec) > 0))
            xferSasMsec += elapsed;

        // Each following gap runs from one pipeline stamp to the next.
        if ((tranStats.sasToJavaDone > 0) && ((elapsed = tranStats.checkAlertDone - tranStats.sasToJavaDone) > 0))
           checkAlertMsec += elapsed;

        if ((tranStats.checkAlertDone > 0) && ((elapsed = tranStats.procAlertDone - tranStats.checkAlertDone) > 0))
           procAlertMsec += elapsed;
        
        if ((tranStats.prepGmtDone > 0) && ((elapsed = tranStats.lookupGmtDone - tranStats.prepGmtDone) > 0))
        {
            lookupGmtMsec += elapsed;
            
            procAlertMsec -= elapsed;   // The GMT lookup time is reported separately, so remove it from procAlertMsec 
        }

        // The batch stamps are shared, so each transaction in a batch adds its own gap from its
        // procAlertDone.
        if ((tranStats.procAlertDone > 0) && ((elapsed = tranStats.buildBatchDone - tranStats.procAlertDone) > 0))
           buildBatchMsec += elapsed;

        if ((tranStats.buildBatchDone > 0) && ((elapsed = tranStats.awaitWriterDone - tranStats.buildBatchDone) > 0))
           awaitWriterMsec += elapsed;
           
        // E.g. with the 10 ms default, a read at 1000 and writer done at 1008 counts; at 1011 it
        // does not.
        if ((tranStats.awaitWriterDone > 0) &&
             (tranStats.readMessageDone > 0) &&
             (tranStats.awaitWriterDone - tranStats.readMessageDone <= transactionTargetMilliseconds))
            tranTargetCount++;

        // tranStats.alertCount holds the alerts written for this transaction, as recorded by
        // setProcAlertDone. Each transaction with at least one alert adds 1 to firedAlertCount
        // and its alert total to tranAlertCount.
        if (tranStats.alertCount > 0)
        {
           // E.g. 3 alerts processed 80000 ms after the read, with the 90000 default target, add 1
           // to firedAlertCount and 3 to both tranAlertCount and alertTargetCount.
           firedAlertCount++;
           tranAlertCount += tranStats.alertCount;

           if ((tranStats.procAlertDone > 0) && (tranStats.readMessageDone > 0) &&
               (tranStats.procAlertDone - tranStats.readMessageDone <= alertTargetMilliseconds))
              alertTargetCount += tranStats.alertCount;
        }

        // Keys start at cmx_timestamp_1 and follow the order of the ags_timestamps property.
        for (int i = 0;i < persistedTimestampFieldNumbers.length;i++)
            transaction.put("cmx_timestamp_" + (i + 1),tranStats.getPersistedTimestamp(i));        
    } 

    // Records the prep time of a batch write in the first transaction of the batch

    void setWriterPrepDone(List<TransactionProcData> batch,Operation operation)
    {
        // Only the batch's first transaction is stamped; setWriterWriteDone reads the stamp back
        // from that same position.
        if (shouldInstrument == false) return;
        
        try
        {
            // A null or empty batch records nothing.
            if ((batch != null) && (batch.size() > 0))
            {
                long now = System.currentTimeMillis();
                
                AGSTranStats tranStats = (AGSTranStats) batch.get(0).transaction.get("transactionStats");
            
                switch (operation)
                {
                   case SOR_OPERATION:
                                        tranStats.insertPrepDone = now;
                                        break;
                   case ETL_OPERATION:
                                        tranStats.startEtlDone = now;
                                        break;
                }            
            }
        }
        catch (Throwable t)
        {
            if (++writerErrorMessageCount <= WRITER_ERROR_MESSAGE_LIMIT)
                log.error("Error monitoring " + operation + " transaction prep completion: " + t + "\n" + StringUtils.toString(batch,"\n") + StringUtils.getPartialStackTrace(t));
        }        
    }

    // Counts a written batch of any size and adds its write time
    
    void setWriterWriteDone(List<TransactionProcData> batch,Operation operation)
    {
        // The count grows by batch size, but the time is measured once per batch, e.g. 50
        // transactions prepared at 1000 and written at 1120 add 50 to the count and 120 ms to the
        // total.
        if (shouldInstrument == false) return;
        
        try
        {
            int batchSize;
        
            if ((batch != null) && ((batchSize = batch.size()) > 0))
            {
                // The counters are updated under this instance's lock.
                synchronized (this)
                {
                   switch (operation)
                   {
                      case SOR_OPERATION:    writeTranCount += batchSize;
                                             break;
                      case ETL_OPERATION:    writeEtlCount += batchSize;
                                             break;
                   }
                }
                
                long now = System.currentTimeMillis();
                
                // The prep stamp comes from the batch's first transaction, so the list must start
                // with the same transaction as when setWriterPrepDone ran.
                AGSTranStats tranStats = (AGSTranStats) batch.get(0).transaction.get("transactionStats");
                
                synchronized (this)
                {
                   switch (operation)
                   {
                      // A batch without a prep stamp adds 0 ms but still adds to the count.
                      case SOR_OPERATION:   writeTranMsec += (tranStats.insertPrepDone > 0 ? now - tranStats.insertPrepDone : 0);
                                            break;
                      case ETL_OPERATION:   writeEtlMsec += (tranStats.startEtlDone > 0 ? now - tranStats.startEtlDone : 0);                                       
                                            break;                                         
                   }
                }
            }
        }
        catch (Throwable t)
        {
            if (++writerErrorMessageCount <= WRITER_ERROR_MESSAGE_LIMIT)
                log.error("Error monitoring " + operation + " transaction write completion: " + t + "\n" + StringUtils.toString(batch,"\n") + StringUtils.getPartialStackTrace(t));
        }
       
    }

    /**
     * The four wrappers below choose SOR for transaction inserts and ETL for the ETL write.
     */
    void setInsertPrepDone(List<TransactionProcData> batch)
    {
        if (shouldInstrument == false) return;
        setWriterPrepDone(batch,Operation.SOR_OPERATION);
    }

    void setWriteTranDone(List<TransactionProcData> batch)
    {
        if (shouldInstrument == false) return;
        setWriterWriteDone(batch,Operation.SOR_OPERATION);
    }

    void setStartEtlDone(List<TransactionProcData> batch)
    {
        if (shouldInstrument == false) return;
        setWriterPrepDone(batch,Operation.ETL_OPERATION);
    }

    void setWriteEtlDone(List<TransactionProcData> batch)
    {
        if (shouldInstrument == false) return;
        setWriterWriteDone(batch,Operation.ETL_OPERATION);
    }

    long getMessageProcessedCount() 
    {
        return procCount;
    }
    
    long getNewAlertCount() 
    {
        return newAlertCount;
    }
    
    long getUpdateAlertCount() 
    {
        return updateAlertCount;
    }

    public long getAlertTargetMilliseconds()
    {
        return alertTargetMilliseconds;
    }
    
    public long getTransactionTargetMilliseconds()
    {
        return transactionTargetMilliseconds;
    }
    
    /**
     * Formats with thousands separators and no decimals, so averages print rounded to whole
     * numbers.
     */
    private static final DecimalFormat WHOLE_NUM = new DecimalFormat("###,###,###,###,###");
    /**
     * SimpleDateFormat kept as a shared static, used by AGSTranStats.toString and isBad.
     */
    private static final DateFormat    DATE_TIME = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");


    /**
     * Public static method to make performance stats constant and obvious
     **/
    public static StringBuffer getPrintablePerformanceReportHeaderStats(
                                              long totalTime,
                                              long readCount,
                                              long procCount,
                                              List processors) 
    {
        // E.g. 60000 ms total for 12000 processed messages gives an average of 5 ms and 200
        // transactions per second.
        StringBuffer printableStats      = new StringBuffer();
        double       avgProcessingTime   = (double) totalTime / (double) procCount;
        double       tps                 = (double) (procCount * (long) 1000) / (double) totalTime;
        // The batch size comes from the first processor, so the list must not be empty.
        int          batchSize           = ((MessageProcessor)processors.get(0)).getBatchSize();

        printableStats.append("\t" + "Time taken by "
                          + processors.size() + " processors with" +
                          " batch size " + batchSize + " to process " +
                          WHOLE_NUM.format(procCount) + " messages (" + WHOLE_NUM.format(readCount) + " read): " +
                          " " + WHOLE_NUM.format(totalTime) + " millisec" + "\n");

        printableStats.append("\t" + "Average time to process message: " +
                          " " + WHOLE_NUM.format(avgProcessingTime) + " millisec" + "\n");

        printableStats.append("\t" + "Transactions processed per sec: " + WHOLE_NUM.format(tps) + "\n");

        return printableStats;
    }
 
    // Public static method to make stats output for legacy only constant and obvious
    
    public static StringBuffer getPrintableStats(Map totalStats,Map serverStats)
    {
        // Bars print each total divided by procCount, e.g. runRulesMsec 45000 over 1500
        // transactions prints 30; with procCount 0 a dot is printed instead.
        long procCount = ((Long) totalStats.get("procCount")).longValue();
        
    	StringBuffer printableStats = new StringBuffer();
    	
        printableStats.append("\tResponse: ");
        
        // Uses the static name lists built in init, so an instance must have been constructed
        // first.
        for (int i=0;i < barNames.length;i++)   		
    	{
            String key = barNames[i];
            Long   num = (Long) totalStats.get(key);
            
            if (num == null)
                printableStats.append(key + "=null" + "\t");
            else if (procCount == 0)
                printableStats.append(key + "=." + "\t");            
            else
                printableStats.append(key + "=" + MessageStats.WHOLE_NUM.format((double) num.doubleValue() / procCount) + "\t");
    	}
        
        printableStats.append("\n");

        printableStats.append("\tAvgs/Pcts: ");
        
        // Rate names come in numerator/denominator pairs
        for (int i=0;i < rateNames.length;i++)
        {
            // The loop index advances twice per pair, so the list needs an even length.
            String numKey = rateNames[i++];
            String denKey = rateNames[i];
            
            Long   numerator   = (Long) totalStats.get(numKey);
            Long   denominator = (Long) totalStats.get(denKey);
            
            // A missing or zero denominator, or a missing numerator, prints 0.
            double avg = denominator == null || denominator.longValue() == 0 || numerator == null ? 0 : ((double) numerator.doubleValue() / denominator.doubleValue());
            
            // A denominator ending in Msec prints a plain ratio; any other prints a percentage,
            // e.g. tranAlertCount 30 over procCount 1000 prints 3%.
            if (denKey.endsWith("Msec"))
                printableStats.append(numKey + "=" + MessageStats.WHOLE_NUM.format(avg) + "\t");
            else
                printableStats.append(numKey + "=" + MessageStats.WHOLE_NUM.format(avg * 100) + "%" + "\t");
        }

        printableStats.append("\n");

        printableStats.append("\tCounts: ");
        
        // Counter values print as stored, with null for a missing key.
        for (int i=0;i < counterNames.length;i++)
            printableStats.append(counterNames[i] + "=" + totalStats.get(counterNames[i]) + "\t");

        printableStats.append("\n");

        // Gauges and config come from server stats, so per-process output passes null and skips
        // them.
        if (serverStats != null)
        {
            printableStats.append("\tGauges: ");
        
            for (int i=0;i < gaugeNames.length;i++)
               printableStats.append(gaugeNames[i] + "=" + serverStats.get(gaugeNames[i]) + "\t");

            printableStats.append("\n");

            printableStats.append("\tConfig: ");
        
            for (int i = 0;i < configNames.length;i++)
                printableStats.append(configNames[i] + "=" + serverStats.get(configNames[i]) + "\t");

            printableStats.append("\n");
        }
        
    	return printableStats;
    }
    
    /**
     * Method to combine stats based on statistic from all processors into a 
     * Map of totalStats
     * @param processors List of Processors
     * @return Map
     */
    public static Map combineStatsForAllProcesses(List processors)  {
        // Adds each key's value across all non-null processors, e.g. readCount 100 and 250 give
        // 350; PROCESSOR_NAME is skipped because it is not a number.
        Map totalStats = new HashMap();

        for (int i = 0; i<processors.size(); i++) {

            MessageProcessor processor = (MessageProcessor)processors.get(i);

            if (processor != null) {
                MessageStats msgStats = processor.getStats();

                Map statsMap = msgStats.convertToMap();
                Iterator it = statsMap.keySet().iterator();

                while (it.hasNext()) {
                    String key = (String) it.next();

                    if (key.equals("PROCESSOR_NAME")) continue;
                    
                    if (totalStats.get(key) == null) {
                        totalStats.put(key,new Long(0));
                    }

                    long sum = ((Long)totalStats.get(key))+((Long)statsMap.get(key));

                    totalStats.put(key,new Long(sum));
                }
            }
        }

        return totalStats;
    }

    /**
     * Method to get performance stats broken down by processor as printable text
     * @param processors List of Processors
     * @return printable stats for each processor
     */
    public static StringBuffer getPrintableStatsForEachProcess(List processors) {
        // Each section is labeled with the processor's index in the list, including indices of
        // skipped null entries.
        StringBuffer printableStats = new StringBuffer();

        for (int i = 0; i<processors.size(); i++) {
            MessageProcessor processor = (MessageProcessor)processors.get(i);

            if (processor != null) {
                printableStats.append("Process " + i + ":" + "\n");

                MessageStats msgStats = processor.getStats();
                printableStats.append(MessageStats.getPrintableStats(msgStats.convertToMap(),null));
            }
        }

        return printableStats;
    }

    /**
     * Returns 0, meaning no OSE time, when srp_timestamp_4 is missing, older than
     * EARLIEST_LEGAL_OSE_TIMESTAMP, or later than the cached read time after the clock adjustment.
     */
    private long getOseProcessDoneFromTransaction(Map transaction)
    {
        Date oseProcessDateTime = (Date) transaction.get("srp_timestamp_4");
        
        if (oseProcessDateTime == null)
            return 0;

        long oseProcessDone = oseProcessDateTime.getTime() + mainframeClockAdjustment;

        if (oseProcessDone < EARLIEST_LEGAL_OSE_TIMESTAMP)
            return 0;

        if (oseProcessDone > cacheReadMessageDone)
            return 0;

        return oseProcessDone;    
    }
    
    
    /**
     * Returns 0 when the field is absent, which the gap checks treat as not recorded.
     */
    private long getDateFromTransaction(Map transaction,String fieldName)
    {
        Date datetime = (Date) transaction.get(fieldName);
        
        if (datetime == null)
            return 0;
        else
            return datetime.getTime();
    }
    
    /**
     * Builds server-level gauges and config in stages, copying the map into completeServerStats
     * after each stage. If a stage throws, the caller gets the stages completed so far, plus the
     * "complete" marker left set to TRUE.
     */
    public static Map getServerStats() 
    {
        Map completeServerStats = new HashMap();
        Map serverStats = new HashMap();

        try
        {
            // This key is removed only after every stage succeeds.
            completeServerStats.put("complete",Boolean.TRUE);
            
            serverStats.put("tod",new Date());
            serverStats.put("uscAvailable", propHelper.getProperty("ags_internal_usc_available"));
            serverStats.put("useTestService", propHelper.getProperty("ags_internal_use_test_service"));

            Safer safer  = Safer.getInstance();
            
            serverStats.put("safQueueDepth",new Integer(safer.getSafCount()));

            completeServerStats.putAll(serverStats);
        
            ErrorHandler errorHandler = ErrorHandler.getInstance();

            serverStats.put("totalErrorCount",new Long(errorHandler.getTotalErrorCount()));
            
            int queueDepth;
            
            try
            {
                // An MQException from reading the in-flight count is reported as a depth of -1.
                queueDepth = safer.getInFlightMessageCount();
            }
            catch (MQException mqx)
            {
                queueDepth = -1;
            }
            
            serverStats.put("readQueueDepth",new Integer(queueDepth));

            completeServerStats.putAll(serverStats);

            Server server = Server.getInstance();
            
            serverStats.put("quiescing",server.isQuiescing());
            serverStats.put("stopping",server.isShutdownInProgress());
            serverStats.put("elapsedMsec",new Long(System.currentTimeMillis() - server.getStartTime()));
            serverStats.put("birthDateTime",Controller.BIRTH_DATE_TIME);

            completeServerStats.putAll(serverStats);
            
            
            ThreadPoolExecutor processorPool = ThreadPool.getInstance().getMessageProcessorPool();
            
            serverStats.put("agsThreadCount",new Integer(processorPool.getPoolSize()));
            ThreadPoolExecutor writerPool = ThreadPool.getInstance().getMessageWriterPool();
            
            serverStats.put("writeThreadCount",new Integer(writerPool.getPoolSize()));
            
            ThreadPoolExecutor safPool = ThreadPool.getInstance().getSafProcessorPool();
            serverStats.put("agsSafThreadCount", new Integer(safPool.getPoolSize()));
            
            completeServerStats.putAll(serverStats);
            
            // The list size is read before and after its first element is used; a change in
            // between makes this stage fail.
            int processorCount = server.getUscProcessors().size();
            
            UscMessageProcessor processor = (UscMessageProcessor) server.getUscProcessors().get(0);
            serverStats.put("batchSize",new Integer(processor.getBatchSize()));
            MessageStats processorStats = processor.getStats();

            serverStats.put("alertTargetMilliseconds",new Long(processorStats.getAlertTargetMilliseconds()));
            serverStats.put("transactionTargetMilliseconds",new Long(processorStats.getTransactionTargetMilliseconds()));

            serverStats.put("agsActiveThreadCount",new Long(server.getActiveUscProcessors()));
            serverStats.put("agsActiveSafThreadCount",new Long(server.getActiveSafProcessors()));
            
            // A get(0) on an empty list also throws, ending the gathering at this stage.
            if (processorCount != server.getUscProcessors().size())
                throw new Exception("Processors not yet initialized");

            processorCount = server.getSafProcessors().size();
            
            SafMessageProcessor safProcessor = (SafMessageProcessor) server.getSafProcessors().get(0);
            
            serverStats.put("inFlightLimit",new Integer(safProcessor.get_inFlightCount()));
            serverStats.put("startSafThreshold",new Integer(safProcessor.get_startSafThreshold()));
            serverStats.put("stopSafThreshold",new Integer(safProcessor.get_stopSafThreshold()));
            serverStats.put("startUnsafThreshold",new Integer(safProcessor.get_startUnSafThreshold()));
            serverStats.put("safWaitInterval",new Integer(safProcessor.get_safWaitInterval()));

            if (processorCount != server.getSafProcessors().size())
                throw new Exception("SAF processors not yet initialized");
                                       
            completeServerStats.putAll(serverStats);
        
            // Reached only when every stage succeeded.
            completeServerStats.remove("complete");
        }
        catch (Throwable ex)
        {
            log.warn("Unable to get complete server statistics (probably received getStats before initialization complete): " + ex + " " + ex.getMessage()); 
        }

        return completeServerStats;
    }


   /**
    * Returns one convertToMap snapshot per non-null USC processor, then per SAF processor, then
    * one for the Safer, in that order.
    */
   public static List getProcessorStats() 
   {
      List stats    = new ArrayList();
      Server server = null;
  
      try
      {
          // Without a server instance an empty list is returned.
          server = Server.getInstance();
      }
      catch (ServiceException ex)
      {
          return stats;
      }
     
      List processors = server.getUscProcessors();

      if (processors != null)
      {
          for (int i=0;i < processors.size();i++)
          {
             MessageProcessor processor = (MessageProcessor) processors.get(i);
             MessageStats     cur = processor == null ? null : processor.getStats();
        
             if (cur != null) 
                 stats.add(cur.convertToMap());
          }
      }
      
      processors = server.getSafProcessors();
        
      if (processors != null)
      {      
          for (int i=0;i < processors.size();i++)
          {
             MessageProcessor processor = (MessageProcessor) processors.get(i);
             MessageStats     cur = processor == null ? null : processor.getStats();
             
             if (cur != null)
                 stats.add(cur.convertToMap());
          }
      }

      // A failure getting the Safer's stats is logged and the processor snapshots are still
      // returned.
      try
      {
          Safer    safer     = Safer.getInstance();
          MessageStats safStats = safer == null ? null : safer.getStats();
          
          if (safStats != null)
              stats.add(safStats.convertToMap());
      }
      catch (Throwable th)
      {
          log.error("Unable to getStats from safer: " + th.getMessage());
          th.printStackTrace();
      }
        
      return stats;
   }
    
    /**
     * Logs a performance report covering the time since server start, built from combined,
     * per-process and server stats.
     */
    public static void printStats ()
    {
        Server server  = null;
        
        try
        {
            server = Server.getInstance();
        }
        catch (ServiceException ex)
        {
            log.info("Unable to access server information.");
            return;
        }
                        
        List processors = server.getUscProcessors();       

        // Nothing is logged when there are no USC processors.
        if (processors.size() > 0)
        {
            long endTime = System.currentTimeMillis();
            long startTime = server.getStartTime();

            log.info("Start Time: " + new java.util.Date(startTime));
            log.info("End Time: " + new java.util.Date(endTime));

            // Time since server start

            long totalTime = (endTime - startTime);

            if (processors != null && processors.size() > 0)
            {
                Map totalStats = combineStatsForAllProcesses(processors);

                long readCount = (Long) totalStats.get("readCount");
                long procCount = (Long) totalStats.get("procCount");

                // When nothing was read only a warning is logged, which also avoids the
                // per-message averages.
                if (readCount == 0)
                    log.warn("No messages read:");
                else
                {
                    StringBuffer performanceReport = new StringBuffer("\n");

                    performanceReport.append("Performance Report" + "\n" +
                        MessageStats.getPrintablePerformanceReportHeaderStats(totalTime,readCount,procCount,processors))
                        .append("Per Process Stats" + "\n" +
                        MessageStats.getPrintableStatsForEachProcess(processors))
                        .append("Server Level Stats" + "\n" +
                        MessageStats.getPrintableStats(totalStats,MessageStats.getServerStats()));

                    log.info(performanceReport);
                }
            }
            else
                log.error("Alert Engine not initialized properly, exiting");
        }
    }

    /**
     * Splits the property, or the given default when it is blank, on single spaces and keeps only
     * names found in legalNames, in their given order; others, including the empty strings left by
     * repeated spaces, are logged and dropped. Throws ServiceException when none remain.
     */
    private String[] getMonitorStatNames(String property,String defaultValue,Set legalNames) throws ServiceException
    {
        Date monitorVersion = null;
        
        try
        {
            // The class resource's last-modified time is used only in log lines; failing to get it
            // is logged and does not stop the method.
            monitorVersion = new Date((MessageStats.class.getResource("MessageStats.class").openConnection()).getLastModified());
        }
        catch (Throwable t)
        {
            log.error(processorName + ": Unable to get activity monitor version timestamp: " + t.getMessage());
        }
        
        String names = propHelper.getProperty(property);
        
        if (StringUtil.isEmptyIgnoreSpace(names))
        {
            names = defaultValue;

            log.warn(processorName + ": Using default monitor stat names for property " + property + ": " + names + "(" + monitorVersion + ")");
        }
        else
            log.info(processorName + ": Using monitor stat names from property " + property + ": " + names + "(" + monitorVersion + ")");
        
        String[]      newNames  = names.split(" ");
        
        ArrayList goodNames = new ArrayList();
        
        for (int i=0;i < newNames.length;i++)
        {
            if (legalNames.contains(newNames[i]) == false)
                log.warn(processorName + ": Ignoring unrecognized monitor stat name " + newNames[i] + " for property " + property + ": legal names are:\n" + legalNames);
            else            
               goodNames.add(newNames[i]);
        }
        
        if (goodNames.size() == 0)
        {
            String msg = "No legal monitor stat names specified for property " + property;       
            
            log.error(processorName + ": " + msg);
            throw new ServiceException(msg);
        }
        
        return (String[]) (String[]) goodNames.toArray(new String[0]);
    }
    
    // Conversions between Java milliseconds and the mainframe microseconds stored in safed messages
    
    private long getMainframeTimeInMicroSeconds(long javaTimeInMilliseconds)
    {
        // getJavaTimeInMilliseconds reverses this exactly, since multiplying by 1000 and then
        // dividing by 1000 with whole numbers returns the same millisecond value.
        long result = (javaTimeInMilliseconds + MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970) * 1000L;
        return result;
    }

    private long getJavaTimeInMilliseconds(long mainframeTimeInMicroSeconds)
    {
        // Truncating division drops any sub-millisecond part of the stored value.
        long result = (mainframeTimeInMicroSeconds / 1000L) - (MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970);
        return result;
    }
    
    /**
     * Sets every read-stage cache field to 0, which the end-of-transaction checks read as not
     * recorded.
     */
    private void clearLocalTransactionTimestampCache()
    {
        cacheEnqueueMessageDone = 0;
        cachePrepReadDone = 0;
        cachePrepUnsafDone = 0;
        cacheReadMessageDone = 0;
        cacheUnsafMessageDone = 0;    
    }
    
    /**
     * Maps every declared field of this class, static ones included, to its current value;
     * reflection errors are logged and the partial map is returned.
     */
    public Map getInternalValuesMap()
    {
        Map map = new HashMap();
        
        try
        {
            Field[] fieldlist = this.getClass().getDeclaredFields();
        
            for (int i=0;i < fieldlist.length;i++)
                map.put(fieldlist[i].getName(),fieldlist[i].get(this));
        }
        catch (Throwable e)
        {
            log.error(processorName + ": Exception attempting to get internal value map: " + e + " " + e.getMessage());
        }
        
        return map;
    }
        
    /**
     * Per-transaction timestamps in epoch milliseconds, where 0 means not recorded; being an inner
     * class, it reads the enclosing instance's processorName and counters.
     */
    class AGSTranStats
    {
        long oseProcessDone          = 0;    // Time OSE processed the message (srp_timestamp_4)
            
        // Captured When Each Message Is Read    
    
        long enqMessageDone          = 0;
        long prepReadDone            = 0;
        
        long readMessageDone         = 0;
        long prepUnsafDone           = 0;
        long unsafMessageDone        = 0;
    
        // Captured When Each Message Is Processed

        long parseMessageDone        = 0;
        long lookupDemogDone         = 0;
        long runRulesDone            = 0;
        
        long sasToJavaDone           = 0;
        
        long checkAlertDone          = 0;
        long prepGmtDone             = 0;
        long lookupGmtDone           = 0;

        long procAlertDone           = 0;

        long buildBatchDone          = 0;

        long awaitWriterDone         = 0;

        // Captured When Each Batch Is Written (Not Saved With The Transaction)
        
        long insertPrepDone          = 0;    // SOR
        long startEtlDone            = 0;    // ETL

        long alertCount              = 0;    // Alerts written for this transaction
        
        /**
         * Every stamp is printed as a date, so unrecorded stamps print as the epoch start.
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            
            sb.append("\nPROCESSOR_NAME=" + processorName);
            sb.append("\noseProcessDone=" + DATE_TIME.format(new Date(oseProcessDone)));
            sb.append("\nenqMessageDone=" + DATE_TIME.format(new Date(enqMessageDone)));
            sb.append("\nprepReadDone=" + DATE_TIME.format(new Date(prepReadDone)));
            sb.append("\nreadMessageDone=" + DATE_TIME.format(new Date(readMessageDone)));
            sb.append("\nprepUnsafDone=" + DATE_TIME.format(new Date(prepUnsafDone)));
            sb.append("\nunsafMessageDone=" + DATE_TIME.format(new Date(unsafMessageDone)));

            sb.append("\nparseMessageDone=" + DATE_TIME.format(new Date(parseMessageDone)));
            sb.append("\nlookupDemogDone=" + DATE_TIME.format(new Date(lookupDemogDone)));
            sb.append("\nrunRulesDone=" + DATE_TIME.format(new Date(runRulesDone)));
    
            sb.append("\nsasToJavaDone=" + DATE_TIME.format(new Date(sasToJavaDone)));
            sb.append("\ncheckAlertDone=" + DATE_TIME.format(new Date(checkAlertDone)));

            sb.append("\npreGmtDone=" + DATE_TIME.format(new Date(prepGmtDone)));
            sb.append("\nlookupGmtDone=" + DATE_TIME.format(new Date(lookupGmtDone)));

            sb.append("\nprocAlertDone=" + DATE_TIME.format(new Date(procAlertDone)));
            sb.append("\nbuildBatchDone=" + DATE_TIME.format(new Date(buildBatchDone)));
            sb.append("\nawaitWriterDone=" + DATE_TIME.format(new Date(awaitWriterDone)));
    
            sb.append("\ninsertPrepDone=" + DATE_TIME.format(new Date(insertPrepDone)));
            sb.append("\nstartEtlDone=" + DATE_TIME.format(new Date(startEtlDone)));
            
            return sb.toString();
        }

        /**
         * Checks pairs of stamps in pipeline order and stops at the first bad pair, then logs the
         * full stats with the running bad count.
         */
        private void validateAndComplain()
        {
            // This resolves to AGSTranStats.getInternalValuesMap, which maps each cached field
            // name to its boxed value.
            Map fields = getInternalValuesMap();
            
            if (tranStatsBadMessageCount > BAD_STAT_MESSAGE_LIMIT) return;

            // Pairs passed with false skip the ordering check; a maxDiff of 0 skips the gap limit,
            // leaving only the zero checks.
            if ((isBad(fields,"enqMessageDone","prepReadDone",0,false)) ||

                (isBad(fields,"prepReadDone","readMessageDone",0)) ||
                
                (isBad(fields,"readMessageDone","prepUnsafDone",0,false)) ||
                (isBad(fields,"prepUnsafDone","unsafMessageDone",5000)) ||
                (isBad(fields,"unsafMessageDone","parseMessageDone",15000,false)) ||
                (isBad(fields,"parseMessageDone","lookupDemogDone",60000)) ||
                (isBad(fields,"lookupDemogDone","runRulesDone",1000)) ||
                (isBad(fields,"runRulesDone","sasToJavaDone",15000,false)) ||
                (isBad(fields,"unsafMessageDone","sasToJavaDone",60000)) ||

                (isBad(fields,"sasToJavaDone","checkAlertDone",60000)) ||
                (isBad(fields,"checkAlertDone","lookupGmtDone",60000)) ||
                (isBad(fields,"lookupGmtDone","procAlertDone",60000)) ||
                (isBad(fields,"procAlertDone","buildBatchDone",0)) ||

                (isBad(fields,"buildBatchDone","awaitWriterDone",15000)))
                    
                log.error(processorName + ": (" + ++tranStatsBadMessageCount + ")" + " " + toString());

            // The suppression notice is logged when the count reaches exactly
            // BAD_STAT_MESSAGE_LIMIT.
            if (tranStatsBadMessageCount == BAD_STAT_MESSAGE_LIMIT)
                log.error(processorName + ": Further messages about invalid transaction stats suppressed");
        }

        /**
         * A pair is bad when ordering is checked and lo is more than 1 ms after hi, when either
         * stamp is 0 or below, or when their gap exceeds a positive maxDiff; e.g. lo 1001 and hi
         * 1000 pass, but lo 1002 fails.
         */
        private boolean isBad(Map fields,String lo,String hi,long maxDiff,boolean doRelationshipCheck)
        {
            long loValue = ((Long) fields.get(lo)).longValue();  long hiValue = ((Long) fields.get(hi)).longValue();

            if (doRelationshipCheck && (loValue - 1 > hiValue))
            {
                log.error(processorName + ": " + lo + " > " + hi + ": " + DATE_TIME.format(new Date(loValue)) + " > " + DATE_TIME.format(new Date(hiValue)));
                return true;
            }
            
            if (loValue <= 0)
            {
                log.error(processorName + ": " + lo + " <= 0");
                return true;
            }
            
            if (hiValue <= 0)
            {
                log.error(processorName + ": " + hi + " <= 0");
                return true;
            }
            
            if ((maxDiff > 0) && (Math.abs(hiValue - loValue) > maxDiff))
            {
                log.error(processorName + ": " + hi + "-" + lo + " = " + Math.abs(hiValue - loValue) + " > " + maxDiff);
                return true;
            }
            
            return false;
        }

        /**
         * Four-argument form always includes the ordering check.
         */
        private boolean isBad(Map fields,String lo,String hi,long max)
        {
            return isBad(fields,lo,hi,max,true);
        }
        
        /**
         * Used once to fill the static cache that all instances share.
         */
        public Field[] getDeclaredFields()
        {
            return this.getClass().getDeclaredFields();
        }
        
        /**
         * Returns one entry per space-separated name: the index of the matching field in
         * tranStatsDeclaredFields, or -1 after logging an error when no field matches.
         */
        public int[] getFieldNumbers(String fieldNameList) throws ServiceException
        {
            // Format is a space separated list of field names of this class
            
            // This is a one time only call, so performance can be disregarded,
            // but the error checks and messaging should be as exhaustive as possible
            
            String fieldNames[] = fieldNameList.split(" ");
            int[] fieldNumbers = new int[fieldNames.length];
           
            for (int n = 0;n < fieldNames.length;n++)
            {
                for (int d = 0;d < tranStatsDeclaredFields.length;d++)
                {
                    // The first match ends the search for this name.
                    if (tranStatsDeclaredFields[d].getName().equals(fieldNames[n]))
                    {
                       fieldNumbers[n] = d;
                       log.info("Timestamp " + fieldNames[n] + " (" + d + ") will be persisted as CMX_TIMESTAMP_" + (n + 1));
                       break;
                    }
                    else if (d == tranStatsDeclaredFields.length - 1)
                    {
                       log.error("Unrecognized requested Alert Engine timestamp " + n + " " + fieldNames[n] + " ignored");
                       // Only set when the search reaches the last field without a match.
                       fieldNumbers[n] = -1;
                    }
                }
            }
                
            return fieldNumbers;
        }
        
        /**
         * Returns null for an index past the configured list or for an unknown field; a recorded 0
         * stamp gives a Date of 0 ms, not null.
         */
        public Date getPersistedTimestamp(int timestampNumber)
        {
            Date timestamp = null;

            if (timestampNumber < persistedTimestampFieldNumbers.length)
            {
                int fieldNumber = persistedTimestampFieldNumbers[timestampNumber];
 
                if (fieldNumber >= 0)
                {                    
                    try
                    {
                        // Reflection boxes the long field into a Long.
                        Long millis = (Long) tranStatsDeclaredFields[fieldNumber].get(this);
                    
                        timestamp = millis == null ? null : new Date(millis.longValue());
                    }
                    catch (IllegalAccessException iax)
                    {
                        ; // Can't happen, the fields are accessible from here
                    }
                }
            }

            return timestamp;            
        }
        
        /**
         * Keys are field names from the cached array; on a reflection error the partial map is
         * returned after logging.
         */
        public Map getInternalValuesMap()
        {
            Map map = new HashMap();
            
            try
            {               
                for (int i=0;i < tranStatsDeclaredFields.length;i++)
                    map.put(tranStatsDeclaredFields[i].getName(),tranStatsDeclaredFields[i].get(this));
            }
            catch (Throwable e)
            {
                log.error(processorName + ": " + e);
            }
            
            return map;
        }
    }

    /**
     * Lists the instance settings, cache fields, totals and the scratch elapsed value for
     * debugging.
     */
    public String toString()
    {
      String TAB = "    ";
      String retValue = "";
      
      retValue = "MessageStats ( " +
            super.toString() + TAB +
            "shouldInstrument = " + this.shouldInstrument + TAB +
            "alertTargetMilliseconds = " + this.alertTargetMilliseconds + TAB +
            "transactionTargetMilliseconds = " + this.transactionTargetMilliseconds + TAB +
            "mainframeClockAdjustment = " + this.mainframeClockAdjustment + TAB +
            "processorName = " + this.processorName + TAB +
            "validatePerformanceStats = " + this.validatePerformanceStats + TAB +
            "cacheEnqueueMessageDone = " + this.cacheEnqueueMessageDone + TAB +
            "cachePrepReadDone = " + this.cachePrepReadDone + TAB +
            "cacheReadMessageDone = " + this.cacheReadMessageDone + TAB +
            "cachePrepUnsafDone = " + this.cachePrepUnsafDone + TAB +
            "cacheUnsafMessageDone = " + this.cacheUnsafMessageDone + TAB +
            "tempAlertPrepDone = " + this.tempAlertPrepDone + TAB +
            "tempPrepSafDone = " + this.tempPrepSafDone + TAB +
            "tempAlertCount = " + this.tempAlertCount + TAB +
            "delayMessageMsec = " + this.delayMessageMsec + TAB +
            "awaitAgsMsec = " + this.awaitAgsMsec + TAB +
            "awaitDequeueMsec = " + this.awaitDequeueMsec + TAB +
            "awaitInsafMsec = " + this.awaitInsafMsec + TAB +
            "awaitUnsafMsec = " + this.awaitUnsafMsec + TAB +
            "lookupDemogMsec = " + this.lookupDemogMsec + TAB +
            "runRulesMsec = " + this.runRulesMsec + TAB +
            "xferSasMsec = " + this.xferSasMsec + TAB +
            "checkAlertMsec = " + this.checkAlertMsec + TAB +
            "lookupGmtMsec = " + this.lookupGmtMsec + TAB +
            "procAlertMsec = " + this.procAlertMsec + TAB +
            "buildBatchMsec = " + this.buildBatchMsec + TAB +
            "awaitWriterMsec = " + this.awaitWriterMsec + TAB +
            "readCount = " + this.readCount + TAB +
            "procCount = " + this.procCount + TAB +
            "tranAlertCount = " + this.tranAlertCount + TAB +
            "totalAlertCount = " + this.totalAlertCount + TAB +
            "totalAlertMsec = " + this.totalAlertMsec + TAB +
            "newAlertCount = " + this.newAlertCount + TAB +
            "newAlertMsec = " + this.newAlertMsec + TAB +
            "updateAlertCount = " + this.updateAlertCount + TAB +
            "updateAlertMsec = " + this.updateAlertMsec + TAB +
            "firedAlertCount = " + this.firedAlertCount + TAB +
            "lookupGmtCount = " + this.lookupGmtCount + TAB +
            "writeTranCount = " + this.writeTranCount + TAB +
            "writeTranMsec = " + this.writeTranMsec + TAB +
            "writeEtlCount = " + this.writeEtlCount + TAB +
            "writeEtlMsec = " + this.writeEtlMsec + TAB +
            "safMessageCount = " + this.safMessageCount + TAB +
            "safMessageMsec = " + this.safMessageMsec + TAB +
            "unsafMessageCount = " + this.unsafMessageCount + TAB +
            "unsafMessageMsec = " + this.unsafMessageMsec + TAB +
            "alertTargetCount = " + this.alertTargetCount + TAB +
            "tranTargetCount = " + this.tranTargetCount + TAB +
            "tranStatsBadMessageCount = " + this.tranStatsBadMessageCount + TAB +
            "elapsed = " + this.elapsed + TAB +
            " )";
            
      return retValue;
    }

    /**
     * Scratch value shared by the gap calculations in the set* and end-of-transaction methods; it
     * holds no state between calls.
     */
    private long elapsed;
    
        /**
         * Chooses which counters the shared writer methods update.
         */
        private enum Operation {
            SOR_OPERATION,
            ETL_OPERATION
        }
    /**
     * Default bar stats, each printed as a total per processed transaction.
     */
    private static final String BAR_NAMES     = "xferSasMsec lookupDemogMsec runRulesMsec checkAlertMsec lookupGmtMsec procAlertMsec buildBatchMsec awaitWriterMsec";
    /**
     * Default counters, printed as raw totals.
     */
    private static final String COUNTER_NAMES = "readCount safMessageCount unsafMessageCount totalAlertCount newAlertCount updateAlertCount";
    
    /**
     * Default rates as numerator/denominator pairs, e.g. writeTranMsec over writeTranCount gives
     * average write time per transaction.
     */
    private static final String RATE_NAMES    = "writeTranMsec writeTranCount " +
                                                "safMessageMsec safMessageCount " +
                                                "unsafMessageMsec unsafMessageCount " +
                                                "totalAlertMsec totalAlertCount " +
                                                "tranAlertCount procCount " +
                                                "alertTargetCount tranAlertCount " +
                                                "firedAlertCount procCount " +
                                                "lookupGmtCount lookupGmtMsec " +
                                                "tranTargetCount writeTranCount " +
                                                "writeEtlMsec writeEtlCount";
                                                
    /**
     * Default config names; each must be a legal server stat name, or init drops it.
     */
    private static final String CONFIG_NAMES  = "agsThreadCount writeThreadCount batchSize totalErrorCount inFlightLimit " +
                                                "startSafThreshold stopSafThreshold startUnsafThreshold safWaitInterval " +
                                                "alertTargetMilliseconds transactionTargetMilliseconds";
    
    /**
     * Default gauges, both filled by getServerStats.
     */
    private static final String GAUGE_NAMES   = "readQueueDepth safQueueDepth";
    
    /**
     * Legal name sets built once in init and used to filter the monitor name properties.
     */
    private static Set legalProcessStatNames;
    private static Set legalServerStatNames;
    
    /**
     * Public static lists filled by the first instance's init; the printing methods read them
     * directly.
     */
    public static String[] barNames;
    public static String[] counterNames;
    public static String[] rateNames;
    public static String[] configNames;
    public static String[] gaugeNames;
    
    private static final String NEWLINE = "\n";
    private static final String INDENT  = "\t";
    private static final String SPACER  = "\t";
}
