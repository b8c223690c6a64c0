/*
 * Builds command messages and their metadata from hard-coded definitions, without reading any
 * resource. getStaticCommandSegments assembles the SMH, SCC, RRR and RUR segment and field
 * definitions, and both message builders start from metadata of that shape. createCommandMessage
 * fills a new header and an SCC command segment, then serializes them to bytes.
 * createOnDemandReturnUsingBruteForce keeps only the SMH and RRR bytes of an incoming message,
 * reparses them, rewrites the message type and appends a blank RUR segment.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class TransactionCommand implements TransactionConstants
{

	/**
	 * The derived strings are fixed at class initialization as "verbose=13" and "verbose=0";
	 * assigning SCC_CMD_INFO_VERBOSE later does not change them.
	 */
	public static String SCC_CMD_INFO_VERBOSE = "verbose=";
	public static String SCC_CMD_INFO_VERBOSEON = SCC_CMD_INFO_VERBOSE + "13";
	public static String SCC_CMD_INFO_VERBOSEOFF = SCC_CMD_INFO_VERBOSE + "0";

	public static byte[] createCommandMessage(TransactionMetadata meta, String code, Charset encoding) throws OseCodedException
	{
		// Passing null info leaves scc_cmd_info unset, because the four-argument overload skips
		// that field when info is null.
		return createCommandMessage(meta, code, null, encoding);
	}

	/**
	 * This brute force method parses only the SMH and RRR segments of the message and
	 * appends an empty RUR segment; it does NOT return a fully normalized TransactionParser.
	 */
	public static TransactionParser createOnDemandReturnUsingBruteForce(OseErrorContextInterface c,
			OseMessage r, Charset encoding) throws OseCodedException
	{
		// The metadata is rebuilt from the static definitions on every call, independent of any
		// metadata loaded from resources.
		TransactionMetadata meta = getStaticCommandSegments(c);

		SegmentDefinition smhdef = meta._smh.get();
		SegmentDefinition rrrdef = meta._rrr.get();
		SegmentDefinition rurdef = meta._rur.get();

		// Only the SMH and RRR prefix is kept. With definition lengths L1 and L2, the first L1+L2
		// bytes are parsed and any later segments are dropped.
		int len = smhdef.getLength() + rrrdef.getLength();

		byte[] smhrrr = OseMessage.truncate(r, len);
		TransactionParser tp = new TransactionParser(c, meta, smhrrr, encoding);
		tp.parseSegments();
		// Overwrites whatever message type was parsed from the incoming bytes with "2".
		tp.setSmhMsgType("2");

		// The RUR segment is allocated with a null scope argument and added only after parsing, so
		// it is not part of the truncated bytes.
		SegmentParser rur = SegmentParser.allocateSegment(c, rurdef, null, encoding, false);

		tp.addSegment(rur);

		return tp;
	}

	public static byte[] createCommandMessage(TransactionMetadata meta, String code, String info,
			Charset encoding) throws OseCodedException
	{
		// Both definitions come from the metadata's quick references, so meta must already define
		// the SMH and SCC segments.
		SegmentDefinition smhdef = meta._smh.get();
		SegmentDefinition sccdef = meta._scc.get();
		OseErrorContextInterface c = meta.getErrorContext();
		
		// The transaction below is built from p.getScope() after the header setters run, so the
		// header must be filled before that step.
		SegmentParser p = SegmentParser.allocateSegment(c, smhdef, null, encoding, false);
		SMHParser smh = new SMHParser(p);

		smh.setSmhTranType("CMD");
		// The message version comes from the given metadata rather than a constant.
		smh.setFieldValue("smh_msg_version", meta.getMessageApiVersion());
		smh.setSmhSource("JOSE");
		smh.setSmhRespReq("1");

		SegmentParser scc = SegmentParser.allocateSegment(c, sccdef, null, encoding, false);
		// The segment id/version is copied from the SCC definition before the command code and
		// info are written.
		scc.setSegIdVersion(sccdef.getSegIdVersion());
		scc.setFieldValue("scc_cmd_code", code);
		if (info != null)
			scc.setFieldValue("scc_cmd_info", info);

		// Only the header bytes are parsed here; SCC is added after parsing, just before
		// serialization.
		TransactionParser tp = new TransactionParser(c, meta, p.getScope(), encoding);
		tp.parseSegments();
		tp.addSegment(scc);

		return tp.serialize();
	}

	TransactionCommand()
	{
	}

	/**
	 * computeQuickRefValues runs last, once all four segment definitions and their fields are
	 * present.
	 */
	public static TransactionMetadata getStaticCommandSegments(OseErrorContextInterface c)
	{
		TransactionMetadata td = new TransactionMetadata(c);

		td.addSegment(TransactionMetadata.getSMHStaticSegmentDefinition(c));
		td.addSegment(TransactionMetadata.getSCCStaticSegmentDefinition(c));
		td.addSegment(TransactionMetadata.getRRRStaticSegmentDefinition(c));
		td.addSegment(TransactionMetadata.getRURStaticSegmentDefinition(c));

		td.addFields(getSMHStaticFields(c));
		td.addFields(getSCCStaticFields(c));
		td.addFields(getRRRStaticFields(c));
		td.addFields(getRURStaticFields(c));

		td.computeQuickRefValues();

		return td;
	}

	public static List<FieldDefinition> getRRRStaticFields(OseErrorContextInterface c)
	{
		List<FieldDefinition> p = new ArrayList<>();

		// rrr_process_ind starts at offset 12 with length 125, so offsets 8 to 11 have no RRR
		// field here.
		p.add(new FieldDefinition(
				c,
				"RRR",
				"rrr_seg_id_version",
				"Character",
				0,
				8,
				"$char8.                         ",
				"$char8.                         "));
		p.add(new FieldDefinition(
				c,
				"RRR",
				"rrr_process_ind",
				"Character",
				12,
				125,
				"$char125.                       ",
				"$char125.                       "));

		return p;
	}

	public static List<FieldDefinition> getRURStaticFields(OseErrorContextInterface c)
	{
		List<FieldDefinition> p = new ArrayList<>();

		p.add(new FieldDefinition(
				c,
				"RUR",
				"rur_seg_id_version",
				"Character",
				0,
				8,
				"$char8.                         ",
				"$char8.                         "));

		return p;
	}

	public static List<FieldDefinition> getSCCStaticFields(OseErrorContextInterface c)
	{
		List<FieldDefinition> p = new ArrayList<>();

		p.add(new FieldDefinition(
				c,
				"SCC",
				"scc_seg_id_version",
				"Character",
				0,
				8,
				"$char8.                         ",
				"$char8.                         "));
		// The SCC layout is contiguous: id/version at 0 for 8, command code at 8 for 4, and info
		// at 12 for 125, ending at offset 137.
		p.add(new FieldDefinition(
				c,
				"SCC",
				"scc_cmd_code",
				"Numeric",
				8,
				4,
				"Z4.                             ",
				"4.                              "));
		p.add(new FieldDefinition(
				c,
				"SCC",
				"scc_cmd_info",
				"Character",
				12,
				125,
				"$char125.                       ",
				"$char125.                       "));

		return p;
	}

	public static List<FieldDefinition> getSMHStaticFields(OseErrorContextInterface c)
	{
		List<FieldDefinition> p = new ArrayList<>();

		// SMH fields are listed out of offset order. The ranges they cover are 0–18, 46–48, 50–71
		// and 80–117; for example, smh_build_num spans 110 to 117.
		p.add(new FieldDefinition(c, "SMH", "smh_seg_id_version", "Character", 0, 8, "$char8.                         ", "$char8.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_multi_org_id", "Numeric", 102, 4, "Z4.                             ", "4.                              "));
		p.add(new FieldDefinition(c, "SMH", "smh_multi_org_version", "Character", 106, 4, "$char4.                         ", "$char4.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_build_num", "Numeric", 110, 8, "Z8.                             ", "8.                              "));
		p.add(new FieldDefinition(c, "SMH", "smh_msg_version", "Character", 8, 8, "$char8.                         ", "$char8.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_tran_type", "Character", 16, 3, "$char3.                         ", "$char3.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_multi_org_name", "Character", 80, 16, "$char16.                        ", "$char16.                        "));
		p.add(new FieldDefinition(c, "SMH", "smh_multi_org_node_key", "Character", 96, 6, "$char6.                         ", "$char6.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_priority", "Character", 46, 1, "$char1.                         ", "$char1.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_msg_type", "Character", 47, 1, "$char1.                         ", "$char1.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_resp_req", "Character", 48, 1, "$char1.                         ", "$char1.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_source", "Character", 50, 8, "$char8.                         ", "$char8.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_dest", "Character", 58, 8, "$char8.                         ", "$char8.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_rtn_code", "Character", 66, 2, "$char2.                         ", "$char2.                         "));
		p.add(new FieldDefinition(c, "SMH", "smh_reason_code", "Character", 68, 4, "$char4.                         ", "$char4.                         "));

		return p;
	}

}
