package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.MessageApiFactory;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Bytes;

import java.util.Arrays;

/* Migrates transactions from api 04.02.10 - 04.03.07 to 04.03.08: replaces the SMH version value, widens an existing
 * TDP segment by one byte and rebuilds an existing CMX segment.
 */
public class MigrateTo4_3_08 extends Action
{
	//mark the version as checked when the very first transaction is processed
	boolean versionChecked = false;
	//The destination details.
	MessageApiEncoding toMapie;
	/**
	 * Set in start() from the encoded version string, then written into every SMH at
	 * messageAPIVersionOffset.
	 */
	private long messageAPIVersion;
	private int messageAPIVersionOffset;
	private Encoding encoding = Encoding.ASCII;
	long newSegId;

	@Override
	public void start(StartContext ctx) throws Exception
	{
		final MessageAPI toApi = MessageApiFactory.getDefault().getMessageAPI("04.03.08");
		this.toMapie = new MessageApiEncodingFactory().get(toApi, this.encoding);

		//Used to update the client version number in the SMH for transactions migrated by MigrateTo4_3_08
		String v = toApi.getVersionString();
		byte[] b = v.getBytes(this.encoding.charset);
		// The version string is encoded in the configured charset and read as a long so one
		// putLong of 8 bytes can overwrite smh_msg_version.
		this.messageAPIVersion = Bytes.getLong(b, 0);
		this.messageAPIVersionOffset = toApi.getField("smh_msg_version").offset;

		//Used for the segment id in the new TDP segment
		byte[] newSegIdBytes = "01502304".getBytes(this.encoding.charset);
		// Same packing as the version: the encoded id is written as the first 8 bytes of every
		// rebuilt TDP.
		this.newSegId = Bytes.getLong(newSegIdBytes, 0);
	}

	@Override
	public void execute(Transaction txn)
	{
		// Only the first transaction's API version is checked; later transactions are assumed to
		// share it.
		if(!this.versionChecked)
		{
			// Bounds are inclusive: "04.02.10" becomes 40210 and "04.03.07" becomes 40307.
			if(!this.checkVersion("04.02.10", "04.03.07", txn))
				throw new RuntimeException("This transaction can't be converted because it falls outside the scope of convertable " +
						"API versions.");
			this.versionChecked = true;
		}
		
		// Captured before the encoding switch, because the CMX field offsets must be read from the
		// old layout.
		MessageApiEncoding oldApie = txn.messageApiEncoding;

		byte[] smhBytes = txn.getSegment(SegmentType.SMH);
		// Give txn a deep copy of the smh segment in order to modify it
		smhBytes = Arrays.copyOf(smhBytes, smhBytes.length);
		// The SMH keeps its length; only the 8 bytes at the version offset change.
		Bytes.putLong(smhBytes, this.messageAPIVersionOffset, this.messageAPIVersion, 8);
		txn.addSegment(SegmentType.SMH, smhBytes);

		//switch the txns encoding to the chosen encoding.
		txn.messageApiEncoding = this.toMapie;

		// This runs after the switch to toMapie, so addSegment below allocates the new,
		// one-byte-longer TDP.
		if(txn.hasSegment(SegmentType.TDP))
		{
			// The old bytes are kept before addSegment replaces the segment.
			byte[] oldSeg = txn.getSegment(SegmentType.TDP);
			txn.addSegment(SegmentType.TDP);
			byte[] newSeg = txn.getSegment(SegmentType.TDP);
			assert newSeg.length == oldSeg.length + 1;

			Bytes.putLong(newSeg, 0, this.newSegId, 8);

			// Bytes 8-213 keep their positions. The new byte goes in at 214. Old bytes 214-236
			// move right by one, into 215-237.
			for(int i=8;i<214;i++)
				newSeg[i] = oldSeg[i];

			newSeg[214] = this.encoding.space; //new
			for(int i=215;i<238;i++)
				newSeg[i] = oldSeg[i-1];	

			txn.addSegment(SegmentType.TDP, newSeg);
		}

		//Rebuild the CMX segment in the new api: set the new segment identity and copy the old field values.
		if(txn.hasSegment(SegmentType.CMX))
		{
			// Old CMX bytes are read before addSegment replaces the segment.
			byte[] oldCmx = txn.getSegment(SegmentType.CMX);

			oldApie.api.getSegment(SegmentType.CMX);
			txn.addSegment(SegmentType.CMX);
			txn.getSegment(SegmentType.CMX);

			// Field setters write into the txn's current CMX, so the empty segment must be added
			// first.
			Field idVersion = this.toMapie.api.getField("cmx_seg_id_version");
			idVersion.setString(txn, "01077005");
			// Each value is copied from its offset in the old layout to its field in the new one.
			this.toMapie.api.getField("cmx_tran_id").setByteArray(txn, oldCmx, oldApie.api.getField("cmx_tran_id").offset);
			this.toMapie.api.getField("cmx_client_amt").setByteArray(txn, oldCmx, oldApie.api.getField("cmx_client_amt").offset);
			this.toMapie.api.getField("cmx_mod_amt").setByteArray(txn, oldCmx, oldApie.api.getField("cmx_mod_amt").offset);
			this.toMapie.api.getField("cmx_lstupdt_user").setByteArray(txn, oldCmx, oldApie.api.getField("cmx_lstupdt_user").offset);
			this.toMapie.api.getField("cmx_lstupdt_timestamp").setByteArray(txn, oldCmx, oldApie.api.getField("cmx_lstupdt_timestamp").offset);
			this.toMapie.api.getField("cmx_create_user").setByteArray(txn, oldCmx, oldApie.api.getField("cmx_create_user").offset);
			this.toMapie.api.getField("cmx_create_timestamp").setByteArray(txn, oldCmx, oldApie.api.getField("cmx_create_timestamp").offset);
		}
	}

	public void setEncoding(String encoding)
	{
		this.encoding = Encoding.valueOf(encoding);
	}

	/**
	 * Dots are stripped and the rest is parsed as an int, so each part must keep a fixed width. A
	 * non-digit part throws NumberFormatException.
	 */
	public boolean checkVersion(String lowBound, String upperBound, Transaction txn)
	{
		//extract numbers from boundaries
		int low = Integer.parseInt(lowBound.replace(".", ""));
		int upper = Integer.parseInt(upperBound.replace(".", ""));

		int txnVersion = Integer.parseInt(
				txn.getMessageApiEncoding().api.getVersionString().replace(".", ""));

		if(low <= txnVersion && txnVersion <= upper)
			return true;
		else
			return false;
	}
}
