/*
 * Implements the dbmeta command-line tool, which lists database schemas, tables and columns, and
 * the MEH tables named in the transaction metadata. create registers the usage text and parses the
 * arguments. It then loads the metadata, database and MTP parameter sets, builds one
 * DbMetaCommand, applies the options and dispatches on the first command word. Each listing method
 * opens a DbMetadataHelper through the inherited connection support and logs its results in csv or
 * name-value form, as the flags choose, and the instance is closed in a finally block whatever the
 * outcome.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.dao.DbMetadataHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehTableParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class DbMetaCommand extends AbstractDbMetaCommand {



  static private final Logger log = Logger.getLogger(DbMetaCommand.class);

  /**
   * Returns true on help or a completed command, and false on a usage error or any exception; an
   * exception is recorded with noteRtnNotOK before returning.
   */
  public static boolean create(String[] argv) {
    starting(DbMetaCommand.class, argv);

    addUsage("Usage: dbmeta meh ");
    addUsage("       dbmeta schema ");
    addUsage("       dbmeta tab ");
    addUsage("       dbmeta col ");

    addUsageCmd1("meh ");
    addUsageCmd1("schema ");
    addUsageCmd1("tab ");
    addUsageCmd1("col ");

    addUsageOptEq("schema");
    addUsageOptEq("table");
    addUsageOptEq("column");
    addUsageOpt("nv");
    addUsageOpt("csv");

    UtilArgs uag = parseArgs(argv);

    if (uag.hasOpt("help")) {
      showUsage();
      return true;
    }

    if (!checkCommand(uag, "dbmeta ")) {
      showUsage();
      return false;
    }

    String s = uag.getOptVal("schema");
    String t = uag.getOptVal("table");
    String c = uag.getOptVal("column");

    // The metadata options are applied to tmp here, before the instance exists, and setOptions
    // later applies them again to the same object through metaParams.
    TransactionMetadataParams tmp = loadTMP();
    setTransactionMetadataOptions(tmp, uag);

    DbParams db = null;
    TransactionMetadataParams mtp;
    try {
      db = loadDbParams();
      mtp = null;
    } catch (Exception e) {
      noteRtnNotOK(e);
      return false;
    }

    try {
      mtp = loadMTP();
    } catch (Exception e) {
      noteRtnNotOK(e);
      return false;
    }

    // The usc flag is written into tmp before construction, so the lazy metadata load, which reads
    // metaParams, sees it.
    if (uag.hasOpt("usc")) {
      tmp.MehTablesForUSC.set(true);
    }

    DbMetaCommand u = new DbMetaCommand(tmp, db, mtp);
    u.setOptions(uag);
    try {
      if (uag.isCmd1("meh ")) {
        u.findMehTables();
        return true;
      }
      if (uag.isCmd1("schema ")) {
        u.findSchemas();
        return true;
      }
      if (uag.isCmd1("tab ")) {
        u.findTables(s, t);
        return true;
      }
      if (uag.isCmd1("col ")) {
        u.findTableColumns(s, t, c);
        return true;
      }
      // test is accepted even though the usage text does not list it.
      if (uag.isCmd1("test ")) {
        u.testIt();
        return true;
      }
      showUsage();
      return false;
    } catch (Exception e) {
      noteRtnNotOK(e);
      return false;
    } finally {
      u.close();
    }

  }


  /**
   * exitNotOK runs whenever create returns false.
   */
  public static void main(String[] argv) {
    if (create(argv)) {
      exitOK();
    }
    exitNotOK();
  }

  public DbMetaCommand(TransactionMetadataParams tmp, DbParams db, TransactionMetadataParams mtp) {
    super(tmp, db, mtp);
  }

  /**
   * Lists each MEH table from the metadata with a null schema and skips L00 tables unless the lnn
   * flag is on; the metadata is loaded here on first use.
   */
  public void findMehTables() throws Exception {
    DbMetadataHelper d = connectDbMetadataHelper();
    TransactionMetadata m = this.getMetadata();
    Collection<MehTableParams> tbls = m.getMehTables();
    for( MehTableParams t :tbls) {
      if (t.isL00Table() && !this.doLTables.get() ) {
        continue;
      }
      d.logTableNames(null, t.getSimpleTableName(), ascsv.get(), namevalonly.get());
    }
  }

  public void findSchemas() throws Exception {
    DbMetadataHelper d = connectDbMetadataHelper();
    d.logSchemas(ascsv.get(),namevalonly.get());
  }

  public void findTableColumns(String s, String t, String c) throws Exception {
    DbMetadataHelper d = connectDbMetadataHelper();
    d.logTableColumnNames(s,t, c, ascsv.get(),namevalonly.get());
  }

  public void findTables(String s, String t) throws Exception {
    DbMetadataHelper d = connectDbMetadataHelper();
    d.logTableNames(s,t, ascsv.get(),namevalonly.get());
  }

  @Override
  public Logger getLog() {
    return log;
  }


  /**
   * Runs the listing commands in order as a four-part smoke test, with a null schema, starting
   * from the inherited default MEH table and column names.
   */
  public void testIt() throws Exception {
    String schema = null;
    String tableName = AbstractDbMetaCommand.defaultMehTableName;
    String colName   = AbstractDbMetaCommand.defaultMehColumnName;

    this.infoTestPart(1, 4, "findSchemas");
    findSchemas();
    this.infoTestPart(2, 4, "findMehTables");
    findMehTables();
    MehTableParams table = null;
    @SuppressWarnings("unused")
    ArrayList<MehTableParams> tbls = null;
    if (tbls == null) {
      return;
    }
    if (tbls.size() == 0) {
      return;
    }
    // Keeps the first table that is not L00, but only while lnn is off; with lnn on, or with no
    // such table, table ends null and the default names stay.
    for (int i = 0; i < tbls.size(); i++) {
      table = tbls.get(i);
      if (!table.isL00Table() && !doLTables.get()) {
        break;
      }
      table = null;
    }
    if (table != null) {
      tableName = table.getSimpleTableName();
      colName = table.getDatacol();
    }
    this.infoTestPart(3, 4, "findTables");
    findTables(schema, tableName);
    this.infoTestPart(4, 4, "findTableColumns");
    findTableColumns(schema, tableName, colName);
  }

}
