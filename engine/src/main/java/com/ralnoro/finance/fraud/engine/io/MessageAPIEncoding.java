/*
 * Per API-and-encoding holder of the fields it needs, looked up once by name. It also keeps a
 * shared per-encoding table that maps the first encoded byte of each PersistInd value to its
 * constant, and segment template arrays built on first request. The templates are cached in an
 * AtomicReferenceArray indexed by segment type ordinal. Instances come from
 * MessageApiEncodingFactory, and getDefault asks that factory for the default API and encoding.
 */
package com.ralnoro.finance.fraud.engine.io;

import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.meta.MessageType;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ByteMap;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.concurrent.ThreadSafe;

/**
 * message API fields and segment stubs for a given encoding.
 */
@ThreadSafe
public class MessageAPIEncoding extends MessageApiEncoding
{
	/**
	 * Built once when the class loads, with one map per encoding, indexed by encoding ordinal.
	 */
	private final static ByteMap<PersistInd>[] persistIndMapsByEncoding = constructPersistIndMapsByEncoding();

	@SuppressWarnings("unchecked")
	private static ByteMap<PersistInd>[] constructPersistIndMapsByEncoding()
	{
		ByteMap<PersistInd>[] maps = new ByteMap[Encoding.VALUE_COUNT];
		for (final Encoding e : Encoding.values())
		{
			final Charset charset = e.charset;
			PersistInd[] vals = PersistInd.values();
			// Sorts the constants by the first byte of their encoded value. The cast to short
			// keeps the byte's sign, so a byte such as 0xC1 (-63) sorts before 0x31 (49).
			Arrays.sort(vals, new Comparator<PersistInd>()
				{
					@Override
					public int compare(PersistInd o1, PersistInd o2)
					{
						// order by the first encoded byte of each value
						byte firstKey = o1.value.getBytes(charset)[0];
						byte secondKey = o2.value.getBytes(charset)[0];
						return Utils.compare((short) firstKey, (short) secondKey);
					}
				});
			// build the sorted keys before creating the map
			byte[] keys = new byte[vals.length];
			for (int i = 0; i < keys.length; i++)
			{
				// Only the first encoded byte is used as the key. The keys stay in the same order
				// as vals, so keys[i] belongs to vals[i].
				keys[i] = vals[i].value.getBytes(charset)[0];
			}
			maps[e.ordinal()] = new ByteMap<PersistInd>(keys, vals)
				{
					// A byte with no matching PersistInd throws BAD_FIELD_VALUE, so there is no
					// fallback value.
					@Override
					protected PersistInd defaultValue(byte key)
					{
						// an unknown key is a data issue
						throw new TransactionExecutionException(SmhReasonCode.BAD_FIELD_VALUE);
					}
				};
		}
		return maps;
	}

	public PersistInd getPersistInd(byte key)
	{
		// Looks the byte up in the map this instance shares for its encoding. Unknown bytes throw
		// as above.
		return this.persistIndMap.get(key);
	}

	private final ByteMap<PersistInd>	persistIndMap;
	private final AtomicReferenceArray<byte[]>	segmentStubs;

	public final Field smh_acct_type;
	public final Field smh_activity_type;
	public final Field smh_priority;

	public final Field rrrProcessInd;
	public final Field smhMessageTypeField;
	public final Field smhBuildNum;
	public final Field smhTranType;
	public final Field smhMultiOrgId;
	public final Field smhMultiOrgName;
	public final Field smhMultiOrgNodeKey;
	public final Field smhMultiOrgVersion;
	public final Field smhRtnCode;
	public final Field smhReasonCode;
	public final Field smhInfo1Code;
	public final Field zmdSector01;
	public final Field zmdSelectedPckg1;
	public final Field cmxTranId;
	public final Field yyyTransactionId;
	public final Field sccCmdCode;
	public final Field sccCmdInfo;
	public final Field smcUscInstId;
	public final Field smcMsgCnt;

	public final byte encodedSmhMsgTypeRESPONSE;

	public static MessageAPIEncoding getDefault()
	{
		return MessageApiEncodingFactory.getDefault().get(MessageAPI.getDefault(), Encoding.DEFAULT);
	}

