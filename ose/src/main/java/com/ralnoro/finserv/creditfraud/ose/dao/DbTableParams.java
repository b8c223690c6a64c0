package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public abstract class DbTableParams extends BaseParams {

	public Logger getLog() { return log;}
	

    public static final String PdbImplTableName = "dbImplTableName";
    public static final String PdbImplUseBlobCol = "dbImplUseBlobCol";
    public static final String PdbImplSegsInOneTable = "dbImplSegsInOneTable";

	public static final String STREQQUEST = " = ? ";
	public static final String STREMPTYBLOB = " empty_blob() ";
	public static final String STRQUEST = "?";

	
    public final AtomicBoolean dbImplSegsInOneTable = new AtomicBoolean(true);

    public final AtomicReference <String>  dbImplTableName = new AtomicReference<String>("");
    
    private final AtomicBoolean dbImplUseBlobCol = new AtomicBoolean(false);

	public DbParams dbparams;

	public DbTableParams(DbParams db) {
	    dbparams = db;
	}
	
	
	/**
	 * Names and values are paired by index, so the value list must have at least as many entries
	 * as the name list, and extra values are ignored. Names [a, b] with values [?, ?] give "a = ?
	 * , b = ? ".
	 */
	String buildColNameAndValListForUpdate() {
		
		List <String> names = getColUpdateNames();
		List <String> vals = getColUpdateVals();
		int num = names.size();
		if (vals.size() != num) {
			// iffy
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < num; i++) {
			if (i != 0) sb.append(", ");
			sb.append(names.get(i));
			sb.append(" ");
			sb.append("=");
			sb.append(" ");
			sb.append(vals.get(i));
			sb.append(" ");
		}
		return sb.toString();
	}
	/**
	 * build list of col names to be passed to sql insert
	 * @return string like "colname",...
	 */
    String buildColNameListForInsert () {
        StringBuilder sb = new StringBuilder();
        
        List <String> names = getColInsertNames();
        int num = names.size();
        for (int i = 0; i < num; i++) {
            if (i != 0) sb.append(", ");
            sb.append(names.get(i));
        }
        sb.append(" ");
        return sb.toString();
    }
    
    /**
     * Uses the update column names, not the insert ones.
     */
    String buildColNameListForSelectForUpdate () {
        StringBuilder sb = new StringBuilder();
        
        List <String> names = getColUpdateNames();
        int num = names.size();
        for (int i = 0; i < num; i++) {
            if (i != 0) sb.append(", ");
            sb.append(names.get(i));
        }
        sb.append(" ");
        return sb.toString();
    }
    
	String buildColValListForInsert() {
		StringBuilder sb = new StringBuilder();
		List <String> vals = getColInsertVals();
		int num = vals.size();
		for (int i = 0; i < num; i++) {
			if (i != 0) sb.append(", ");
			sb.append(vals.get(i));
		}
		sb.append(" ");
		return sb.toString();
	}
	
	/**
	 * Only DB2 gets a clause; every other database gets an empty string.
	 */
	String buildSelectForReadOnlyClause (int opt) {
	    StringBuilder sb = new StringBuilder();
		if (this.isDb2Database()) {
		    sb.append(" for read only with UR ");
		}
	     getLog().trace(sb.toString());
	     return(sb.toString());
	  }
	
    abstract String buildSelectForUpdateClause (int opt, int timeout);
    
 
/**
* build delete statement
* @return db specific statement text
*/
public String buildStmtDelete() {
	StringBuilder sb = new StringBuilder();
	// The where text is appended directly, so buildWhere must supply its own leading space.
	sb.append("delete from " + getTableName());   
	String where = buildWhere();
	sb.append(where);
	getLog().trace(sb.toString());
	return sb.toString();
}
    
	/**
	 * build sql insert statement
	 * @return db specific statement  text
	 */
	public String buildStmtInsert() {
		return buildStmtInsert(getTableName());
	}
	
	/**
	 * build sql insert statement
	 * @return db specific statement  text
	 */
	public String buildStmtInsert(String t) {
		StringBuilder sb = new StringBuilder();
		String cols = this.buildColNameListForInsert ();
		// With names [a, b] and values [?, ?] this gives "insert into T ( a, b ) values (?, ? ) ".
		sb.append("insert into " + t + " ( " + cols + ") values (");
			sb.append(buildColValListForInsert());
		sb.append(" ) ");
		
		getLog().trace(sb.toString());
		return sb.toString();
	}


	
	/**
	 * build sql select statement to find if key exists
	 * @return db specific statement  text
	 */
	public String buildExistStatement(String col) {
		StringBuilder sb = new StringBuilder();
		sb.append("select " + col + " from " + getTableName());
		String where = buildWhere();
		sb.append(where);
		String selectfor = buildSelectForReadOnlyClause(1);
		sb.append(selectfor);
		// This relies on the read-only clause ending in a space, giving "... with UR optimize for
		// 1 row ".
		if (isDb2Database()) {
			sb.append("optimize for 1 row ");
		}
		getLog().trace(sb.toString());
		return sb.toString();
	}

	/**
	 * build sql select statement without a locking clause
	 * @return db specific statement  text
	 */
	public String buildStmtSelectOnly() {
		// Selects the insert column list, so a row read back has the same column order as an
		// insert.
		String cols = buildColNameListForInsert();
		StringBuilder sb = new StringBuilder();
		sb.append("select " + cols + " from " + getTableName());
		String where = buildWhere();
		sb.append(where);
		getLog().trace(sb.toString());
		return sb.toString();
	}

	/**
	 * build sql select statement, either for update or read only
	 * @return db specific statement  text
	 */
	public String buildStmtSelect(boolean forUpdate, int timout) {
		String cols = buildColNameListForInsert();
		StringBuilder sb = new StringBuilder();
		sb.append("select " + cols + " from " + getTableName());
		String where = buildWhere();
		sb.append(where);
		if (forUpdate) {
			// The subclass builds the locking clause and gets the timeout to put into it.
			String selectfor = buildSelectForUpdateClause(1, timout);
			sb.append(selectfor);
		} else {
			String selectfor = buildSelectForReadOnlyClause(1);
			sb.append(selectfor);
		}
		getLog().trace(sb.toString());
		return sb.toString();
	}

	/**
	 * build sql update statement
	 * @return db specific statement  text
	 */
	public String buildStmtUpdate() {
		StringBuilder sb = new StringBuilder();
		// The where clause is built first but appended last, after the set list.
		String where = buildWhere();
		sb.append("update " + getTableName() + " set ");
		sb.append(buildColNameAndValListForUpdate());
		sb.append(where);
		getLog().trace(sb.toString());
		return sb.toString();
	}

	/**
	 * build the where clause used by the statements
	 * @return db specific clause text
	 */
	abstract public String buildWhere() ;
	
	/**
	 * @return return list of data names for insert statement
	 */
	public abstract  List <String> getColInsertNames();
	/**
	 * return list of data column values  for insert statement
	 * @return db spec string
	 */
	public abstract  List <String> getColInsertVals();
	
	/**
	 * @return return list of data names for update statement
	 */
	public abstract List <String> getColUpdateNames();
	/**
	 * return list of data column values  for update statement
	 * should match list of col names
	 * @return db specific string list
	 */
	public abstract  List <String> getColUpdateVals();
	/** get the table name without schema
	 */
	public String getSimpleTableName() { return dbImplTableName.get(); }
	/**
     * get the table name, qualified with the schema if configured
     * @return table name
     */
	public  String getTableName() { 
	    // With qualified names on, schema S and table T give "S.T".
	    if ( dbparams.dbImplUseQualifiedTableName.get()) {  
	    	return(dbparams.dbSchema + "." + dbImplTableName.get());
	    } else {
	    	return( dbImplTableName.get());
	    }
    }
	
	
	/**
     * get the value we used to make dates or times or timestamps
     * @return db specific string
     */
	public  String getTimeVal() { return dbparams.dbImplTimeStampVal.get(); }

	
	public boolean isDb2Database () {return (dbparams.isDb2Database()); }
	
	public boolean isOracleDatabase () {return(dbparams.isOracleDatabase()); }
	/** check for blob usage
     * @return true if we are storing data in blob
     */
	public boolean isUseBlobData() { return dbImplUseBlobCol.get(); }
	
	public void  log() {}
	
	/** setup db connection
	 * @param db
	 */
	public void setDbParams(DbParams db){ dbparams = db; }
	
	public void setTableName(String name) { dbImplTableName.set(name); }


	@Override
	public void use(Properties props) {
		// The base class reads its properties before the table settings are parsed.
		super.use(props);
		
        // The property value replaces the default only when present; after the call the table
        // name, blob flag and segment flag hold the configured values.
        parseString(   props,       PdbImplTableName,               dbImplTableName); 
        this.putHidden(PdbImplTableName,    dbImplTableName);
		
		parseBoolean(  props,       PdbImplUseBlobCol,              dbImplUseBlobCol);
		parseBoolean(  props,       PdbImplSegsInOneTable,          dbImplSegsInOneTable);
		this.putHidden(PdbImplUseBlobCol,    dbImplUseBlobCol);
		this.putHidden(PdbImplSegsInOneTable,    dbImplSegsInOneTable);

	}	

	
}
