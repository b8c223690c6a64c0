/*
 * Describes the database layout for one L, V or Z segment table and builds the SQL fragments used
 * to read and write its rows. Column and table names start from type-specific defaults in
 * setDefaultValues and can then be overridden by properties in use, so use must run before any
 * build or getter is relied on. The static builders take a batch of segment instances and read the
 * table name and columns from the first one, then add one key group or union branch per instance.
 * Insert and update column lists are produced in the same order as their value lists, so callers
 * bind parameters positionally.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Parameters for the FMH segment data tables (L, V and Z tables)
 * Extends {@link DbTableParams} 
 *
 */
public class MehTableParams extends DbTableParams {
	
	public static final String DEFAULT_ZTABLE = "FMH_Z_DATA";
	public static final String DEFAULT_VTABLE = "FMH_V_DATA";
	
	/**
	 * Mutable shared set filled by the static block at the end of the class with the two shared V
	 * and Z table names.
	 */
	public static Set<String> defaultTableList = new HashSet<String>();
	
	/**
	 * Builds the select statement for a list of {@link MehTableParams}
	 * @param l  list of mehtable params each representing an seg instance such as V00,V01,Z00,Z01,Z02 etc.
	 * @param timout - wait timeout used in the select-for-update clause
	 * @return Select SQL for a V-table or Z-table
	 * Both V and Z table have common structure, unlike L table
	 */
	public static String buildSelectForVZTable(List<MehTableParams> l, int timout) {
		// The first element supplies the table name, columns and lock clause for the whole batch,
		// so the list must be non-empty and all its entries must share one table layout; an empty
		// list throws from get(0).
		MehTableParams d = l.get(0);
		// The union form is chosen per segment type by separate runtime switches, so V and Z
		// batches can use different strategies.
		if(d.isV00Table() && SystemContext.EnableSelectMultiUnionV.get()) {
			return buildSelectForVZTableUsingUnion(l, timout);
		}
		if(d.isZ00Table() && SystemContext.EnableSelectMultiUnionZ.get()) {
			return buildSelectForVZTableUsingUnion(l, timout);
		}
		String cols = d.buildColNameListForInsert();
	    StringBuilder sb = new StringBuilder();
	    sb.append("select " + cols + " from " + d.getTableName());
	    // The OR-joined where clause holds four placeholders per instance; a batch of three
	    // segments needs twelve bound values, in key-hash, key, org, seg order for each.
	    String where = buildWhereForVZTable(l);
	    sb.append(where);
	    // The list size is passed as the row count for the Db2 optimize hint.
	    String selectfor = d.buildSelectForUpdateClause(l.size(), timout); 
	    sb.append(selectfor);
	    return sb.toString();
	}
	
	/**
	 * If you support multiple segs in the same DB Table, then you can have this statement
	 */
	public static String buildSelectForVZTableUsingUnion(List<MehTableParams> l, int timout) 
	{
		StringBuilder sb = new StringBuilder();
		MehTableParams dd = l.get(0);
		boolean isfirst = true;
		// Matches rows whose insert-column tuple appears in the union of each instance's select,
		// so one statement can return rows for several segments held in the same table.
		sb.append("select * from " + dd.getTableName() + " where ( ");
		sb.append(dd.buildColNameListForInsert());
		sb.append(") in (");
		for(MehTableParams d : l) {
			if(!isfirst) sb.append("union ");
			isfirst = false;
			// Each branch comes from buildStmtSelectOnly of its own instance; branches are joined
			// with "union " and the first has no prefix.
			sb.append(d.buildStmtSelectOnly());
		}
	    sb.append(" ) ");
	    // The lock clause comes from the first instance only, with the batch size as the optimize
	    // row count.
	    String selectfor = dd.buildSelectForUpdateClause(l.size(), timout); 
	    sb.append(selectfor);
	    return sb.toString();
	}

