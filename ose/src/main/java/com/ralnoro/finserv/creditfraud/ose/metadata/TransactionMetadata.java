package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehTableParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Segments are stored once per sort order as a head definition, with further versions hung off the
 * head, and are also indexed by acronym. The add methods, resolveOrgs and computeQuickRefValues
 * are synchronized on the instance.
 */
public class TransactionMetadata extends BaseDefinition
{
	/**
	 * Placeholder model version, used until a version row is read and restored by clearModels.
	 */
	private static final String MODELVERSION_DEFAULT = "??";
	/**
	 * Reads one UTF string per row. The first row is a version line, and each empty row after it
	 * advances doingWhat through model segments (0), orgs (1), segments (2) and fields (3),
	 * stopping at 4. Example, as written by writeUTFLikeSAS: "v1", "", model rows, "", org rows,
	 * "", segment rows, "", field rows, "". This moves doingWhat from -1 to 0, 1, 2, 3 and then 4,
	 * which ends the loop. Being static synchronized, two stream reads never run at once.
	 */
	public synchronized static TransactionMetadata read(OseErrorContextInterface c, DataInputStream in) throws IOException
	{
		TransactionMetadata meta = new TransactionMetadata(c);

		int doingWhat = -1;
		String s = null;
		int line = 0;
		while (true)
		{
			s = in.readUTF();
			++line;
			if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO("read utfline ", line + " " + s);
			if (s == null)
			{
				break;
			}
			// "ver,api" sets both versions and "ver" alone sets only the model version. A first
			// row with three or more comma parts sets no version, switches straight to orgs and is
			// itself parsed as an org row below. An empty first row falls through and counts as
			// the first section break.
			if (line == 1 && !StringUtil.isEmpty(s))
			{
				String[] parts = s.split(",");
				if (parts.length == 2)
				{
					meta.setModelVersion(parts[0]);
					meta.setMessageApiVersion(parts[1]);
					continue;
				}
				else if (parts.length == 1)
				{
					meta.setModelVersion(s);
					continue;
				}
				else
				{
					doingWhat = 1;
				}

			}

			// An empty row is the separator written after each block. Reaching 4 after the fields
			// block ends reading even if more rows follow.
			if (s.length() == 0)
			{
				++doingWhat;
				traceDoingWhat(meta, line, doingWhat, "");
				if (doingWhat == 4)
				{
					break;
				}
			}
			else
			{
				// Non-empty rows seen while doingWhat is still -1 match no branch and are dropped.
				if (doingWhat == 0)
				{
					ModelSegmentDefinition seg = ModelSegmentDefinition.fromCSV(c, s);
					if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO(" read mdlseg ", seg);
					meta.addModelSegment(seg);
				}
				else if (doingWhat == 1)
				{
					MultiOrgDefinition org = MultiOrgDefinition.fromCSV(c, s);
					if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO("    read org ", org);
					meta.addOrg(org);
				}
				else if (doingWhat == 2)
				{
					SegmentDefinition seg = SegmentDefinition.fromCSV(c, s);
					if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO("    read seg ", seg);
					meta.addSegment(seg);
				}
				else if (doingWhat == 3)
				{
					FieldDefinition seg = FieldDefinition.fromCSV(c, s);
					if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO("    read fld ", seg);
					meta.addField(seg);
				}
			}
		}
		// Runs only after everything is added, because the special segment refs and per-role sets
		// depend on the full segment list.
		meta.computeQuickRefValues();
		return meta;
	}

	/**
	 * Reads the whole listing into memory, then walks it by index. Here sections are opened by
	 * header rows starting with "Model", "Multi", "Segment" or "Field" instead of blank rows. Each
	 * header advances doingWhat by one, so the fifth header seen stops reading. An empty reader
	 * leaves rows empty, and rows.get(0) then throws IndexOutOfBoundsException.
	 */
	public static TransactionMetadata read(OseErrorContextInterface c, BufferedReader reader) throws IOException
	{
		TransactionMetadata meta = new TransactionMetadata(c);

		int doingWhat = -1;
		String s = null;

		List<String> rows = new ArrayList<String>();
		String line = null;
		while ((line = reader.readLine()) != null)
		{

			rows.add(line);
		}

		int num = rows.size();
		int i = 0;

		s = rows.get(i);
		// A listing that starts with a "Multi" header has no version row or model section.
		// doingWhat is preset to 0 and i stays 0, so the loop reads that same row as a header and
		// moves to 1, the org section.
		if (s.startsWith("Multi"))
		{
			doingWhat = 0;
		}
		else if (!StringUtil.isEmpty(s))
		{
			String[] parts = s.split(",");
			if (parts.length == 2)
			{
				meta.setModelVersion(parts[0]);
				meta.setMessageApiVersion(parts[1]);
				i++;
			}
			else if (parts.length == 1)
			{
				meta.setModelVersion(s);
				i++;
			}
		}

		for (; i < num; i++)
		{

			s = rows.get(i);
			if (s == null)
			{
				break;
			}
			// Headers are matched by prefix, so any data row beginning with one of these words is
			// counted as a header, not parsed.
			if ((s.startsWith("Model") || s.startsWith("Multi") || s.startsWith("Segment") || s.startsWith("Field")))
			{
				++doingWhat;
				traceDoingWhat(meta, i, doingWhat, "");
				if (doingWhat == 4)
				{

					break;
				}

			}
			else
			{
				// Drops any leading token before the first space but keeps the space: "ORG 01,abc"
				// becomes " 01,abc". A row that begins with a space (index 0) or has no space is
				// used as is.
				int start = s.indexOf(" ");
				if (start > 0)
				{
					s = s.substring(start);
				}

				if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO("   read line ", s);
				if (doingWhat == 0)
				{
					ModelSegmentDefinition seg = ModelSegmentDefinition.fromCSV(c, s);
					if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO(" read mdlseg ", seg);
					meta.addModelSegment(seg);
				}
				else if (doingWhat == 1)
				{
					MultiOrgDefinition org = MultiOrgDefinition.fromCSV(c, s);
					if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO("    read org ", org);
					meta.addOrg(org);
				}
				else if (doingWhat == 2)
				{
					SegmentDefinition seg = SegmentDefinition.fromCSV(c, s);
					if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO("    read seg ", seg);
					meta.addSegment(seg);
				}
				else if (doingWhat == 3)
				{
					FieldDefinition fld = FieldDefinition.fromCSV(c, s);
					if (TransactionMetadata.getTraceMetadataIO()) traceInitMetadataIO("    read fld ", fld);
					meta.addField(fld);
				}
			}
		}
		meta.computeQuickRefValues();
		return meta;
	}

