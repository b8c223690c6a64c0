/*
 * Holds one decoded client message while it is processed and answered. The decoder fills it and
 * submits it to the executor, where run binds the SAS and alert services, executes the action
 * through its timing stat and always releases the MEH connection. Processing code records errors
 * with fail, which writes return, reason and info codes into the SMH segment, and answers with
 * sendReply. Multi-org lookups and the per-table MEH segment layout are computed on first request
 * and cached. segmentRowsExists keeps one bit per flattened MEH segment position.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.action.SamsAlertAction;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.alert.AlertService;
import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.SmhReturnCode;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.sas.SAS;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class ServerTransaction extends ParkableTransaction implements Runnable
{
	private static final Logger logger = Logger.getLogger(ServerTransaction.class);
	private static final ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

	public final OSE ose;
	public OSEChannel clientChannel;
	private long elapsedNanoTime;
	public SAS sas;
	public AlertService alertService;
	public Action executeAction;
	public ElapsedTimeStats executeActionStat;
	public Model model;
	public MEHConnection meh;
	public boolean sentToMinion;
	public boolean disableStats;
	public Object failureReason;
	public long segmentRowsExists;
	public AlertContext alertContext;
	
	private MEHSegment[][] mehSegments;
	private MultiOrg multiOrg, tenantMultiOrg;	

	public ServerTransaction(OSE ose, Action executeAction)
	{
		super(ose.messageApiEncoding);  
		this.ose = ose;
		this.executeAction = executeAction;
		this.executeActionStat = ose.stats.engineRun;
	}
	
	/**
	 * On the first call, with no mark yet, this stores the start time as the mark. It never moves
	 * the mark afterwards, so the result is the time since start or since the last
	 * elapsedNanos(long) call.
	 */
	public long elapsedNanos()
	{
		long prev = elapsedNanoTime;
		if (prev == 0)
			prev = elapsedNanoTime = getStartNanoTime();
		
		return System.nanoTime() - prev;
	}

	/**
	 * Moves the mark to nanoTime and returns the gap from the previous mark, or from the start
	 * time on first use; with start 100, calls with 150 and then 180 return 50 and then 30.
	 */
	public long elapsedNanos(long nanoTime)
	{
		long prev = elapsedNanoTime;
		elapsedNanoTime = nanoTime;
		if (prev == 0)
			prev = getStartNanoTime();

		return elapsedNanoTime - prev;
	}

	/**
	 * The message type is set to response and the transaction queued only when the request asked
	 * for a reply. The channel is cleared either way, so a second call does nothing.
	 */
	public void sendReply()
	{
		if (clientChannel == null)
			return;
		if (responseRequired())
		{
			MessageAPIEncoding apie = getMessageApiEncoding(); 
			try
			{

				apie.smh_msg_type.setByte(this, apie.encodedSmhMsgTypeRESPONSE);
				clientChannel.submit(this);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag before wrapping, so code up the stack can still see
				// that the thread was interrupted.
				Thread.currentThread().interrupt();
				throw new TransactionExecutionException(e);
			}
		}

		clientChannel = null;
	}

	public MEHSegment[][] getMEHSegments()
	{
		if (mehSegments == null)
			mehSegments = createMEHSegments();

		return mehSegments;
	}

	/**
	 * Merges, table by table, the model's segments with those of the tenant multi-org, taking
	 * whichever side is not the shared empty array (compared by identity). When one side has no
	 * tables, the other side's array itself is returned. When both have none, every table gets the
	 * empty array. Needs sas to be set, because the tenant lookup reads its metadata.
	 */
	private MEHSegment[][] createMEHSegments()
	{
		Model mdl = getModel();
		MEHSegment[][] modelSegs = mdl == null ? MEHSegment.EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT: mdl.segments;
		MEHSegment[][] multiOrgSegs = getTenantMultiOrg().segments;

		int tableCnt = ose.meh.database.tables.length;
		if (modelSegs.length == 0)
		{
			if (multiOrgSegs.length == 0)
			{
				MEHSegment[][] rv = new MEHSegment[tableCnt][];
				Arrays.fill(rv, MEHSegment.EMPTY_MEH_SEGMENT_ARRAY);
				return rv;
			}
			else
				return multiOrgSegs;
		}
		else if (multiOrgSegs.length == 0)
			return modelSegs;

		assert modelSegs.length == multiOrgSegs.length;
		MEHSegment[][] rv = new MEHSegment[tableCnt][];
		for (int t = 0; t < tableCnt; t++)
		{
			if (modelSegs[t] == MEHSegment.EMPTY_MEH_SEGMENT_ARRAY)
				rv[t] = multiOrgSegs[t];
			else
			{
				assert multiOrgSegs[t] == MEHSegment.EMPTY_MEH_SEGMENT_ARRAY;
				rv[t] = modelSegs[t];
			}
		}

		return rv;
	}

	@Override
	public byte[] addSegment(SegmentType type)
	{
		// The encoding's stub is copied into a pooled array, so field encoding never writes into
		// the template itself.
		byte[] stub = getMessageApiEncoding().getSegmentStub(type);
		byte[] bytes = messageApiEncoding.segmentFactory.getByteArray(stub.length);
		System.arraycopy(stub, 0, bytes, 0, stub.length);
		addSegment(type, bytes);
		return bytes;
	}

	public void dropSegment(SegmentType type) {
		int idx = type.ordinal();
		byte[] bytes = segments[idx];
		segments[idx] = null;
		messageApiEncoding.segmentFactory.recycle(bytes);
	}
	
	/**
	 * Only the first failure is recorded; later calls return at once and leave the written codes
	 * in place. A TransactionExecutionException supplies its own codes; anything else is reported
	 * as FAILED with reason INTERNAL and empty info.
	 */
	public void fail(Object t)
	{
		if (failureReason != null)
			return;

		assert t != null;
		failureReason = t;
		if (t instanceof TransactionExecutionException)
		{
			TransactionExecutionException x = (TransactionExecutionException) t;
			fail(x.getSmhReturnCode(), x.getSmhReasonCode(), x.getSmhInfo1Code());
		}
		else
			fail(SmhReturnCode.FAILED, SmhReasonCode.INTERNAL, "");

		if (statsEnabled())
			ose.stats.failedTransactionCount.incrementAndGet();
	}
	
	private void fail(SmhReturnCode returnCode, SmhReasonCode reasonCode, String info1)
	{
		MessageAPIEncoding apie = getMessageApiEncoding(); 
		apie.smhRtnCode.encodeText(this, returnCode.code);
		apie.smhReasonCode.encodeText(this, reasonCode.code);
		apie.smhInfo1Code.encodeText(this, info1);
	}

	/**
	 * Writes the zero codes back into the three SMH fields but leaves failureReason set, so after
	 * an earlier failure a later fail call still does nothing.
	 */
	public void clearFailure()
	{
		MessageAPIEncoding apie = getMessageApiEncoding(); 
		apie.smhRtnCode.encodeText(this, "00");
		apie.smhReasonCode.encodeText(this, "0000");
		apie.smhInfo1Code.encodeText(this, "0000");
	}

	@Override
	public MessageAPIEncoding getMessageApiEncoding()
	{
		return (MessageAPIEncoding) messageApiEncoding;
	}

	public Model getModel()
	{
		return model;
	}

	public MultiOrg getMultiOrg()
	{
		if (multiOrg == null)
			multiOrg = getMultiOrg(getMessageApiEncoding().smhMultiOrgName);

		return multiOrg;
	}

	public MultiOrg getTenantMultiOrg()
	{
		if (tenantMultiOrg == null)
			tenantMultiOrg = sas.getSASMetadata().getMultiOrgById(getMultiOrg().tenantMultiOrgId);

		return tenantMultiOrg;
	}

	/**
	 * An empty name, or one unknown to the SAS metadata, is rejected when the configuration
	 * requires a multi-org; the unknown case puts the name in the message. Otherwise both cases
	 * fall back to NoMultiOrg.
	 */
	private MultiOrg getMultiOrg(Field f)
	{
		StringBuilder sb = stringBuilder.get();
		f.decodeTrim(this, sb);
		if (sb.length() == 0)
		{
			if (ose.config.multiOrgRequired)
				throw new InvalidTransactionException(SmhReasonCode.MISSING_MULTI_ORG);
			return MultiOrg.NoMultiOrg;
		}

		MultiOrg rv = getMultiOrg(sb);
		if (rv == null)
		{
			if (ose.config.multiOrgRequired)
			{
				sb.append(" is not a valid MultiOrg.");
			    throw new InvalidTransactionException(SmhReasonCode.INVALID_SMH_MULTI_ORG_NAME, sb.toString());
			}
			rv = MultiOrg.NoMultiOrg;
		}

		return rv;
	}

	@CheckForNull
	protected MultiOrg getMultiOrg(CharSequence nm)
	{
		SASMetadata md = sas.getSASMetadata();
		return md.getMultiOrgByName(nm);
	}

	public boolean isCommand()
	{
		return hasSegment(SegmentType.SCC);
	}
	
    /**
     * Rolls back before releasing, so unfinished MEH work is discarded rather than handed back
     * with the connection.
     */
    public void release()
	{
		sas = null;
		if (meh != null)
		{
			meh.rollback();
			meh.release();
			meh = null;
		}
	}

    public void run()
    {
		try
		{
			sas = ose.sas;
			alertService = ose.alertService;
			executeActionStat.execute(executeAction, this);
		}
		catch (SamsAlertAction.InFlightException e)
		{
		} 
		catch (RuntimeException e)
		{
			logger.error("uncaught exception", e);
		}
		finally
		{
			release();
		}
	}
	
	@Override
	public String toString()
	{
		Field f = messageApiEncoding.transactionIdentityField;
		byte[] bytes = getSegment(SegmentType.SMH);
		StringBuilder b = new StringBuilder();
		b.append('[');
		for (int i=f.offset, end=f.offset + f.length - 1; ; i++)
		{
			b.append(bytes[i]);
			if (i == end)
				break;
			b.append(", ");
		}
		return b.append(']').toString();
	}

	public int writeSegment(OutputStream ostream, SegmentType type) throws IOException
	{
		byte[] bytes = getSegment(type);
		if (bytes == null)
			return 0;
		int len = bytes.length;
		ostream.write(bytes, 0, len);
		return len;
	}

	/**
	 * Flattens a table and segment position into one bit number by adding the segment counts of
	 * all earlier tables; with tables of 2 and 3 segments, segment 1 of table 1 maps to 2 + 1 = 3.
	 * It reads mehSegments directly, so getMEHSegments must have run first, and the result must
	 * stay below 64.
	 */
	private int getSegIdx(MEHSegment seg,int mehSegIdx)
    {
		int index = 0;
		int tableIdx = seg.table.index;
		assert ose.meh.config.localCacheEnabled;
		for (int i = 0; i < tableIdx; i++)
			index = mehSegments[i].length + index;
		index += mehSegIdx;
		assert index < Long.SIZE && index >= 0 : index;
		return index;
	}

    public void setSegmentRowExists(MEHSegment seg, int mehSegIdx)
    {
    	int index = getSegIdx(seg, mehSegIdx);
		segmentRowsExists |= 1L << index;
	}

	public void unsetSegmentRowExists(MEHSegment seg, int mehSegIdx)
    {
    	int index = getSegIdx(seg, mehSegIdx);
		segmentRowsExists &= ~(1L << index);
	}

	public boolean isSegmentRowExists(MEHSegment seg, int mehSegIdx)
    {
		int index = getSegIdx(seg, mehSegIdx);
		return (segmentRowsExists & 1L<<index) != 0;
	}


	protected boolean statsEnabled()
	{
		return !disableStats;
	}

	/**
	 * Joins the account type, or NA when it is missing, directly to the activity type with no
	 * separator.
	 */
	public String getTransactionName()
	{
		StringBuilder sb = stringBuilder.get();
		MessageAPIEncoding apie = getMessageApiEncoding();
		if (apie.smh_acct_type.isMissing(this))
			sb.append("NA");
		else
			apie.smh_acct_type.decodeTrim(this, sb);

		apie.smh_activity_type.decodeTrim(this, sb);
		return sb.toString();
	}
}