	/**
	 * Builds WHERE clause for a VofZ table
	 * Each {@link MehTableParams} is in its own () grouping
	 */
	public static String buildWhereForVZTable(List<MehTableParams> l) {
	    // Unlike the instance buildWhere, this groups each instance's four conditions in
	    // parentheses and joins the groups with "or", so one statement can match several segment
	    // keys.
	    StringBuilder sb = new StringBuilder();
	    sb.append(" where ");
	    boolean isfirst = true;
	    for(MehTableParams d : l) {
	    	if(!isfirst) sb.append(" or ");
	    	isfirst = false;
		    sb.append(" ( ");
		    sb.append(d.getKeyhashcol() + " = ? and ");
		    sb.append(d.getKeycol() + " = ? and ");
		    sb.append(d.getOrgcol() + " = ? and ");
		    sb.append(d.getSegcol() + " = ? ");
		    sb.append(" ) ");
	    }
	    return sb.toString();
	}

	
	/** Constants **/
	public static final String PdbImplBlobCol = "dbImplBlobCol";
	public static final String PdbImplDataCol = "dbImplDataCol";
	public static final String PdbImplKeyCol = "dbImplKeyCol";
	public static final String PdbImplKeyHashCol = "dbImplKeyHashCol";
	public static final String PdbImplOrgCol = "dbImplOrgCol";
	public static final String PdbImplSegCol = "dbImplSegCol";
	public static final String PdbImplTimeCol = "dbImplTimeCol";
	public static final String PdbImplVerCol = "dbImplVerCol";
	public static final String PdbImplMaxDataByte = "dbImplMaxDataByte";
	public static final String PdbImplNumDataCol = "dbImplNumDataCol";
	public static final String PdbImplEncodeChunks = "dbImplEncodeChunks";

	/*** Instance members ****/
	
	/** Parameters from property */
	private final AtomicInteger dbImplNumDataCol = new AtomicInteger(0);
	/**
	 * Bytes per data column; multiplied by the column count in isAbleToFitInOneRow.
	 */
	private final AtomicInteger dbImplMaxDataByte = new AtomicInteger(4000);
	private final AtomicBoolean dbImplEncodeChunks = new AtomicBoolean(true);
	
	private final AtomicReference<String> dbImplBlobCol = new AtomicReference<String>();
	private final AtomicReference<String> dbImplDataCol = new AtomicReference<String>();
	private final AtomicReference<String> dbImplKeyCol = new AtomicReference<String>();
	private final AtomicReference<String> dbImplKeyHashCol = new AtomicReference<String>();
	private final AtomicReference<String> dbImplOrgCol = new AtomicReference<String>();
	private final AtomicReference<String> dbImplSegCol = new AtomicReference<String>();
	private final AtomicReference<String> dbImplTimeCol = new AtomicReference<String>();
	private final AtomicReference<String> dbImplVerCol = new AtomicReference<String>();
	
	/**
	 * The segment type and number
	 */
	private final Constants.OseSegType segtypeenum;
	/**
	 * Segment number, padded to two digits when forming per-segment table and column names and the
	 * acronym.
	 */
	private final Integer segidx;
	
	/**
	 * Constructor for a segment table instance
	 */
	public MehTableParams(DbParams db, Constants.OseSegInstance t) {
		super(db);
		segtypeenum = t.getType();
		segidx = t.getIdx();
		// L tables never share one physical table across segments, so the inherited shared-table
		// flag is cleared before defaults pick names.
		if(t.getType() == Constants.OseSegType.Lnn) {
			dbImplSegsInOneTable.set(false);
		}
	}

	/**
	 * Builds the 'exist' statement to find if a row exists in a table
	 */
	public String buildExistStatement() {
		// Existence checks are keyed on this table's key column.
		return buildExistStatement(getKeycol());
	}
	