	/**
	 * Maps the section index to a label for logging; any other value, such as -1, reads "init".
	 * Both readers ignore the returned label. A line is logged only if one of the three trace
	 * switches is on, and the field count is appended only once fields have been attached.
	 */
	private static String traceDoingWhat(TransactionMetadata m, int line, int doingWhat, String s)
	{
		String doingString = "init";
		if (doingWhat == 0) doingString = "MODELSEGS";
		else if (doingWhat == 1) doingString = "ORGS";
		else if (doingWhat == 2) doingString = "SEGMENTS";
		else if (doingWhat == 3) doingString = "FIELDS";
		else if (doingWhat == 4) doingString = "DONE";
		if (getTraceInit(log) || getTraceMetadata() || getTraceScoreIO())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Now reading ");
			sb.append(doingString);
			sb.append(" line=" + line);
			int nflds = m.fieldCount.get();
			if (nflds > 0) sb.append(" nflds=" + m.fieldCount.get());
			log.info(sb.toString());
		}
		return doingString;
	}

	/**
	 * Treats a missing definition as sensitive, so values of unknown fields are masked. Otherwise
	 * the answer is the field's current isPii flag, as set by setDefaultFieldMask and
	 * resolveFields.
	 */
	public static boolean shouldObfuscate(FieldDefinition d)
	{
		if (d == null)
		{
			return true;
		}
		if (d.isPii.get())
		{
			return true;
		}
		return false;
	}

	/**
	 * Expects a lower-cased name; setDefaultFieldMask lowercases before calling. It matches the
	 * listed account, card, customer, user and entity names, or any name containing "lookup",
	 * "userid" or "user_id". The trailing test then rejects every name containing "dig", so
	 * "hqo_ob_userid" is a default PII field but "hqo_ob_userid_rand_dig" is not.
	 */
	static boolean isDefaultPiiField(String name)
	{
		return (name.contains("lookup") || name.equals("aqo_acct_num") || name.equals("hqo_card_num")
				|| name.equals("xqo_cust_num") || name.equals("hqo_ob_userid") || name.equals("dnx_trf_from_entity_key")
				|| name.equals("dnx_trf_to_entity_key") || name.equals("dee_entity_id_1") || name.equals("dee_entity_id_2")
				|| name.equals("dee_entity_id_3") || name.equals("dee_entity_id_4") || name.equals("dee_entity_id_5")
				|| name.equals("dee_entity_id_6") || name.contains("userid") || name.contains("user_id"))
				&& !name.contains("dig");
	}

	/**
	 * Builds a new SMH definition on each call, with the same sort order, id version and length as
	 * the SMH_DEFAULT constants: 1, "00000004" and 118.
	 */
	static SegmentDefinition getSMHStaticSegmentDefinition(OseErrorContextInterface c)
	{
		return new SegmentDefinition(c, 1, "SMH", "00000004", 118L);
	}

	/**
	 * Like the SMH builder, this and the next two return a new definition per call, with values
	 * equal to the matching SCC, RRR and RUR default constants.
	 */
	static SegmentDefinition getSCCStaticSegmentDefinition(OseErrorContextInterface c)
	{
		return new SegmentDefinition(c, 2, "SCC", "00000500", 137L);

	}

	static SegmentDefinition getRRRStaticSegmentDefinition(OseErrorContextInterface c)
	{
		return new SegmentDefinition(c, 7, "RRR", "01000003", 282L);

	}

	static SegmentDefinition getRURStaticSegmentDefinition(OseErrorContextInterface c)
	{
		return new SegmentDefinition(c, 75, "RUR", "01073001", 290L);

	}

	// meta stuff
	private final CopyOnWriteArraySet<String> buildnums = new CopyOnWriteArraySet<String>();
	/**
	 * Segment heads keyed by acronym, filled by addSegment alongside segs and read by
	 * getSegment(String) with an exact, case-sensitive match.
	 */
	private final ConcurrentHashMap<String, SegmentDefinition> acroMap = new ConcurrentHashMap<String, SegmentDefinition>();
	/**
	 * Segment heads keyed by sort order. Versioned variants are not entries here; they hang off
	 * their head.
	 */
	private final ConcurrentHashMap<Integer, SegmentDefinition> segs = new ConcurrentHashMap<Integer, SegmentDefinition>();
	/**
	 * Orgs keyed by getName as given. Inserts do not trim the name, while getOrg trims its
	 * argument.
	 */
	private final ConcurrentHashMap<String, MultiOrgDefinition> orgs = new ConcurrentHashMap<String, MultiOrgDefinition>(50);
	/**
	 * Sor orgs keyed by org key, cleared and rebuilt by each resolveOrgs call.
	 */
	private final ConcurrentHashMap<String, MultiOrgDefinition> sors = new ConcurrentHashMap<String, MultiOrgDefinition>(50);
	/**
	 * Models keyed by trimmed name, created on demand by addModelSegment and pruned by
	 * resolveModelLayouts.
	 */
	private final ConcurrentHashMap<String, ModelDefinition> models = new ConcurrentHashMap<String, ModelDefinition>();
	private final AtomicReference<String> modversion = new AtomicReference<String>(MODELVERSION_DEFAULT);
	/**
	 * API version reported until a two-part first row replaces it.
	 */
	private static final String APIVERSION_DEFAULT = "04.02.08";
	private static final String SMH_DEFAULT_SEGIDVERSION = "00000004";
	private static final String SCC_DEFAULT_SEGIDVERSION = "00000500";
	private static final String RRR_DEFAULT_SEGIDVERSION = "01000003";
	private static final String RUR_DEFAULT_SEGIDVERSION = "01073001";
	private static final int SMH_DEFAULT_SEGLENGTH = 118;
	private static final int SCC_DEFAULT_SEGLENGTH = 137;
	private static final int RRR_DEFAULT_SEGLENGTH = 282;
	private static final int RUR_DEFAULT_SEGLENGTH = 290;
	private static final int SMH_DEFAULT_SO = 1;
	private static final int SCC_DEFAULT_SO = 2;
	private static final int RRR_DEFAULT_SO = 7;
	private static final int RUR_DEFAULT_SO = 75;
	private static final int SRP_DEFAULT_SO = 3;
	private static final int MAXTOTALSEGS_DEFAULT = 100;
	private static final int MAXTOTALORGS_DEFAULT = 50;
	private static final int SCC_DEFAULT_CMD_INFO_FLD_LEN = 125;
	/**
	 * Highest segment sort order seen, starting at 100; addSegment only ever raises it.
	 */
	final AtomicInteger maxSegSortOrder = new AtomicInteger(MAXTOTALSEGS_DEFAULT);
	private final AtomicReference<String> APIVERSION = new AtomicReference<String>(APIVERSION_DEFAULT);
	/**
	 * Sort orders of the special segments. They start at the defaults and are overwritten by
	 * computeQuickRefValues when the segment is present. RRR and RUR bound the sort-order ranges
	 * used by isRequired.
	 */
	private final AtomicInteger SMH_SORTORDER = new AtomicInteger(SMH_DEFAULT_SO);
	private final AtomicInteger SCC_SORTORDER = new AtomicInteger(SCC_DEFAULT_SO);
	private final AtomicInteger SRP_SORTORDER = new AtomicInteger(SRP_DEFAULT_SO);
	final AtomicInteger RRR_SORTORDER = new AtomicInteger(RRR_DEFAULT_SO);
	private final AtomicInteger RUR_SORTORDER = new AtomicInteger(RUR_DEFAULT_SO);
	/**
	 * Length of the scc_cmd_info field: 125 unless the SCC segment defines that field.
	 */
	public final AtomicInteger SCC_CMD_INFO_FLD_LEN = new AtomicInteger(SCC_DEFAULT_CMD_INFO_FLD_LEN);
	// segment sort orders required per role
	public final Map<TransactionConstants.ROLE, TreeSet<Integer>> segsets = new HashMap<TransactionConstants.ROLE, TreeSet<Integer>>();
	/**
	 * Quick refs to special segments, set by cacheSegDef. Any ref whose segment is absent stays
	 * null, which Validate reports.
	 */
	public final AtomicReference<SegmentDefinition> _smh = new AtomicReference<SegmentDefinition>();
	public final AtomicReference<SegmentDefinition> _srp = new AtomicReference<SegmentDefinition>();
	public final AtomicReference<SegmentDefinition> _rrr = new AtomicReference<SegmentDefinition>();
	public final AtomicReference<SegmentDefinition> _rua = new AtomicReference<SegmentDefinition>();
	public final AtomicReference<SegmentDefinition> _rur = new AtomicReference<SegmentDefinition>();
	public final AtomicReference<SegmentDefinition> _scc = new AtomicReference<SegmentDefinition>();

	/**
	 * Transaction id translation source. resolveFields sets the field ref from the configured
	 * field name.
	 */
	public final AtomicReference<SegmentDefinition> _trandIdSourceSegment = new AtomicReference<SegmentDefinition>();
	public final AtomicReference<FieldDefinition> _trandIdSourceField = new AtomicReference<FieldDefinition>();

	// only used for quick access to these fields if they exist
	public final AtomicReference<FieldDefinition> AQO_ACCT_NUM_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> HQO_CARD_NUM_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> XQO_CUST_NUM_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> HQO_OB_USERID_def = new AtomicReference<FieldDefinition>();

	public final AtomicReference<FieldDefinition> AQO_ACCT_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> XQO_CUST_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> HQO_CARD_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> HQO_OB_USERID_RAND_DIG_def = new AtomicReference<FieldDefinition>();

	public final AtomicReference<FieldDefinition> AQO_SAS_ACCT_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> XQO_SAS_CUST_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> HQO_SAS_CARD_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> HQO_SAS_OB_USERID_RAND_DIG_def = new AtomicReference<FieldDefinition>();

	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_1_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_1_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_SAS_ENTITY_ID_1_RAND_DIG_def = new AtomicReference<FieldDefinition>();

	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_2_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_2_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_SAS_ENTITY_ID_2_RAND_DIG_def = new AtomicReference<FieldDefinition>();

	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_3_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_3_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_SAS_ENTITY_ID_3_RAND_DIG_def = new AtomicReference<FieldDefinition>();

	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_4_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_4_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_SAS_ENTITY_ID_4_RAND_DIG_def = new AtomicReference<FieldDefinition>();

	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_5_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_5_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_SAS_ENTITY_ID_5_RAND_DIG_def = new AtomicReference<FieldDefinition>();

	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_6_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_ENTITY_ID_6_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	public final AtomicReference<FieldDefinition> DEE_SAS_ENTITY_ID_6_RAND_DIG_def = new AtomicReference<FieldDefinition>();
	// counters
	private final AtomicInteger fieldCount = new AtomicInteger(0);
	/**
	 * Trims and lower-cases the name before matching. Lookup-key fields and default PII names get
	 * isPii set and a mask chosen by the first matching test: "userid" or "user_id" gives
	 * MaskEmailDomain; "lookup" or "key" gives MaskLong; "card" gives MaskMiddle; "acct" gives
	 * MaskStart; "cust" gives MaskEnd. Anything else gets MaskStart below 20 characters and
	 * MaskLong from 20. Fields that match nothing are left as they were; isPii is never cleared
	 * here.
	 */
	static void setDefaultFieldMask(FieldDefinition d)
	{
		String n = d.getName().trim();
		n = n.toLowerCase();
		if (d.isLookupKey() || isDefaultPiiField(n))
		{

			// Test order decides ties. "dnx_trf_from_entity_key" hits "key" and gets MaskLong,
			// while "hqo_card_num" passes the first two tests and gets MaskMiddle.
			if (n.contains("userid") || n.contains("user_id"))
			{
				d.isPii.set(true);
				d.useMask = "MaskEmailDomain";
				log.debug("USR  " + d);
			}
			else if (n.contains("lookup") || n.contains("key"))
			{
				d.isPii.set(true);
				d.useMask = "MaskLong";
				log.debug("KEY  " + d);
			}

			else if (n.contains("card"))
			{
				d.isPii.set(true);
				d.useMask = "MaskMiddle";
				log.debug("card " + d);
			}
			else if (n.contains("acct"))
			{
				d.isPii.set(true);
				d.useMask = "MaskStart";
				log.debug("acct" + d);
			}
			else if (n.contains("cust"))
			{
				d.isPii.set(true);
				d.useMask = "MaskEnd";
				log.debug("cust " + d);
			}
			else
			{
				d.isPii.set(true);
				// For example, "dee_entity_id_1" gets MaskStart at length 19 and MaskLong at
				// length 20.
				if (d.getLength() < 20)
				{
					d.useMask = "MaskStart";
				}
				else
				{
					d.useMask = "MaskLong";
				}

				log.debug("PII  " + d);
			}
		}
	}

	/**
	 * Applies the default mask first, then stores the field in its quick-ref slot by exact,
	 * case-sensitive name. Names matching no slot are not cached, and a later field with the same
	 * name replaces the earlier one.
	 */
	private void cacheFieldDef(FieldDefinition d)
	{

		setDefaultFieldMask(d);
		if (d.getName().equals("aqo_acct_num")) this.AQO_ACCT_NUM_def.set(d);
		else if (d.getName().equals("aqo_acct_rand_dig")) this.AQO_ACCT_RAND_DIG_def.set(d);
		else if (d.getName().equals("aqo_sas_acct_rand_dig")) this.AQO_SAS_ACCT_RAND_DIG_def.set(d);
		else if (d.getName().equals("hqo_card_num")) this.HQO_CARD_NUM_def.set(d);
		else if (d.getName().equals("hqo_card_rand_dig")) this.HQO_CARD_RAND_DIG_def.set(d);
		else if (d.getName().equals("hqo_sas_card_rand_dig")) this.HQO_SAS_CARD_RAND_DIG_def.set(d);
		else if (d.getName().equals("xqo_cust_num")) this.XQO_CUST_NUM_def.set(d);
		else if (d.getName().equals("xqo_cust_rand_dig")) this.XQO_CUST_RAND_DIG_def.set(d);
		else if (d.getName().equals("xqo_sas_cust_rand_dig")) this.XQO_SAS_CUST_RAND_DIG_def.set(d);
		else if (d.getName().equals("hqo_ob_userid")) this.HQO_OB_USERID_def.set(d);
		else if (d.getName().equals("hqo_ob_userid_rand_dig")) this.HQO_OB_USERID_RAND_DIG_def.set(d);
		else if (d.getName().equals("hqo_sas_ob_userid_rand_dig")) this.HQO_SAS_OB_USERID_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_entity_id_6")) this.DEE_ENTITY_ID_6_def.set(d);
		else if (d.getName().equals("dee_entity_6_rand_dig")) this.DEE_ENTITY_ID_6_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_sas_entity_6_rand_dig")) this.DEE_SAS_ENTITY_ID_6_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_entity_id_5")) this.DEE_ENTITY_ID_5_def.set(d);
		else if (d.getName().equals("dee_entity_5_rand_dig")) this.DEE_ENTITY_ID_5_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_sas_entity_5_rand_dig")) this.DEE_SAS_ENTITY_ID_5_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_entity_id_4")) this.DEE_ENTITY_ID_4_def.set(d);
		else if (d.getName().equals("dee_entity_4_rand_dig")) this.DEE_ENTITY_ID_4_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_sas_entity_4_rand_dig")) this.DEE_SAS_ENTITY_ID_4_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_entity_id_3")) this.DEE_ENTITY_ID_3_def.set(d);
		else if (d.getName().equals("dee_entity_3_rand_dig")) this.DEE_ENTITY_ID_3_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_sas_entity_3_rand_dig")) this.DEE_SAS_ENTITY_ID_3_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_entity_id_2")) this.DEE_ENTITY_ID_2_def.set(d);
		else if (d.getName().equals("dee_entity_2_rand_dig")) this.DEE_ENTITY_ID_2_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_sas_entity_2_rand_dig")) this.DEE_SAS_ENTITY_ID_2_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_entity_id_1")) this.DEE_ENTITY_ID_1_def.set(d);
		else if (d.getName().equals("dee_entity_1_rand_dig")) this.DEE_ENTITY_ID_1_RAND_DIG_def.set(d);
		else if (d.getName().equals("dee_sas_entity_1_rand_dig")) this.DEE_SAS_ENTITY_ID_1_RAND_DIG_def.set(d);

	}

	/**
	 * Seeds segsets with an empty TreeSet per ROLE. This ensures getSegSortOrderList and the
	 * on-demand-return checks find a set for every role before computeQuickRefValues fills them.
	 */
	public TransactionMetadata(OseErrorContextInterface c)
	{
		super(c);
		for (TransactionConstants.ROLE r : TransactionConstants.ROLE.values())
		{
			TreeSet<Integer> set = new TreeSet<Integer>();
			segsets.put(r, set);
		}
	}

	/**
	 * Checks the flags in a fixed order and stores the definition in the first matching slot only.
	 * computeQuickRefValues feeds segments in ascending sort order, so the highest-sorted segment
	 * carrying a given flag ends up in its slot.
	 */
	private void cacheSegDef(SegmentDefinition d)
	{

		// special refs for specific segments so they can be got quick
		if (d.isSMH())
		{
			_smh.set(d);
		}
		else if (d.isscc.get())
		{
			_scc.set(d);
		}
		else if (d.isrrr.get())
		{
			_rrr.set(d);
		}
		else if (d.isrua.get())
		{
			_rua.set(d);
		}
		else if (d.isrur.get())
		{
			_rur.set(d);
		}
		else if (d.issrp.get())
		{
			_srp.set(d);
		}

	}

	/**
	 * Returns the live set held in segsets. This may still be the empty set from the constructor.
	 */
	public TreeSet<Integer> getSegSortOrderList(TransactionConstants.ROLE r)
	{
		return segsets.get(r);
	}

	/**
	 * Appends o to msg when o is non-null. Nothing is logged unless metadata tracing is on.
	 */
	public static void traceInitMetadata(String msg, Object o)
	{
		if (!getTraceMetadata()) return;
		{

			if (o != null)
			{
				traceInitMetadata(msg + o);
			}
			else
			{
				traceInitMetadata(msg);
			}
		}
	}

	/**
	 * sets the quick refs for the special segments, their sort orders and the per role segment sets
	 */
	@Override
	public synchronized void computeQuickRefValues()
	{
		// The special segment refs are cached and each head is updated first. The special sort
		// orders are copied next, and only then are the role sets built, because isRequired
		// compares sort orders against RRR_SORTORDER and RUR_SORTORDER.
		super.computeQuickRefValues();
		for (SegmentDefinition seg : getSegmentsSorted())
		{
			cacheSegDef(seg);
			seg.updateQuickRefValues(this);
		}
		SegmentDefinition s = null;
		s = this._smh.get();
		if (s != null)
		{
			traceInitMetadata(" seg sortord ", toStringNameVal("SMH", s.getSortOrder().intValue()));
			this.SMH_SORTORDER.set(s.getSortOrder());
		}
		s = this._scc.get();
		if (s != null)
		{
			traceInitMetadata(" seg sortord ", toStringNameVal("SCC", s.getSortOrder().intValue()));
			this.SCC_SORTORDER.set(s.getSortOrder());
			// If the SCC segment lacks scc_cmd_info, the length keeps its previous value, 125 at
			// first.
			FieldDefinition f = s.getField("scc_cmd_info");
			if (f != null)
			{
				this.SCC_CMD_INFO_FLD_LEN.set(f.getLength());
			}
		}
		s = this._rrr.get();
		if (s != null)
		{
			traceInitMetadata(" seg sortord ", toStringNameVal("RRR", s.getSortOrder().intValue()));
			this.RRR_SORTORDER.set(s.getSortOrder());
		}
		s = this._rur.get();
		if (s != null)
		{
			traceInitMetadata(" seg sortord ", toStringNameVal("RUR", s.getSortOrder().intValue()));
			this.RUR_SORTORDER.set(s.getSortOrder());
		}
		s = this._srp.get();
		if (s != null)
		{
			traceInitMetadata(" seg sortord ", toStringNameVal("SRP", s.getSortOrder().intValue()));
			this.SRP_SORTORDER.set(s.getSortOrder());
		}

		// For each role, a non-empty set derived from the metadata replaces the stored set; an
		// empty result keeps the prior one. A configured acronym list then overrides it, but only
		// if at least one of its acronyms resolves to a segment.
		for (TransactionConstants.ROLE r : TransactionConstants.ROLE.values())
		{
			TreeSet<Integer> soids = makeSegmentSortOrderListFromMeta(r);
			if (soids.size() > 0)
			{
				segsets.put(r, soids);
				traceInitMetadata(r.toString() + " segs from meta " + soids.toString());
			}
			String acros = this.getAcroListFromConfig(r);
			if (StringUtil.isEmpty(acros))
			{
				traceInitMetadata(r.toString() + " no acros in prop");
			}
			else
			{
				traceInitMetadata(r.toString(), " propval=" + acros);
				TreeSet<Integer> psoids = makeSortOrderListFromAcroList(r, acros);
				if (psoids.size() > 0)
				{
					segsets.put(r, psoids);
					LogHelper.logMessageDoing(log, "       using ", r.toString() + " segs from properties " + acros + " so " + psoids.toString());

				}
				else
				{
					LogHelper.logMessageDoing(log, "       using ", r.toString() + " no segs from acroslist, will use meta vales");
				}
			}
		}
	}

	/**
	 * Only R_ODR has a configured acronym list. Other roles get "", which computeQuickRefValues
	 * treats as no list.
	 */
	private String getAcroListFromConfig(TransactionConstants.ROLE r)
	{
		if (r == TransactionConstants.ROLE.R_ODR)
		{
			return SystemContext.odrsegacros.get();
		}
		return "";
	}

	/**
	 * Collects, in ascending order, the sort order of every segment head that isRequired accepts
	 * for the role.
	 */
	private TreeSet<Integer> makeSegmentSortOrderListFromMeta(TransactionConstants.ROLE r)
	{
		TreeSet<Integer> segmap = new TreeSet<Integer>();

		Iterator<SegmentDefinition> segider = this.getSegmentsSorted().iterator();
		while (segider.hasNext())
		{
			SegmentDefinition sdef = segider.next();
			if (sdef == null)
			{
				continue;
			}
			Integer order = sdef.getSortOrder();
			if (isRequired(r, sdef))
			{
				segmap.add(order);
			}
		}
		return segmap;
	}

	/**
	 * Accepts acronyms separated by commas, spaces or both, skipping blanks and dropping unknown
	 * acronyms. Example: "SMH,RRR RUR" becomes "SMH RRR RUR", and if those heads have sort orders
	 * 1, 7 and 75 the result is [1, 7, 75].
	 */
	private TreeSet<Integer> makeSortOrderListFromAcroList(TransactionConstants.ROLE r, String s)
	{
		TreeSet<Integer> segmap = new TreeSet<Integer>();
		String cleanstring = s.replaceAll(",", " ");
		String[] segacros = cleanstring.split(" ");
		for (String acro : segacros)
		{
			if (StringUtil.isEmpty(acro))
			{
				continue;
			}
			SegmentDefinition d = this.getSegment(acro);
			if (d != null)
			{
				segmap.add(d.getSortOrder());
			}
		}
		return segmap;
	}

	/**
	 * SMH is required for every role. R_ODR takes only RRR and RUR. R_PP_LOGE and R_PP_LOGT take
	 * every segment. R_DEST_OSE follows the segment's OSE IO type flag and R_PP_AGS its AGS IO
	 * type flag.
	 */
	public boolean isRequired(TransactionConstants.ROLE role, SegmentDefinition segdef)
	{
		if (segdef.issmh.get())
		{
			return true;
		}
		if (TransactionConstants.ROLE.R_ODR == role)
		{
			if ((!segdef.isrur.get()) && (!segdef.isrrr.get()))
			{
				return false;
			}
			return true;
		}
		else
		{
			TransactionConstants.ROLE l = role;
			if (l == TransactionConstants.ROLE.R_PP_LOGE || l == TransactionConstants.ROLE.R_PP_LOGT)
			{
				return true;
			}
			else
			{
				if (TransactionConstants.ROLE.R_DEST_OSE == role)
				{
					return (SegmentDefinition.isTrue(segdef.getOSEIOType()));
				}
				else if (TransactionConstants.ROLE.R_PP_AGS == role)
				{
					return (SegmentDefinition.isTrue(segdef.getAGSIOType()));
				}
				// From here on, SUS is excluded for every remaining role.
				String acro = segdef.getAcronym();
				if (!StringUtil.isEmpty(acro))
				{
					if (acro.equals("SUS"))
					{
						return false;
					}
				}
				// R_DEST_AGE drops co-versioned segments and otherwise follows the OSE IO type.
				if (TransactionConstants.ROLE.R_DEST_AGE == role)
				{
					if (segdef.isCoVersioned())
					{
						return false;
					}
					else
					{
						return (SegmentDefinition.isTrue(segdef.getOSEIOType()));
					}
				}
				else if (segdef.sortOrder > this.RUR_SORTORDER.get())
				{
					// Other roles use sort-order ranges. With RRR 7 and RUR 75, sort order 80 is
					// dropped and 40 is kept. Below 7, SMC and SCC are dropped, SRP is dropped for
					// R_SRC_CLIENT, and the rest are kept.
					return false;
				}

				else if (segdef.sortOrder >= this.RRR_SORTORDER.get())
				{
					return true;
				}
				else if (segdef.issmc.get() || segdef.isscc.get())
				{
					return false;
				}

				else
				{
					if ("SRP".equals(segdef.getAcronym()) && role == TransactionConstants.ROLE.R_SRC_CLIENT)
					{
						return false;
					}

					return true;
				}
			}
		}
	}

	/**
	 * Checks the sor org keys collected by resolveOrgs, so the answer is false before resolveOrgs
	 * has run.
	 */
	public boolean isSorLevelOrgKey(String key)
	{
		return this.sors.keySet().contains(key);
	}

	/**
	 * Finds the org by id with a linear scan; an unknown id gives false.
	 */
	public boolean isSorLevelOrgId(int id)
	{
		MultiOrgDefinition org = this.getOrgById(id);
		if (org == null)
		{
			return false;
		}
		return this.isSorLevelOrgKey(org.getKey());
	}

	/**
	 * Every sort order in the R_ODR set must be present in the parsed transaction. The first
	 * missing one is logged with the parser and set, then thrown as code 5363 carrying that sort
	 * order.
	 */
	public void containsOnDemandReturn(TransactionParser tp) throws OseCodedException
	{
		TreeSet<Integer> odrsegs = this.segsets.get(TransactionConstants.ROLE.R_ODR);
		for (Integer i : odrsegs)
		{
			SegmentParser s = tp.getSegmentBySortOrder(i);
			if (s == null)
			{
				log.info(tp.toString());
				log.info(odrsegs.toString());
				throw new OseCodedException("5363", "0000", i.toString());
			}
		}
	}

	public void clearModels()
	{
		this.models.clear();
		this.modversion.set(MODELVERSION_DEFAULT);
	}

	/**
	 * Requires both presence and an exact count. With an R_ODR set {1, 7, 75}, a transaction
	 * holding those three plus one more segment fails with 5362 and detail "4/3".
	 */
	public void checkOnDemandReturn(TransactionParser tp) throws OseCodedException
	{
		containsOnDemandReturn(tp);
		TreeSet<Integer> onDemandReturnSegs = this.segsets.get(TransactionConstants.ROLE.R_ODR);
		int nsegs = onDemandReturnSegs.size();
		if (tp.getSegmentMap().size() != nsegs)
		{
			log.error(tp.toString());
			StringBuilder sb = new StringBuilder();
			sb.append(tp.getSegmentMap().size());
			sb.append("/");
			sb.append(nsegs);
			throw new OseCodedException("5362", "0000", sb.toString());
		}
	}

	/**
	 * Caching and mask defaults run before the segment lookup, so they apply even when no head
	 * exists for the field's trimmed segment acronym and the field is dropped with a warning.
	 * fieldCount counts only attached fields.
	 */
	private synchronized void addField(FieldDefinition f)
	{
		this.cacheFieldDef(f);
		String acro = f.getSegAcronym().trim();
		SegmentDefinition seg = this.findSegByAcronym(acro);
		if (seg != null)
		{
			seg.addField(f);
			this.fieldCount.incrementAndGet();
		}
		else
		{
			log.warn("no segment found for field " + f.toString());
		}
	}

	public synchronized void addFields(Collection<FieldDefinition> flds)
	{
		FieldDefinition f = null;
		Iterator<FieldDefinition> fldIter = flds.iterator();
		while (fldIter.hasNext())
		{
			f = fldIter.next();
			addField(f);
		}
	}

	/**
	 * Groups model segment rows by trimmed model name, creating the ModelDefinition on the first
	 * row for that name.
	 */
	private synchronized void addModelSegment(ModelSegmentDefinition seg)
	{
		String name = seg.getName();
		name = name.trim();
		ModelDefinition model = this.models.get(name);
		if (model == null)
		{
			model = new ModelDefinition(this.getErrorContext(), name);
			this.models.put(name, model);
		}
		if (!model.addSegment(seg))
		{
		}
	}

	/**
	 * A second org with the same name replaces the first and logs a warning.
	 */
	private synchronized void addOrg(MultiOrgDefinition org)
	{

		String name = org.getName();
		traceInitMetadata("     add org ", org);
		MultiOrgDefinition oldOrg = this.orgs.put(name, org);
		if (oldOrg != null)
		{
			log.warn("redefining org " + org.toString());
		}
	}

	public synchronized void addOrgs(Collection<MultiOrgDefinition> olist)
	{
		MultiOrgDefinition f = null;
		Iterator<MultiOrgDefinition> iter = olist.iterator();
		while (iter.hasNext())
		{
			f = iter.next();
			addOrg(f);
		}
	}

	/**
	 * Compares against another instance's org map; null gives false.
	 */
	public boolean compareOrgs(TransactionMetadata m)
	{
		if (m == null)
		{
			return false;
		}
		return this.compareOrgs(m.orgs);
	}

	/**
	 * True only when both maps have the same size and every key of this map maps to an equal org
	 * in the other.
	 */
	public boolean compareOrgs(Map<String, MultiOrgDefinition> zOrgs)
	{
		if (zOrgs == null) return false;
		if (this.orgs.size() != zOrgs.size()) return false;
		for (String s : this.orgs.keySet())
		{
			MultiOrgDefinition o = this.orgs.get(s);
			MultiOrgDefinition z = zOrgs.get(s);
			if (z == null) return false;
			if (!o.equals(z)) return false;
		}

		return true;
	}

	/**
	 * Steps run in this order: pick sor orgs, copy their values to the other orgs, fill champion
	 * then challenger names, update org quick refs, apply field configuration, then attach tables
	 * and build model layouts. sors and buildnums are cleared first, so a repeat call rebuilds
	 * them.
	 */
	public synchronized void resolveOrgs(TransactionMetadataParams tbls)
	{
		traceInitMetadata("find sororgs ");
		this.sors.clear();
		this.buildnums.clear();
		// If any org carries an explicit sor-org setting, those settings alone decide, even when
		// every one of them says false. The shortest-key rule below runs only when no org has the
		// setting.
		boolean mustResolveOrgs = true;
		Iterator<MultiOrgDefinition> iter = this.getOrgIterator();
		while (iter.hasNext())
		{
			MultiOrgDefinition org = iter.next();
			if (org.hasSorOrgDef())
			{
				traceInitMetadata("found sororg ", "def in metadata " + org);
				if (org.getSorOrgDef())
				{
					org.setRootId(org.getId());
					org.setRootKey(org.getKey());
					this.sors.put(org.getKey(), org);
					this.buildnums.add(org.getOseKey());
				}
				mustResolveOrgs = false;
			}
		}

		if (mustResolveOrgs)
		{
			// orgs with the shortest key are the sor orgs
			int shortestlen = -1;
			iter = this.getOrgIterator();
			while (iter.hasNext())
			{
				MultiOrgDefinition org = iter.next();
				int len = org.getKey().length();
				// Example: keys "01", "0101" and "0102" give shortestlen 2, so only "01" becomes a
				// sor org. Every org sharing the shortest length becomes a sor org. With no orgs,
				// shortestlen stays -1 and nothing matches.
				if (shortestlen < 0 || len < shortestlen)
				{
					shortestlen = len;
				}
			}
			traceInitMetadata("shortest key ", shortestlen);
			iter = this.getOrgIterator();
			while (iter.hasNext())
			{
				MultiOrgDefinition org = iter.next();
				if (org.getKey().length() == shortestlen)
				{
					{
						org.setRootId(org.getId());
						org.setRootKey(org.getKey());
						traceInitMetadata("found sororg ", org);
						this.sors.put(org.getKey(), org);
						this.buildnums.add(org.getOseKey());
					}
				}
			}
		}
		traceInitMetadata(" resolve bld ");
		iter = this.getOrgIterator();
		while (iter.hasNext())
		{
			// Each non-sor org takes build number, org version, root key and root id from the
			// first sor org whose key prefixes its own, so "0102" takes them from "01". Empty
			// values are still copied after a warning. When several sor keys match, the winner
			// depends on the map's iteration order. An org that no sor key prefixes keeps its own
			// values.
			MultiOrgDefinition anyorg = iter.next();
			if (anyorg.isSorOrg())
			{
				continue;
			}
			String anyorgkey = anyorg.getKey();
			Iterator<MultiOrgDefinition> soriter = this.sors.values().iterator();
			while (soriter.hasNext())
			{
				MultiOrgDefinition sororg = soriter.next();
				if (anyorgkey.startsWith(sororg.getKey()))
				{
					traceInitMetadata(" resolve bld ", anyorg.toString());
					traceInitMetadata("using sororg ", sororg.toString());
					String s = sororg.getBuildNum();
					if (StringUtil.isEmpty(s))
					{
						log.warn("no buildnum defined for sor org " + sororg.toString());
					}
					anyorg.setBuildNum(s);
					s = sororg.getOrgVersion();
					if (StringUtil.isEmpty(s))
					{
						log.warn("no org version defined for sor org " + sororg.toString());
					}
					anyorg.setOrgVersion(s);

					s = sororg.getRootKey();
					if (StringUtil.isEmpty(s))
					{
						log.warn("no root key for sor org " + sororg.toString());
					}
					anyorg.setRootKey(s);

					anyorg.setRootId(sororg.getId());
					traceInitMetadata("      to org ", anyorg);
					break;
				}
			}
		}

		// Champion names are filled before challengers. Each call ends with Validate, so Validate
		// runs twice per resolveOrgs.
		resolveModels(false);
		resolveModels(true);

		Iterator<MultiOrgDefinition> iter2 = this.getOrgIterator();
		while (iter2.hasNext())
		{
			MultiOrgDefinition anyorg = iter2.next();
			anyorg.updateQuickRefValues(this);
		}
		resolveFields();

		addMehTables(tbls);
	}

	/**
	 * Splits orgs into those with the champion (or challenger) set and those without. Each unset
	 * org copies from the first set org whose key prefixes its own; for challengers, percentage,
	 * name and split field are copied together. It is a single pass over the orgs set at the
	 * start. Example: "01" with champion "M1" gives "0102" champion "M1".
	 */
	private void resolveModels(boolean ischall)
	{
		String tag = "resolvechamp ";
		String mdltype = "champ";
		if (ischall)
		{
			tag = "resolvechall ";
			mdltype = "chall";
		}
		traceInitMetadata(tag);
		List<MultiOrgDefinition> nonleaf = new ArrayList<MultiOrgDefinition>();

		List<MultiOrgDefinition> leaf = new ArrayList<MultiOrgDefinition>();
		Iterator<MultiOrgDefinition> iter = this.getOrgIterator();
		while (iter.hasNext())
		{

			MultiOrgDefinition anyorg = iter.next();
			boolean isdefined = false;
			if (ischall)
			{
				String val = anyorg.getChallenger();
				if (!StringUtil.isEmpty(val))
				{
					isdefined = true;
				}
			}
			else
			{
				String val = anyorg.getChampion();
				if (!StringUtil.isEmpty(val))
				{
					isdefined = true;
				}

			}
			if (isdefined)
			{
				traceInitMetadata("   found mdl ", mdltype + " definition for org " + anyorg.toString());
				leaf.add(anyorg);
			}
			else
			{
				traceInitMetadata("   unres mdl ", mdltype + " unresolved for org " + anyorg.toString());
				nonleaf.add(anyorg);
			}

		}
		traceInitMetadata(tag, leaf.size() + " orgs have a " + mdltype + " defined");
		traceInitMetadata(tag, nonleaf.size() + " orgs may require resolution for " + mdltype);

		iter = nonleaf.iterator();
		while (iter.hasNext())
		{
			Iterator<MultiOrgDefinition> leafIter = leaf.iterator();
			MultiOrgDefinition nonleaforg = iter.next();
			String mykey = nonleaforg.getKey();
			while (leafIter.hasNext())
			{
				MultiOrgDefinition leaforg = leafIter.next();
				if (mykey.startsWith(leaforg.getKey()))
				{
					traceInitMetadata(tag, nonleaforg);
					traceInitMetadata("   using org ", leaforg);
					if (ischall)
					{
						nonleaforg.setChallengePct(leaforg.getChallengePct());
						nonleaforg.setChallenger(leaforg.getChallenger());
						nonleaforg.setSplitField(leaforg.getSplitField());
					}
					else
					{
						nonleaforg.setChampion(leaforg.getChampion());
					}
					traceInitMetadata("    to model ", nonleaforg);
					break;
				}
			}
		}
		this.Validate();
	}

	/**
	 * attaches the table params to each segment with a matching acronym, and to its co/mo versioned segments
	 */
	private synchronized void addMehTables(TransactionMetadataParams tbls)
	{
		traceInitMetadata(" adding tables ");
		// Database defaults go on every versioned head first, so the acronym-specific params from
		// _tblmap override them where given. Table entries whose acronym has no segment are
		// skipped.
		addDefaultTableParams(tbls.dbParams);
		MehTableParams t = null;
		Iterator<MehTableParams> iter = tbls._tblmap.values().iterator();
		while (iter.hasNext())
		{
			t = iter.next();
			String acro = t.getSegAcronym().trim();
			SegmentDefinition seg = this.findSegByAcronym(acro);
			if (seg == null)
			{
				continue;
			}
			traceInitMetadata(acro + " adding table " + t.toString());
			seg.setMehSegInfo(t);
			// A Z00 or L00 head passes its params to its co segments, and a V00 head to its mo
			// segments.
			if (seg.isZ00Segment() || seg.isL00Segment())
			{
				Iterator<SegmentDefinition> siter = seg.getCoSegmentIterator();
				while (siter.hasNext())
				{
					SegmentDefinition moseg = siter.next();
					moseg.setMehSegInfo(t);
				}
			}
			else if (seg.isV00Segment())
			{
				Iterator<SegmentDefinition> siter = seg.getMoSegmentIterator();
				while (siter.hasNext())
				{
					SegmentDefinition moseg = siter.next();
					moseg.setMehSegInfo(t);
				}
			}
		}
		// Model layouts are built only after tables are attached to the segments.
		this.resolveModelLayouts();
	}

	/**
	 * Only versioned heads receive the default params; other heads get params only when _tblmap
	 * names their acronym.
	 */
	private synchronized void addDefaultTableParams(DbParams db)
	{
		SegmentDefinition curseg = null;
		Iterator<SegmentDefinition> iter = this.getSegmentIterator();
		while (iter.hasNext())
		{
			curseg = iter.next();
			if (!curseg.isVersionedSegment())
			{
				continue;
			}
			curseg.setMehSegInfo(db);
		}
	}

	/**
	 * Runs after fields carry their default masks, so the configured lists override them. The
	 * source field ref is set to the field found by the configured name, or null when none
	 * matches. Lists are split on single spaces.
	 */
	private void resolveFields()
	{
		String fname = SystemContext.TranIdSourceFieldName.get();
		if (!StringUtil.isEmpty(fname))
		{
			FieldDefinition def = this.findField(fname);
			this._trandIdSourceField.set(def);

		}

		String obs_on_list = SystemContext.ObfuscateFieldsOn.get();
		if (!StringUtil.isEmpty(obs_on_list))
		{
			String[] flds = obs_on_list.split(" ");
			for (String s : flds)
			{
				if (!StringUtil.isEmpty(s))
				{
					FieldDefinition fld = this.findField(s);
					if (fld != null)
					{
						fld.isPii.set(true);
					}
				}
			}
		}
		// The off list is applied after the on list, so a field named in both ends up not PII.
		String obs_off_list = SystemContext.ObfuscateFieldsOff.get();
		if (!StringUtil.isEmpty(obs_off_list))
		{
			String[] flds = obs_off_list.split(" ");
			for (String s : flds)
			{
				if (!StringUtil.isEmpty(s))
				{
					FieldDefinition fld = this.findField(s);
					if (fld != null)
					{
						fld.isPii.set(false);
					}
				}
			}
		}
	}

	/**
	 * Models whose segment definitions cannot be created are removed with 5395. Models whose
	 * verification returns a value above zero are removed with 5394. Removing while iterating a
	 * ConcurrentHashMap values view is permitted by that class.
	 */
	private void resolveModelLayouts()
	{
		if (this.models.size() > 0)
		{
			for (ModelDefinition m : this.getModels())
			{
				if (!m.createSegmentDefs(this))
				{
					this.models.remove(m.getName());
					this.getErrorContext().throttleError(log, "5395", "");
				}
			}

			for (ModelDefinition m : this.getModels())
			{
				if (SystemContext.getTraceMetadata())
				{
					m.debug(log, false);
				}

				if (m.verifySegmentDefs() > 0)
				{
					this.models.remove(m.getName());
					this.getErrorContext().throttleError(log, "5394", "");

				}
			}

		}
		if (SystemContext.getTraceMetadata())
		{
			this.logModelMetadata(log, false);
		}
	}

	/**
	 * The first definition at a sort order is copied into a new head registered under both its
	 * sort order and acronym; a versioned head is cut to its stub length with no lookup field. A
	 * later non-versioned definition replaces the head itself, not a copy, and logs a warning. A
	 * versioned definition with a non-empty metadata version is added to the head's versions, so
	 * the first one both seeds the head and becomes its first version.
	 */
	public synchronized void addSegment(SegmentDefinition d)
	{
		// Only raises the maximum: starting at 100, sort order 120 sets it to 120, and a later 90
		// leaves it.
		if (d.getSortOrder().intValue() > this.getMaxSegSortOrder())
		{
			this.maxSegSortOrder.set(d.getSortOrder());
		}
		SegmentDefinition head = null;
		try
		{
			head = this.segs.get(d.getSortOrder());
		}
		catch (IndexOutOfBoundsException e)
		{
			head = null;
		}
		if (head == null)
		{
			SegmentDefinition h = new SegmentDefinition(d);
			traceInitMetadata("     add seg ", d);
			if (d.isVersionedSegment())
			{
				h.setLength(h.getStubLength());
				h.setTransactionLookUpFieldName("");
			}
			this.segs.put(h.getSortOrder(), h);
			this.acroMap.put(h.getAcronym(), h);
			head = h;
		}
		else if (!d.isVersionedSegment())
		{
			log.warn("replacing head for non versioned segment " + d.toString());
			this.segs.put(d.getSortOrder(), d);
			this.acroMap.put(d.getAcronym(), d);
			return;
		}

		// this is a versioned segment
		if ((d.isVersionedSegment()) && (d.getMetadataVersion() != null) && (d.getMetadataVersion().length() > 0))
		{
			traceInitMetadata("    add vseg ", d);
			head.addVersionedSegment(d);
		}
	}

	public SegmentDefinition findSegByAcronym(String acronym)
	{
		return this.getSegment(acronym);
	}

	public MehTableParams findTableByAcronym(String acronym)
	{
		SegmentDefinition seg = this.getSegment(acronym);
		if (seg != null)
		{
			return seg.getMehTableDefinition();
		}
		return null;
	}

	/**
	 * Tries the value as a segment acronym first, then as a table name; empty gives null.
	 */
	public MehTableParams findTable(String nameoracro)
	{
		MehTableParams tbl = null;
		if (StringUtil.isEmpty(nameoracro))
		{
			return null;
		}
		tbl = findTableByAcronym(nameoracro);
		if (tbl == null)
		{
			tbl = findTableByName(nameoracro);
		}
		return tbl;
	}

	/**
	 * Linear search over the per-acronym tables for an exact table-name match.
	 */
	private MehTableParams findTableByName(String name)
	{
		if (StringUtil.isEmpty(name))
		{
			return null;
		}
		Iterator<MehTableParams> tbliter = this.getMehTableIterator();
		while (tbliter.hasNext())
		{
			MehTableParams t = tbliter.next();
			if (name.equals(t.getTableName()))
			{
				return t;
			}
		}
		return null;
	}

	/**
	 * Uses the first three characters, upper-cased, as the acronym, so "hqo_card_num" looks up
	 * "HQO". A non-empty name shorter than three characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public SegmentDefinition findSegByFieldName(String name)
	{
		if (StringUtil.isEmpty(name))
		{
			return null;
		}
		String acr = name.substring(0, 3);
		acr = acr.toUpperCase();
		SegmentDefinition seg = this.findSegByAcronym(acr);
		return seg;
	}

	/**
	 * Null when the derived acronym has no head or the head lacks a field by that name.
	 */
	public FieldDefinition findField(String name)
	{
		SegmentDefinition seg = findSegByFieldName(name);
		if (seg != null)
		{
			return seg.getField(name);
		}
		return null;
	}

	/**
	 * Returns the live set of sor org getOseKey values filled by resolveOrgs.
	 */
	public Set<String> getBuildNums()
	{
		return this.buildnums;
	}

	/**
	 * Unlike getBuildNums, this gathers the non-empty build numbers of all orgs, sorted and
	 * deduplicated in a new set.
	 */
	public Set<String> getBuildNumsSorted()
	{
		TreeSet<String> ts = new TreeSet<String>();
		for (MultiOrgDefinition o : this.orgs.values())
		{
			String b = o.getBuildNum();
			if (!StringUtil.isEmpty(b))
			{
				ts.add(b);
			}
		}
		return ts;
	}

	public Iterator<MultiOrgDefinition> getOrgIterator()
	{
		return this.orgs.values().iterator();
	}

	/**
	 * Deduplicates by table name, while getMehTables keeps one table per segment acronym.
	 */
	public Set<String> getMehTableNames()
	{
		Set<String> tblnames = new HashSet<String>();
		Collection<MehTableParams> tbls = this.getMehTables();
		for (MehTableParams tp : tbls)
		{
			tblnames.add(tp.getTableName());
		}
		return tblnames;
	}

	/**
	 * Gathers tables from segment heads only, one per acronym, into a new map.
	 */
	public Collection<MehTableParams> getMehTables()
	{
		HashMap<String, MehTableParams> tbls = new HashMap<String, MehTableParams>();
		for (SegmentDefinition d : this.segs.values())
		{
			MehTableParams tbl = d.getMehTableDefinition();
			if (tbl != null)
			{
				tbls.put(d.getAcronym(), tbl);
			}
		}
		return tbls.values();
	}

	public Iterator<MehTableParams> getMehTableIterator()
	{
		return this.getMehTables().iterator();
	}

	/**
	 * Trims the package name before the lookup; null gives null.
	 */
	public ModelDefinition getModel(String pkg)
	{
		if (pkg == null)
		{
			return null;
		}
		String name = pkg.trim();
		return models.get(name);
	}

	public Collection<ModelDefinition> getModels()
	{
		return models.values();
	}

	public String getMessageApiVersion()
	{
		return APIVERSION.get();
	}

	public String getModelMetadataVersion()
	{
		return this.modversion.get();
	}

	public synchronized void setMessageApiVersion(String val)
	{
		this.APIVERSION.set(val);
	}

	public int getMaxSegSortOrder()
	{
		return this.maxSegSortOrder.get();
	}

	public Collection<MultiOrgDefinition> getOrgs()
	{
		return this.orgs.values();
	}

	/*
	 * returns direct access to org map
	 */
	public Map<String, MultiOrgDefinition> getOrgMap()
	{
		return this.orgs;
	}

	public MultiOrgDefinition getOrg(String name)
	{
		if (StringUtil.isEmpty(name))
		{
			return null;
		}
		return orgs.get(name.trim());
	}

	/*
	 * returns direct access to sor org map
	 */
	public Map<String, MultiOrgDefinition> getSorOrgMap()
	{
		return this.sors;
	}

	/**
	 * Linear scan that returns the first org with that id, or null.
	 */
	public MultiOrgDefinition getOrgById(int id)
	{
		Iterator<MultiOrgDefinition> oiter = this.getOrgIterator();
		while (oiter.hasNext())
		{
			MultiOrgDefinition o = oiter.next();
			if (o.getId() == id)
			{
				return o;
			}
		}
		return null;
	}

	public MultiOrgDefinition getOrgByKey(String key)
	{
		Iterator<MultiOrgDefinition> oiter = this.getOrgIterator();
		while (oiter.hasNext())
		{
			MultiOrgDefinition o = oiter.next();
			if (o.getKey().equals(key))
			{
				return o;
			}
		}
		return null;
	}

	public SegmentDefinition getSegment(int so)
	{
		return segs.get(new Integer(so));
	}

	/**
	 * Looks up by the current SMH sort order, which follows the metadata once
	 * computeQuickRefValues has run.
	 */
	public SegmentDefinition getSMH()
	{
		return getSegment(SMH_SORTORDER.get());
	}

	/**
	 * Returns the default 118 rather than the loaded SMH segment's length.
	 */
	public int getSMHSegLength()
	{
		return SMH_DEFAULT_SEGLENGTH;
	}

	public SegmentDefinition getRRR()
	{
		return _rrr.get();
	}

	public SegmentDefinition getSegment(Integer so)
	{
		return segs.get(so);
	}

	public SegmentDefinition getSegment(String acro)
	{
		if (StringUtil.isEmpty(acro))
		{
			return null;
		}
		return acroMap.get(acro);
	}

	public Iterator<SegmentDefinition> getSegmentIterator()
	{
		return this.segs.values().iterator();
	}

	public ConcurrentHashMap<Integer, SegmentDefinition> getSegmentMap()
	{
		return segs;
	}

	/**
	 * Builds a new TreeMap snapshot, so callers iterate heads in ascending sort order whatever the
	 * map order.
	 */
	public Collection<SegmentDefinition> getSegmentsSorted()
	{
		TreeMap<Integer, SegmentDefinition> sorted = new TreeMap<Integer, SegmentDefinition>();
		for (SegmentDefinition s : this.getSegmentMap().values())
		{
			sorted.put(s.getSortOrder(), s);
		}
		return sorted.values();
	}

	public synchronized void setModelVersion(String s)
	{
		modversion.set(s);
	}

	/**
	 * Logs models, orgs, sor orgs, segments and tables in that order. The verbose-report setting
	 * decides whether repeated table names are skipped.
	 */
	@Override
	synchronized public void log(Logger l, boolean ascsv)
	{
		logModelMetadata(l, ascsv);
		logOrgMetadata(l, ascsv);
		logSorOrgMetadata(l, ascsv);
		logSegmentMetadata(l, ascsv);
		logTables(l, ascsv, SystemContext.getUseVerboseReports());
	}

	/**
	 * With unique true, a table shared by several acronyms is logged once.
	 */
	synchronized public void logTables(Logger l, boolean ascsv, boolean unique)
	{
		Set<String> tblnames = new HashSet<String>();
		Collection<MehTableParams> tbls = this.getMehTables();
		for (MehTableParams tp : tbls)
		{	if (unique)
			{
			if (tblnames.contains(tp.getTableName())) continue;
			tblnames.add(tp.getTableName());}
			tp.log();
		}
	}

	synchronized public void logMetadata(Logger l)
	{
		this.log(l, true);
	}

	/**
	 * Header and footer appear only in the non-CSV form. The body always goes through
	 * logMetadata(l), which logs as CSV.
	 */
	public void logMetadata(Logger l, String who, boolean ascsv)
	{
		if (!ascsv) LogHelper.logheader(l, " Transaction Metadata  ", who);
		this.logMetadata(l);
		if (!ascsv) LogHelper.logfooter(l, " Transaction Metadata  ", who);
	}

	synchronized public void logModelMetadata(Logger l)
	{
		this.logModelMetadata(l, true);
	}

	synchronized public void logModelMetadata(Logger l, boolean ascsv)
	{
		if (this.models.size() > 0)
		{
			for (ModelDefinition o : this.getModels())
			{
				o.log(l, ascsv);
			}
		}
		else if (!ascsv) l.info("no model metadata available");

	}

	/**
	 * The non-CSV form adds a header and a "model version,api version" line before the models.
	 */
	private void logModelMetadata(Logger l, String who, boolean ascsv)
	{
		if (!ascsv)
		{
			LogHelper.logheader(l, " Model Metadata        ", who);
			l.info(modversion.get() + "," + this.APIVERSION.get());
		}
		this.logModelMetadata(l, ascsv);
		if (!ascsv) LogHelper.logfooter(l, " Model Metadata        ", who);
	}

	synchronized public void logSorOrgMetadata(Logger l)
	{
		this.logSorOrgMetadata(l, true);
	}

	synchronized public void logSorOrgMetadata(Logger l, boolean ascsv)
	{
		for (MultiOrgDefinition o : this.getSorOrgMap().values())
		{
			o.log(l, ascsv);
		}
	}

	public void logSorOrgMetadata(Logger l, String who, boolean ascsv)
	{
		if (!ascsv) LogHelper.logheader(l, " SOR Org Metadata      ", who);
		this.logSorOrgMetadata(l, ascsv);
		if (!ascsv) LogHelper.logfooter(l, " SOR Org Metadata      ", who);
	}

	synchronized public void logOrgMetadata(Logger l)
	{
		this.logOrgMetadata(l, true);
	}

	synchronized public void logOrgMetadata(Logger l, boolean ascsv)
	{
		for (MultiOrgDefinition o : this.getOrgs())
		{
			o.log(l, ascsv);
		}
	}

	/**
	 * Besides the orgs, this logs model metadata before them and sor org metadata after them.
	 */
	public void logOrgMetadata(Logger l, String who, boolean ascsv)
	{
		this.logModelMetadata(l, who, ascsv);
		if (!ascsv) LogHelper.logheader(l, " Multi Org Metadata    ", who);
		this.logOrgMetadata(l, ascsv);
		if (!ascsv) LogHelper.logfooter(l, " Multi Org Metadata    ", who);
		this.logSorOrgMetadata(l, who, ascsv);
	}

	synchronized public void logSegmentMetadata(Logger l)
	{
		this.logSegmentMetadata(l, true);
	}

	synchronized public void logSegmentMetadata(Logger l, boolean ascsv)
	{
		this.logSegmentMetadata(l, null, false, false, false, ascsv);
	}

	synchronized public void logSegmentMetadata(Logger l, String who, boolean ascsv)
	{
		this.logSegmentMetadata(l, who, null, false, false, false, ascsv);
	}

	/**
	 * The acronym filter ignores case, and udonly keeps only versioned heads.
	 */
	synchronized public void logSegmentMetadata(Logger l, String acro, boolean udonly, boolean dofields, boolean dopiionly, boolean ascsv)
	{
		String useacro = acro;
		if (useacro != null) useacro = useacro.toLowerCase();
		for (SegmentDefinition o : this.getSegmentsSorted())
		{
			String thisacro = o.getAcronym();
			thisacro = thisacro.toLowerCase();
			if ((!StringUtil.isEmpty(useacro)) && (!thisacro.equals(useacro)))
			{
				continue;
			}
			if (udonly && (!o.isVersionedSegment())) continue;
			o.log(l, dofields, dopiionly, ascsv);
		}
	}

	public void logSegmentMetadata(Logger l, String who, String acro, boolean udonly, boolean dofields, boolean dopiionly, boolean ascsv)
	{
		if (!ascsv) LogHelper.logheader(l, " Segment Metadata      ", who);
		this.logSegmentMetadata(l, acro, udonly, dofields, dopiionly, ascsv);
		if (!ascsv) LogHelper.logfooter(l, " Segment Metadata      ", who);
	}

	/**
	 * Overloads equals for this type rather than overriding Object.equals. It compares segment
	 * heads by sort order, orgs by id, the model version and models by name. The first mismatched
	 * org or model pair is printed to standard error.
	 */
	public boolean equals(TransactionMetadata d)
	{
		if (!this.compareInts("#seg", this.segs.size(), d.segs.size())) return false;
		for (SegmentDefinition s : this.getSegmentMap().values())
		{
			SegmentDefinition s2 = d.getSegment(s.getSortOrder());
			if (!s.equals(s2)) return false;
		}

		if (!this.compareInts("#org", this.orgs.size(), d.orgs.size())) return false;
		for (MultiOrgDefinition s : this.getOrgs())
		{
			MultiOrgDefinition s2 = d.getOrgById(s.getId());
			if (!s.equals(s2))
			{
				System.err.println(s.toString());
				System.err.println(String.valueOf(s2));
				return false;
			}
		}

		if (!this.compareStrings("sasver", this.modversion.get(), d.modversion.get())) return false;

		if (!this.compareInts("#mod", this.models.size(), d.models.size())) return false;
		for (ModelDefinition s : this.getModels())
		{
			ModelDefinition s2 = d.getModel(s.getName());
			if (!s.equals(s2))
			{
				System.err.println(s.toString());
				System.err.println(String.valueOf(s2));
				return false;
			}
		}

		return true;
	}

	/**
	 * Summarizes the model version and the model, org and segment counts.
	 */
	@Override
	public String toString(boolean sn)
	{

		StringBuilder sb = new StringBuilder();
		sb.append(toStringNameVal("sasver", modversion.get()));
		sb.append(toStringNameVal("#mod", this.models.size()));
		sb.append(toStringNameVal("#org", this.orgs.size()));
		sb.append(toStringNameVal("#seg", this.segs.size()));
		return sb.toString();
	}

	/**
	 * Points every segment's table at db and applies the tagged properties from p.
	 */
	public void updateMehTables(DbParams db, Properties p)
	{
		Collection<MehTableParams> tbls = this.getMehTables();
		for (MehTableParams tp : tbls)
		{
			tp.setDbParams(db);
			tp.useTagged(p);
		}
	}

	/**
	 * Writes orgs, segments and fields in that order, each block followed by an empty write.
	 */
	@Override
	public synchronized void write(BufferedWriter w, boolean ascsv) throws IOException
	{
		this.writeOrgs(w, ascsv);
		this.writeSegs(w, ascsv);
		this.writeFields(w, ascsv);
	}

	private synchronized void writeFields(BufferedWriter w, boolean ascsv) throws IOException
	{
		traceInitMetadataIO("   write fld ");
		// Fields are written per segment head in ascending sort order.
		for (SegmentDefinition s : this.getSegmentsSorted())
		{
			for (FieldDefinition o : s.getFields())
			{
				if (getTraceMetadataIO()) traceInitMetadataIO("   write fld ", o);
				o.write(w, ascsv);
			}
		}
		w.write("");
		w.flush();
	}

	public synchronized void writeOrgs(BufferedWriter w, boolean ascsv) throws IOException
	{
		traceInitMetadataIO("   write org ");
		for (MultiOrgDefinition o : this.getOrgs())
		{
			if (getTraceMetadataIO()) traceInitMetadataIO("   write org ", o);
			o.write(w, ascsv);
		}
		w.write("");
		w.flush();
	}

	public synchronized void writeSegs(BufferedWriter w, boolean ascsv) throws IOException
	{
		traceInitMetadataIO("   write seg ", " ");
		for (SegmentDefinition o : this.getSegmentsSorted())
		{
			if (getTraceMetadataIO()) traceInitMetadataIO("   write seg ", o);
			o.writeAll(w, ascsv);
		}
		w.write("");
		w.flush();
	}

	/**
	 * Each block ends with an empty UTF string, the separator read(DataInputStream) counts. Fields
	 * go last so their segment heads exist when they are read back.
	 */
	@Override
	public synchronized void writeUTF(DataOutputStream out, boolean ascsv) throws IOException
	{
		this.writeUTFOrgs(out, ascsv);
		this.writeUTFSegs(out, ascsv);
		this.writeUTFFields(out, ascsv);
	}

	private synchronized void writeUTFFields(DataOutputStream out, boolean ascsv) throws IOException
	{
		traceInitMetadataIO("   write fld ");
		for (SegmentDefinition s : this.getSegmentsSorted())
		{
			for (FieldDefinition o : s.getFields())
			{
				if (getTraceMetadataIO()) traceInitMetadataIO("   write fld ", o);
				o.writeUTF(out, ascsv);
			}
		}
		out.writeUTF("");
		out.flush();
	}

	/**
	 * Produces the full layout read(DataInputStream) expects. The model version is written alone
	 * as the first row, so reading back sets only the model version. An empty row opens the model
	 * section, followed by models, orgs, segments and fields.
	 */
	public synchronized void writeUTFLikeSAS(DataOutputStream o) throws IOException
	{
		o.writeUTF(this.modversion.get());
		o.writeUTF("");
		this.writeUTFModels(o, true);
		this.writeUTF(o, true);
	}

	public synchronized void writeUTFModels(DataOutputStream out, boolean ascsv) throws IOException
	{
		traceInitMetadataIO("write mdlseg ");
		for (ModelDefinition o : this.getModels())
		{
			if (getTraceMetadataIO()) traceInitMetadataIO("write mdlseg ", o);
			o.writeUTF(out, ascsv);
		}
		out.writeUTF("");
		out.flush();
	}

	private synchronized void writeUTFOrgs(DataOutputStream out, boolean ascsv) throws IOException
	{
		traceInitMetadataIO("   write org ");
		for (MultiOrgDefinition o : this.getOrgs())
		{
			if (getTraceMetadataIO()) traceInitMetadataIO("   write org ", o);
			o.writeUTF(out, ascsv);
		}
		out.writeUTF("");
		out.flush();
	}

	private synchronized void writeUTFSegs(DataOutputStream out, boolean ascsv) throws IOException
	{
		traceInitMetadataIO("   write seg ");
		for (SegmentDefinition o : this.getSegmentsSorted())
		{
			if (getTraceMetadataIO()) traceInitMetadataIO("   write seg ", o);
			o.writeAllUTF(out, ascsv);
		}
		out.writeUTF("");
		out.flush();
	}

	// reports every public quick ref field with an underscore in its name that is still unset
	private void Validate()
	{
		// Uses reflection to scan public fields whose names contain an underscore. An
		// AtomicReference holding null counts as missing and is reported with 5397. The
		// transaction id source refs use 5396 instead and are skipped entirely when translation is
		// off. Fields of other types are always non-null and never reported. Collected names are
		// reported again as 5398, and any unexpected error as 5399.
		Set<String> missingfldnames = new HashSet<String>();
		Field[] flds = TransactionMetadata.class.getFields();
		try
		{
			for (int i = 0; i < flds.length; i++)
			{

				String n = flds[i].getName();
				if (n.contains("_"))
				{
					Field f = TransactionMetadata.class.getField(n);
					Object c = null;
					try
					{
						c = f.get(this);
					}
					catch (Throwable th)
					{

						continue;
					}
					if (c != null)
					{
						// Both checks compare against AtomicReference, so every reference field
						// takes this first branch whatever its element type.
						if (c.getClass().isAssignableFrom(this._rrr.getClass()))
						{
							@SuppressWarnings("unchecked")
							AtomicReference<SegmentDefinition> ref = (AtomicReference<SegmentDefinition>) c;
							if (ref.get() == null)
							{
								c = null;
							}
						}
						else if (c.getClass().isAssignableFrom(this.AQO_ACCT_NUM_def.getClass()))
						{
							@SuppressWarnings("unchecked")
							AtomicReference<FieldDefinition> ref = (AtomicReference<FieldDefinition>) c;
							if (ref.get() == null)
							{
								c = null;
							}
						}
						if (c == null)
						{
							String code = "5397";
							if (n.contains("trandIdSource"))
							{
								if (!SystemContext.getEnableTranIdTranslation())
								{
									continue;
								}
								code = "5396";
							}
							missingfldnames.add(n);
							this.getErrorContext().throttleError(log, code, n);
						}
					}
				}

			}

		}
		catch (Throwable th)
		{
			th.printStackTrace();
			this.getErrorContext().throttleError(log, "5399", th.getMessage());
		}
		if (!missingfldnames.isEmpty())
		{
			this.getErrorContext().throttleError(log, "5398", missingfldnames.toString());
		}
	}
}