	protected MessageAPIEncoding(MessageAPI api, Encoding encoding)
	{
		super(api, encoding);
		// Uses the shared static map for this encoding. No copy is made.
		this.persistIndMap = persistIndMapsByEncoding[encoding.ordinal()];

		this.rrrProcessInd = api.getField("rrr_process_ind");

		this.smh_acct_type = api.getField("smh_acct_type");
		this.smh_activity_type = api.getField("smh_activity_type");

		this.smhMessageTypeField = api.getField("smh_msg_type");
		this.smhBuildNum = api.getField("smh_build_num");
		this.smhTranType = api.getField("smh_tran_type");
		this.smhMultiOrgId = api.getField("smh_multi_org_id");
		this.smhMultiOrgName = api.getField("smh_multi_org_name");
		this.smhMultiOrgNodeKey = api.getField("smh_multi_org_node_key");
		this.smhMultiOrgVersion = api.getField("smh_multi_org_version");
		this.smhRtnCode = api.getField("smh_rtn_code");
		this.smhReasonCode = api.getField("smh_reason_code");
		this.smhInfo1Code = api.getField("smh_info1_code");
		this.smh_priority = api.getField("smh_priority");
		this.zmdSector01 = api.getField("zmd_sector01");
		this.zmdSelectedPckg1 = api.getField("zmd_selected_pckg_1");
		this.cmxTranId = api.getField("cmx_tran_id");
		this.yyyTransactionId = api.getField("yyy_transaction_id");
		this.sccCmdCode = api.getField("scc_cmd_code");
		this.sccCmdInfo = api.getField("scc_cmd_info");
		this.smcUscInstId = api.getField("smc_usc_inst_id");
		this.smcMsgCnt = api.getField("smc_msg_cnt");

		// One slot per segment type. Each starts null and is filled by getSegmentStub on first
		// use.
		this.segmentStubs = new AtomicReferenceArray<byte[]>(new byte[SegmentType.SEGMENT_TYPE_COUNT][]);
		// The RESPONSE message type value encoded to one byte in this encoding.
		this.encodedSmhMsgTypeRESPONSE = encoding.encode1(MessageType.RESPONSE.value);
	}

	public final byte[] getSegmentStub(SegmentType type)
	{
		// The returned array is the cached template that every caller shares, so it must not be
		// changed in place.
		byte[] stub = this.segmentStubs.get(type.ordinal());
		if (stub == null)
		{
			stub = this.createSegmentStub(type);
			// Two threads may both build a stub. compareAndSet keeps the first one stored, and the
			// other thread takes that stored array, so every caller sees the same instance.
			if (!this.segmentStubs.compareAndSet(type.ordinal(), null, stub))
			{
				stub = this.segmentStubs.get(type.ordinal());
			}
			assert stub != null;
		}
		return stub;
	}

	private byte[] createSegmentStub(SegmentType type)
	{
		Segment seg = this.api.getSegment(type);
		// Returns null when the API defines no segment of this type.
		if (seg == null)
		{
			// the segment is not defined by this API
			return null;
		}
		byte[] stub = new byte[seg.getLength()];
		// Starts from the segment's own initialised bytes. The identifier and the per-type fields
		// below are then written over them.
		seg.initialize(stub, this.encoding);
		String typeName = type.name();
		// The field name comes from the enum name, so for SMH this looks up "SMH_seg_id_version".
		Field field = this.api.getField(typeName + "_seg_id_version");

		byte[] encodedSegmentId = seg.getIdentifier().getBytes(this.encoding.charset);
		assert encodedSegmentId.length <= field.length;
		// The identifier is copied from the start of the field. If it is shorter than the field,
		// the rest of the field keeps its initialised bytes.
		System.arraycopy(encodedSegmentId, 0, stub, field.offset, encodedSegmentId.length);

		if (type.hasVariableLength)
		{
			field = this.api.getField(typeName + "_variable_data_length");
			// Only the first byte of the length field is set, to the encoding's zero character.
			stub[field.offset] = this.encoding.zero;

			// only CQV and the Lnn, Vnn and Znn segments may have variable length
			if (type != SegmentType.CQV && !typeName.matches("L\\d\\d") && !typeName.matches("V\\d\\d") && !typeName.matches("Z\\d\\d"))
			{
				throw new OSEAssertionException();
			}
		}
		else
		{
			if (type == SegmentType.SMH)
				{
					// The SMH stub carries the API's version string, copied from the start of the
					// version field.
					field = this.api.getField("smh_msg_version");
					byte[] encodedMessageVersion = this.api.getVersionString().getBytes(this.encoding.charset);
					assert encodedMessageVersion.length <= field.length;
					System.arraycopy(encodedMessageVersion, 0, stub, field.offset, encodedMessageVersion.length);
				}
				else if (type == SegmentType.RRF)
				{
					field = this.api.getField("rrf_build_num");
					// For each of these RRF fields, only the last byte is set: the encoding's dot
					// for the first five, and its N for the ignore-recommendation flag.
					stub[field.offset + field.length - 1] = this.encoding.dot;
					field = this.api.getField("rrf_rule_id");
					stub[field.offset + field.length - 1] = this.encoding.dot;
					field = this.api.getField("rrf_rule_version");
					stub[field.offset + field.length - 1] = this.encoding.dot;
					field = this.api.getField("rrf_exit_rules_slot_id");
					stub[field.offset + field.length - 1] = this.encoding.dot;
					field = this.api.getField("rrf_exit_queue_rules_slot_id");
					stub[field.offset + field.length - 1] = this.encoding.dot;
					field = this.api.getField("rrf_ignore_recommendation");
					stub[field.offset + field.length - 1] = this.encoding.N;
				}
		}
		return stub;
	}

	/**
	 * indicates whether a reply is expected for the given request message.
	 */
	public boolean isReplyExpected(Transaction txn)
	{
		// A reply is expected when the low bit of the byte is set. For example, ASCII '1' (0x31)
		// gives true and '0' (0x30) gives false.
		byte respReq = this.smh_resp_req.getByte(txn);
		return (respReq & 0x1) == 1;
	}
}