	/**
	 * For Db2 we need 'WITH RS USE AND KEEP EXCLUSIVE LOCKS'
	 * {@inheritDoc}
	 */
	@Override
	String buildSelectForUpdateClause(int opt, int tmout) {
		StringBuilder sb = new StringBuilder();
		// L tables get no locking clause at all; only V and Z selects lock rows.
		if(isV00Table() || isZ00Table()) {
			sb.append(" for update ");
			// MariaDB (which takes the Oracle path) locks the selected rows but takes no column list
			if(!dbparams.getDriverClass().contains("mariadb")) {
				sb.append("of ");
				sb.append(buildColNameListForSelectForUpdate());
			}
			if(isDb2Database()) {
				// The opt argument becomes the optimize-for row count, which the static builders
				// set to the batch size.
				sb.append(" WITH RS USE AND KEEP EXCLUSIVE LOCKS optimize for " + opt + " row ");
			} else {
				// A timeout of zero or less adds no wait clause, leaving the database's default
				// wait behaviour.
				if(tmout > 0) {
					sb.append(" wait " + tmout);
				}
			}
		}
		log.trace(sb.toString());
	    return sb.toString();
	}
	

	@Override
	public String buildWhere() {
		// L rows are found by key hash and key alone; V and Z rows also need org and segment,
		// since several segments can share one V or Z table.
		if(isL00Table()) return buildWhereForLTable();
		return buildWhereForVZTable();
	}
	


	private String buildWhereForLTable() {
	    StringBuilder sb = new StringBuilder();
	    sb.append(" where " + getKeyhashcol() + " = ? ");
	    sb.append(" and " + getKeycol() + " = ? ");	    
	    return sb.toString();
	}
	
	private String buildWhereForVZTable() {
	    StringBuilder sb = new StringBuilder();
	    sb.append(" where " + getKeyhashcol() + " = ? ");
	    sb.append(" and " + getKeycol() + " = ? ");
	    sb.append(" and " + getOrgcol() + " = ? ");
	    sb.append(" and " + getSegcol() + " = ? ");
	    return sb.toString();
	}
	

	@Override
	public List<String> getColInsertNames() {
		// Order here must match getColInsertVals position by position; org and seg are only
		// present for V and Z tables, whose L defaults are empty names.
		List<String> cols = new ArrayList<String>();
		cols.add(getKeycol());
		cols.add(getKeyhashcol());
		cols.add(getTimecol());
		List<String> dcols = getDatacols();
		for(String s : dcols) {
			cols.add(s);
		}
		cols.add(getVercol());
		if(!isL00Table()) {
			cols.add(getOrgcol());
			cols.add(getSegcol());
		}
		return cols;
	}
	
	@Override
	public List<String> getColInsertVals() {
		List<String> cols = new ArrayList<String>();
		cols.add("?");
		cols.add("?");
		// The timestamp is produced by a value expression from getTimeVal rather than a bound
		// parameter, so it takes no placeholder.
		cols.add(getTimeVal());
		List<String> dcols = getDatacols();
		for(String s : dcols) {
			// With blob storage each data column gets an empty blob on insert instead of a bound
			// value. For an Oracle V table with 11 data columns and no blobs this yields 16
			// placeholders: key, key hash, 11 data, version, org, seg.
			if(isUseBlobData()) {
				cols.add(" empty_blob() ");
			} else {
				cols.add("?");
			}
		}
		cols.add("?");
		if(!isL00Table()) {
			cols.add("?");
			cols.add("?");
		}
		return cols;
	}
	
	@Override
	public List<String> getColUpdateNames() {
		// Key, key hash, org and seg are left out because they identify the row and belong to the
		// where clause.
		List<String> cols = new ArrayList<String>();
		cols.add(getTimecol());	
		for(String s : getDatacols()) {
			cols.add(s);
		}		
		cols.add(getVercol());
		return cols;
	}

	@Override
	public List<String> getColUpdateVals() {
		List<String> cols = new ArrayList<String>();
		// Bound values run data columns then version; the where placeholders follow these when the
		// full update is assembled.
		cols.add(getTimeVal());
		for(String s : getDatacols()) { 
			cols.add("?");
		}
		cols.add("?");
		return cols;
	}
	
