/*
 * Builds descriptions of the meh tables from comma-separated rows. Each row gives a table name,
 * then its key, key-hash, segment, org, version, data and timestamp columns, then a segment value
 * and a segment type letter. defaults() parses every row of mehDefs through fromCSV into a list.
 * setTableNames can then rename the V and Z tables in that list. setSchema changes the prefix that
 * getTableName puts in front of the bare name, and toString and toCSV write the fields back out in
 * the same order, with or without labels.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MehTableDefinition {
	/**
	 * Each row has ten fields in the order fromCSV reads them. The L rows leave the segment and
	 * org column fields blank or tab-only, so they trim to empty strings.
	 */
	static String[] mehDefs = { //common mh tables
			"FMH_V_DATA,   V_UVR_KEY,  V_PART_IDX,  V_UVR_ID,  V_MULTI_ORG_ID,  V_BUILD_NUM, V_UVR_DATA,   V_LAST_UPDT_TS,00,V",
			"FMH_V_DATA,   V_UVR_KEY,  V_PART_IDX,  V_UVR_ID,  V_MULTI_ORG_ID,  V_BUILD_NUM, V_UVR_DATA,   V_LAST_UPDT_TS,01,V",
			"FMH_V_DATA,   V_UVR_KEY,  V_PART_IDX,  V_UVR_ID,  V_MULTI_ORG_ID,  V_BUILD_NUM, V_UVR_DATA,   V_LAST_UPDT_TS,02,V",
			"FMH_V_DATA,   V_UVR_KEY,  V_PART_IDX,  V_UVR_ID,  V_MULTI_ORG_ID,  V_BUILD_NUM, V_UVR_DATA,   V_LAST_UPDT_TS,03,V",
			"FMH_V_DATA,   V_UVR_KEY,  V_PART_IDX,  V_UVR_ID,  V_MULTI_ORG_ID,  V_BUILD_NUM, V_UVR_DATA,   V_LAST_UPDT_TS,04,V",
			"FMH_V_DATA,   V_UVR_KEY,  V_PART_IDX,  V_UVR_ID,  V_MULTI_ORG_ID,  V_BUILD_NUM, V_UVR_DATA,   V_LAST_UPDT_TS,05,V",
			"FMH_V_DATA,   V_UVR_KEY,  V_PART_IDX,  V_UVR_ID,  V_MULTI_ORG_ID,  V_BUILD_NUM, V_UVR_DATA,   V_LAST_UPDT_TS,06,V",
			"FMH_V_DATA,   V_UVR_KEY,  V_PART_IDX,  V_UVR_ID,  V_MULTI_ORG_ID,  V_BUILD_NUM, V_UVR_DATA,   V_LAST_UPDT_TS,07,V",

			"FMH_Z_DATA,   Z_MDL_KEY,  Z_PART_IDX,  Z_MDL_ID,  Z_MULTI_ORG_ID,  Z_CONTENT_ID_VERSION, Z_MDL_DATA, Z_LAST_UPDT_TS,00,Z",
			"FMH_Z_DATA,   Z_MDL_KEY,  Z_PART_IDX,  Z_MDL_ID,  Z_MULTI_ORG_ID,  Z_CONTENT_ID_VERSION, Z_MDL_DATA, Z_LAST_UPDT_TS,01,Z",
			"FMH_Z_DATA,   Z_MDL_KEY,  Z_PART_IDX,  Z_MDL_ID,  Z_MULTI_ORG_ID,  Z_CONTENT_ID_VERSION, Z_MDL_DATA, Z_LAST_UPDT_TS,02,Z",
			"FMH_Z_DATA,   Z_MDL_KEY,  Z_PART_IDX,  Z_MDL_ID,  Z_MULTI_ORG_ID,  Z_CONTENT_ID_VERSION, Z_MDL_DATA, Z_LAST_UPDT_TS,03,Z",
			"FMH_Z_DATA,   Z_MDL_KEY,  Z_PART_IDX,  Z_MDL_ID,  Z_MULTI_ORG_ID,  Z_CONTENT_ID_VERSION, Z_MDL_DATA, Z_LAST_UPDT_TS,04,Z",
			"FMH_Z_DATA,   Z_MDL_KEY,  Z_PART_IDX,  Z_MDL_ID,  Z_MULTI_ORG_ID,  Z_CONTENT_ID_VERSION, Z_MDL_DATA, Z_LAST_UPDT_TS,05,Z",
			"FMH_Z_DATA,   Z_MDL_KEY,  Z_PART_IDX,  Z_MDL_ID,  Z_MULTI_ORG_ID,  Z_CONTENT_ID_VERSION, Z_MDL_DATA, Z_LAST_UPDT_TS,06,Z",
			"FMH_Z_DATA,   Z_MDL_KEY,  Z_PART_IDX,  Z_MDL_ID,  Z_MULTI_ORG_ID,  Z_CONTENT_ID_VERSION, Z_MDL_DATA, Z_LAST_UPDT_TS,07,Z",

			"FMH_L00_DATA,L00_LKP_KEY, L00_PART_IDX,      \t,  \t\t\t\t ,  L00_CONTENT_ID_VERSION, L00_LKP_DATA, L00_LAST_UPDT_TS,00,L",
			"FMH_L01_DATA,L01_LKP_KEY, L01_PART_IDX,     \t,  \t\t\t\t ,  L01_CONTENT_ID_VERSION, L01_LKP_DATA, L01_LAST_UPDT_TS,01,L",
			"FMH_L02_DATA,L02_LKP_KEY, L02_PART_IDX,      \t,  \t\t\t\t ,  L02_CONTENT_ID_VERSION, L02_LKP_DATA, L02_LAST_UPDT_TS,02,L",
			"FMH_L03_DATA,L03_LKP_KEY, L03_PART_IDX,      \t,  \t\t\t\t ,  L03_CONTENT_ID_VERSION, L03_LKP_DATA, L03_LAST_UPDT_TS,03,L",
			"FMH_L04_DATA,L04_LKP_KEY, L04_PART_IDX,      \t,  \t\t\t\t ,  L04_CONTENT_ID_VERSION, L04_LKP_DATA, L04_LAST_UPDT_TS,04,L",
			"FMH_L05_DATA,L05_LKP_KEY, L05_PART_IDX,      \t,  \t\t\t\t ,  L05_CONTENT_ID_VERSION, L05_LKP_DATA, L05_LAST_UPDT_TS,05,L",
			"FMH_L06_DATA,L06_LKP_KEY, L06_PART_IDX,      \t,  \t\t\t\t ,  L06_CONTENT_ID_VERSION, L06_LKP_DATA, L06_LAST_UPDT_TS,06,L",
			"FMH_L07_DATA,L07_LKP_KEY, L07_PART_IDX,      \t,  \t\t\t\t ,  L07_CONTENT_ID_VERSION, L07_LKP_DATA, L07_LAST_UPDT_TS,07,L" };

	/**
	 * Renames each definition in place whose segtype is Z (to zname) or V (to vname), ignoring
	 * case; L definitions keep their own names. Returns the same collection it was given. Each
	 * definition needs a non-null segtype here.
	 */
	public static Collection<MehTableDefinition> setTableNames(Collection<MehTableDefinition> tables, String vname,
			String zname) {

		for (MehTableDefinition t : tables) {
			if (t.segtype.equalsIgnoreCase("Z"))
				t.setTableName(zname);
			else if (t.segtype.equalsIgnoreCase("V"))
				t.setTableName(vname);
		}
		return tables;
	}

	/**
	 * Walks mehDefs from last to first, so the list comes out reversed: its first element is the
	 * L07 row and its last is the V row with segment value 00.
	 */
	public static Collection<MehTableDefinition> defaults() {
		int len = mehDefs.length;
		List<MehTableDefinition> defs = new ArrayList<MehTableDefinition>();

		while (len > 0) {
			len--;
			MehTableDefinition t = fromCSV(mehDefs[len]);
			defs.add(t);
		}
		return defs;
	}

	/**
	 * Splits on commas, trims each part and assigns it by position; parts after the tenth are
	 * ignored. Fields missing from a short row keep their starting values: empty strings, segval
	 * "00" and a null type. Example: the fourth Z row yields table FMH_Z_DATA, segval "03" and
	 * type "Z", so getSegAcronym later returns "Z03".
	 */
	public static MehTableDefinition fromCSV(String csv) {
		String table = "";
		String keycol = "";
		String khashcol = "";
		String segcol = "";
		String orgcol = "";
		String vercol = "";
		String datacol = "";
		String tscol = "";
		String segval = "00";
		String[] parts = csv.split(",");
		String cur = null;
		String type = null;
		for (int i = 0; i < parts.length; i++) {
			cur = parts[i];
			cur = cur.trim();
			if (cur != null) {
				if (i == 0)
					table = cur;
				else if (i == 1)
					keycol = cur;
				else if (i == 2)
					khashcol = cur;
				else if (i == 3)
					segcol = cur;
				else if (i == 4)
					orgcol = cur;
				else if (i == 5)
					vercol = cur;
				else if (i == 6)
					datacol = cur;
				else if (i == 7)
					tscol = cur;
				else if (i == 8)
					segval = cur;
				else if (i == 9)
					type = cur;
			}
		}
		MehTableDefinition def = new MehTableDefinition(table, keycol, khashcol, segcol, orgcol, vercol, datacol, tscol,
				segval, type);

		return def;
	}

	/**
	 * schema defaults to "meh" and is used only as the prefix in getTableName; tablename holds the
	 * bare name.
	 */
	private String schema = "meh";
	private String tablename = "";
	private final String keycol, keyhashcol, segcol, orgcol, vercol, datacol, timecol, segval, segtype;
	/**
	 * A fixed string that getTimeval returns to callers.
	 */
	private final String timeval = "CURRENT TIMESTAMP";

	public MehTableDefinition(String table, String key, String keyhash, String segidcol, String multiorgcol,
			String versioncol, String data, String ts, String segidval, String type) {
		this.tablename = table;
		this.keycol = key;
		this.keyhashcol = keyhash;
		this.segcol = segidcol;
		this.orgcol = multiorgcol;
		this.vercol = versioncol;
		this.datacol = data;
		this.timecol = ts;
		this.segval = segidval;
		this.segtype = type;
	}

	/**
	 * The parameter type is MehTableDefinition, so this overloads Object.equals and is chosen only
	 * where the argument's static type is MehTableDefinition. It compares tablename and seven
	 * column names with null-aware equality. schema, segval and segtype are not compared, so the
	 * eight V rows from mehDefs all compare equal to one another.
	 */
	public boolean equals(MehTableDefinition v) {
		if (tablename != null) {
			if (!tablename.equals(v.tablename))
				return false;
		} else if (v.tablename != null)
			return false;

		if (getKeycol() != null) {
			if (!getKeycol().equals(v.getKeycol()))
				return false;
		} else if (v.getKeycol() != null)
			return false;

		if (getKeyhashcol() != null) {
			if (!getKeyhashcol().equals(v.getKeyhashcol()))
				return false;
		} else if (v.getKeyhashcol() != null)
			return false;

		if (getSegcol() != null) {
			if (!getSegcol().equals(v.getSegcol()))
				return false;
		} else if (v.getSegcol() != null)
			return false;

		if (getOrgcol() != null) {
			if (!getOrgcol().equals(v.getOrgcol()))
				return false;
		} else if (v.getOrgcol() != null)
			return false;

		if (getVercol() != null) {
			if (!getVercol().equals(v.getVercol()))
				return false;
		} else if (v.getVercol() != null)
			return false;

		if (getDatacol() != null) {
			if (!getDatacol().equals(v.getDatacol()))
				return false;
		} else if (v.getDatacol() != null)
			return false;

		if (getTimecol() != null) {
			if (!getTimecol().equals(v.getTimecol()))
				return false;
		} else if (v.getTimecol() != null)
			return false;

		return true;
	}

	/**
	 * Joins type and value, e.g. type "L" and value "00" give "L00".
	 */
	public String getSegAcronym() {
		return getSegtype() + getSegval();
	}

	/**
	 * With the defaults, the first L row gives "meh.FMH_L00_DATA".
	 */
	public String getTableName() {
		return schema + "." + tablename;
	}

	/**
	 * SegmentDefinition decides this from the acronym built by getSegAcronym.
	 */
	public boolean isL00Segment() {
		return SegmentDefinition.isL00SegmentAcronym(this.getSegAcronym());
	}

	public void setSchema(String s) {
		this.schema = s;
	}

	public String toCSV() {
		return toString(false);
	}

	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * With sn true, a " name=" label goes before each value. With sn false, the output is bare
	 * comma-separated values in fromCSV's field order, using the table name without schema. For
	 * the default rows, fromCSV can read this output back: empty columns come out as consecutive
	 * commas, which split back into empty strings.
	 */
	public String toString(boolean sn) {
		StringBuilder sb = new StringBuilder();
		if (sn)
			sb.append(" tablename=");
		sb.append(tablename).append(",");
		if (sn)
			sb.append(" keycol=");
		sb.append(getKeycol()).append(",");
		if (sn)
			sb.append(" keyhashcol=");
		sb.append(getKeyhashcol()).append(",");
		if (sn)
			sb.append(" segcol=");
		sb.append(getSegcol()).append(",");
		if (sn)
			sb.append(" orgcol=");
		sb.append(getOrgcol()).append(",");
		if (sn)
			sb.append(" vercol=");
		sb.append(getVercol()).append(",");
		if (sn)
			sb.append(" datacol=");
		sb.append(getDatacol()).append(",");
		if (sn)
			sb.append(" timecol=");
		sb.append(getTimecol()).append(",");
		if (sn)
			sb.append(" segval=");
		sb.append(getSegval()).append(",");
		if (sn)
			sb.append(" segtype=");
		sb.append(getSegtype());
		return sb.toString();
	}

	public String getTimeval() {
		return timeval;
	}

	public String getDatacol() {
		return datacol;
	}

	public String getKeycol() {
		return keycol;
	}

	public String getKeyhashcol() {
		return keyhashcol;
	}

	public String getSegcol() {
		return segcol;
	}

	public String getTimecol() {
		return timecol;
	}

	public String getOrgcol() {
		return orgcol;
	}

	public String getVercol() {
		return vercol;
	}

	public String getSegval() {
		return segval;
	}

	public String getSegtype() {
		return segtype;
	}

	/**
	 * Only the bare name changes; getTableName still adds the current schema in front of it.
	 */
	public void setTableName(String name) {
		this.tablename = name;
	}
}