	/** Accessors **/

	/**
	 * @return this table's data column name
	 */	
	public String getDatacol() {
		// With blob storage the blob column name is used instead of the data column name; both
		// default to the same name.
		if(isUseBlobData()) 
			return dbImplBlobCol.get();
		return dbImplDataCol.get();
	}
	
	/**
	 * If you support multiple cols, you will need to loop through 
	 */
	private List<String> getDatacols() {
		List<String> cols = new ArrayList<String>();
		// When the configured count is above zero the names are numbered; otherwise the single
		// unnumbered column is used.
		if(isMultipleCols()) {
			int ncols = getNumDataCols();
			for(int i = 0; i < ncols; i++) {
				cols.add(getDatacol(i));
			}
		} else {
			cols.add(getDatacol());
		}
		return cols;
	}
	
	/**
	 * @return this table's key column name
	 */	
	public String getKeycol() {
		return dbImplKeyCol.get();
	}
	
	/**
	 * @return this table's key-hash column name
	 */	
	public String getKeyhashcol() {
		return dbImplKeyHashCol.get();
	}
	
	/**
	 * @return this table's org column name
	 */	
	public String getOrgcol() {
		return dbImplOrgCol.get();
	}
	
	/**
	 * For example, V06
	 */
	public String getSegAcronym() {
		// Built from the letter and the padded index, so V with index 6 gives "V06".
		return getSegtype() + getSegval();
	}
	
	/**
	 * @return this table's segment column name
	 */	
	public String getSegcol() {
		return dbImplSegCol.get();
	}
	
	/**
	 * @return the segment type (or letter-concept)
	 */
	public String getSegtype() {
		if(isL00Table()) return "L";
		if(isV00Table()) return "V";
		// Any type that is not L or V is reported as Z.
		return "Z";
	}	
	
	/**
	 * @return this table's segment value, for instance V00 -> '00'
	 */
	public String getSegval() {
		return StringHelper.padTwoDigits(segidx);
	}
	
	/**
	 * @return this table's time column name
	 */	
	public String getTimecol() {
		return dbImplTimeCol.get();
	}
	
	/**
	 * @return this table's version column name
	 */	
	public String getVercol() {
		return dbImplVerCol.get();
	}
	
	public boolean isL00Table() {
		return segtypeenum == Constants.OseSegType.Lnn;
	}
	
	public boolean isV00Table() {
		return segtypeenum == Constants.OseSegType.Vnn;
	}
	
	public boolean isZ00Table() {
		return segtypeenum == Constants.OseSegType.Znn;
	}

	public boolean isAbleToFitInOneRow(int numBytes) {
		// A limit of zero, from an unset column count or zero byte size, means no size check; with
		// defaults 4000 bytes times 11 columns, payloads up to 44000 bytes fit in one row.
		int max = dbImplMaxDataByte.get() * dbImplNumDataCol.get();
		if(max == 0) return true;
		return numBytes <= max; 
	}
	
	public boolean isConstructData() {
		// Multi-column layouts need data split and rebuilt across columns, so this follows
		// isMultipleCols.
		return isMultipleCols();
	}	
	
	public boolean isEncodeData() {
		return dbImplEncodeChunks.get();
	}
	
	public boolean isMultipleCols() {
		return dbImplNumDataCol.get() > 0;
	}

	/**
	 * If using multiples cols 
	 * @return this table's data column name 'i'
	 */	
	public String getDatacol(int i) {
		// A single-column L table keeps its plain name; otherwise a two-digit suffix is added,
		// e.g. V06 with 11 columns gives V06_UVR_DATA_00 through V06_UVR_DATA_10.
		if(isL00Table() && getNumDataCols() == 1) return getDatacol();
		return getDatacol() + "_" + StringHelper.padTwoDigits(i);
	}
	
	public int getNumDataCols() {
		return dbImplNumDataCol.get();
	}
	
	public int getDataChunkSize() {
		return dbImplMaxDataByte.get();
	}
	
	public void setEncodeData(boolean b) {
		dbImplEncodeChunks.set(b);
	}

	public void setMaxDataByte(int n) {
		dbImplMaxDataByte.set(n);
	}

	public void setNumDataCols(int n) {
		dbImplNumDataCol.set(n);
	}

	/** Methods **/	

	public void setDefaultValues() {
		// Each type sets its own column count only on Oracle and leaves the prior value elsewhere;
		// a type matching none of the branches keeps all names unset.
		if(isZ00Table()) {
			setDefaultValuesForZ();
		} else if(isV00Table()) {
			setDefaultValuesForV();
		} else if(isL00Table()) {
			setDefaultValuesForL();
		} 
	}
	
	void setDefaultValuesForL() {
		if(isOracleDatabase()) {
			dbImplNumDataCol.set(1);
		}
		String digits = StringHelper.padTwoDigits(segidx);
		// Per-segment L names replace "xx" with the padded index; org and seg are empty because L
		// tables do not use those columns.
		dbImplTableName.set("FMH_Lxx_DATA".replace("xx", digits));
		dbImplDataCol.set("Lxx_LKP_DATA".replace("xx", digits));
		dbImplBlobCol.set("Lxx_LKP_DATA".replace("xx", digits));
		dbImplKeyCol.set("Lxx_LKP_KEY".replace("xx", digits));
		dbImplKeyHashCol.set("Lxx_PART_IDX".replace("xx", digits));
		dbImplOrgCol.set("");
		dbImplSegCol.set("");
		dbImplTimeCol.set("Lxx_LAST_UPDT_TS".replace("xx", digits));
		dbImplVerCol.set("Lxx_CONTENT_ID_VERSION".replace("xx", digits));				
	}
	
	void setDefaultValuesForV() {
		if(isOracleDatabase()) {
			dbImplNumDataCol.set(11);
		}
		// When segments share one table, V names carry no index and rows are told apart by the org
		// and seg columns.
		if(dbImplSegsInOneTable.get()) {
			dbImplTableName.set("FMH_V_DATA");
			dbImplDataCol.set("V_UVR_DATA");
			dbImplBlobCol.set("V_UVR_DATA");
			dbImplKeyCol.set("V_UVR_KEY");
			dbImplKeyHashCol.set("V_PART_IDX");
			dbImplOrgCol.set("V_MULTI_ORG_ID");
			dbImplSegCol.set("V_UVR_ID");
			dbImplTimeCol.set("V_LAST_UPDT_TS");
			dbImplVerCol.set("V_BUILD_NUM");
		} else {
			String digits = StringHelper.padTwoDigits(segidx);
			dbImplTableName.set("FMH_Vxx_DATA".replace("xx", digits));
			dbImplDataCol.set("Vxx_UVR_DATA".replace("xx", digits));
			dbImplBlobCol.set("Vxx_UVR_DATA".replace("xx", digits));
			dbImplKeyCol.set("Vxx_UVR_KEY".replace("xx", digits));
			dbImplKeyHashCol.set("Vxx_PART_IDX".replace("xx", digits));
			dbImplOrgCol.set("Vxx_MULTI_ORG_ID".replace("xx", digits));
			dbImplSegCol.set("Vxx_UVR_ID".replace("xx", digits));
			dbImplTimeCol.set("Vxx_LAST_UPDT_TS".replace("xx", digits));
			dbImplVerCol.set("Vxx_BUILD_NUM".replace("xx", digits));
		}	
		
		
	}
	void setDefaultValuesForZ() {	
		if(isOracleDatabase()) {
			dbImplNumDataCol.set(11);
		}
		// Same pattern as the V defaults, using the MDL column set and content-version column
		// instead of the build number.
		if(dbImplSegsInOneTable.get()) {
			dbImplTableName.set("FMH_Z_DATA");
			dbImplDataCol.set("Z_MDL_DATA");
			dbImplBlobCol.set("Z_MDL_DATA");
			dbImplKeyCol.set("Z_MDL_KEY");
			dbImplKeyHashCol.set("Z_PART_IDX");
			dbImplOrgCol.set("Z_MULTI_ORG_ID");
			dbImplSegCol.set("Z_MDL_ID");
			dbImplTimeCol.set("Z_LAST_UPDT_TS");
			dbImplVerCol.set("Z_CONTENT_ID_VERSION");
		} else {
			String digits = StringHelper.padTwoDigits(segidx);
			dbImplTableName.set("FMH_Zxx_DATA".replace("xx", digits));
			dbImplDataCol.set("Zxx_MDL_DATA".replace("xx", digits));
			dbImplBlobCol.set("Zxx_MDL_DATA".replace("xx", digits));
			dbImplKeyCol.set("Zxx_MDL_KEY".replace("xx", digits));
			dbImplKeyHashCol.set("Zxx_PART_IDX".replace("xx", digits));
			dbImplOrgCol.set("Zxx_MULTI_ORG_ID".replace("xx", digits));
			dbImplSegCol.set("Zxx_MDL_ID".replace("xx", digits));
			dbImplTimeCol.set("Zxx_LAST_UPDT_TS".replace("xx", digits));
			dbImplVerCol.set("Zxx_CONTENT_ID_VERSION".replace("xx", digits));
		}
	}
	
	/**
	 * Read properties
	 */
	@Override
	public void use(Properties p) {
		// Defaults run first so every property read below overrides a default rather than being
		// overwritten by one.
		setDefaultValues();
		super.use(p);
		
		// Each column name is read from its property key into the matching field, then registered
		// through putHidden under the same key.
		parseString(p, PdbImplBlobCol, dbImplBlobCol);
		parseString(p, PdbImplDataCol, dbImplDataCol);
		parseString(p, PdbImplKeyCol, dbImplKeyCol);
		parseString(p, PdbImplKeyHashCol, dbImplKeyHashCol);
		parseString(p, PdbImplOrgCol, dbImplOrgCol);
		parseString(p, PdbImplSegCol, dbImplSegCol);
		parseString(p, PdbImplTimeCol, dbImplTimeCol);
		parseString(p, PdbImplVerCol, dbImplVerCol);
		putHidden(PdbImplBlobCol, dbImplBlobCol);
		putHidden(PdbImplDataCol, dbImplDataCol);
		putHidden(PdbImplKeyCol, dbImplKeyCol);
		putHidden(PdbImplKeyHashCol, dbImplKeyHashCol);
		putHidden(PdbImplOrgCol, dbImplOrgCol);
		putHidden(PdbImplSegCol, dbImplSegCol);
		putHidden(PdbImplTimeCol, dbImplTimeCol);
		putHidden(PdbImplVerCol, dbImplVerCol);
		
		// Numeric and boolean settings are parsed after the names and registered with put rather
		// than putHidden.
		parseBoolean(p, PdbImplEncodeChunks, dbImplEncodeChunks);
		parseInt(p, PdbImplNumDataCol, dbImplNumDataCol);
		parseInt(p, PdbImplMaxDataByte, dbImplMaxDataByte);
		
		put(PdbImplEncodeChunks, dbImplEncodeChunks);
		put(PdbImplNumDataCol, dbImplNumDataCol);
		put(PdbImplMaxDataByte, dbImplMaxDataByte);
	} 

	public Constants.OseSegType getOseSegType() {return this.segtypeenum;}
	
	/**
	 * Set possible tables to use
	 */
	static {
		defaultTableList.add(DEFAULT_VTABLE);
		defaultTableList.add(DEFAULT_ZTABLE);
	}



}
