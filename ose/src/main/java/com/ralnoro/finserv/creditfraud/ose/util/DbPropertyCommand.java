/*
 * Implements the dbprop command-line tool for a database property table: it inserts, deletes,
 * finds and lists rows keyed by table, server instance and property name. create parses the
 * options, falls back to the default property table, loads the database parameters, builds one
 * DbPropertyCommand and dispatches on the first command word. The instance is closed in a finally
 * block. Every operation opens a DbPropertyHelper through the inherited connection support and
 * passes its arguments straight through.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.DbPropertyHelper;

import org.apache.log4j.Logger;

public class DbPropertyCommand extends AbstractDbCommand {



  static private final Logger log = Logger.getLogger(DbPropertyCommand.class);
  public static boolean create(String[] argv) {
    starting(DbPropertyCommand.class, argv);

    addUsage("Usage: dbprop ins ");
    addUsage("       dbprop del ");
    addUsage("       dbprop find ");
    addUsage("       dbprop show ");


    addUsageCmd1("ins ");
    addUsageCmd1("del ");
    addUsageCmd1("find ");
    addUsageCmd1("show ");

    addUsageOptEq("table");
    addUsageOptEq("server");
    addUsageOptEq("propname");
    addUsageOptEq("propval");
    addUsageOptEq("proptype");
    addUsageOpt("nv");

    UtilArgs uag = parseArgs(argv);

    if (uag.hasOpt("help")) {
      showUsage();
      return true;
    }

    if (!checkCommand(uag, "dbprop ")) {
      showUsage();
      return false;
    }

    String server = uag.getOptVal("server");
    String table  = uag.getOptVal("table");
    String propname = uag.getOptVal("propname");
    String proptype = uag.getOptVal("proptype");
    String propval  = uag.getOptVal("propval");

    // A missing or empty table option falls back to the default property table name.
    if (StringUtil.isEmpty(table)) { table = AbstractDbCommand.defaultPropTableName;}

    DbParams db = null;

    try {
      db = loadDbParams();
    } catch (Exception e) {
      noteRtnNotOK(e);
      return false;
    }

    DbPropertyCommand u = new DbPropertyCommand(db);
    u.setOptions(uag);
    try {
      // ins needs all five values and del needs table, server and propname; if any is missing,
      // usage is shown and false is returned before any helper is opened.
      if (uag.isCmd1("ins ")) {
        if (StringUtil.isEmpty(table) || StringUtil.isEmpty(server) || StringUtil.isEmpty(proptype) || StringUtil.isEmpty(propname) || StringUtil.isEmpty(propval)) {
          showUsage();
          return false;
        }
        u.insertProperty(table, server, proptype, propname, propval);
        return true;
      }
      if (uag.isCmd1("del ")) {
        if (StringUtil.isEmpty(table) || StringUtil.isEmpty(server) || StringUtil.isEmpty(propname)) {
          showUsage();
          return false;
        }
        u.deleteProperty(table, server, propname);
        return true;
      }
      // find and show have no required options, so server and propname may be null and reach the
      // helper as given.
      if (uag.isCmd1("find ")) {
        u.dumpProperty(table, server, propname);
        return true;
      }
      if (uag.isCmd1("show ")) {
        u.browsePropertyTable(table, server, propname);
        return true;
      }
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

  public static void main(String[] argv) {
    if (create(argv)) {
      exitOK();
    }
    exitNotOK();
  }

  /**
   * Uses the no-argument base constructor and stores db directly in _params.
   */
  public DbPropertyCommand(DbParams db) {
    super();
    _params = db;
  }

  /**
   * Differs from browsePropertyTable only in the heading it logs; both call logProperties with the
   * same arguments and the name-value flag.
   */
  public void dumpProperty(String t, String sName, String pName) throws Exception {
    info("     logging property rows named " + StringHelper.toStringWrapped(pName) + " in table "
        + StringHelper.toStringWrapped(t));
    DbPropertyHelper d = connectDbPropertyAccess();
    d.logProperties(t, sName, pName, this.namevalonly.get());
  }

  public void browsePropertyTable(String t, String sName, String pName) throws Exception {
    info("     logging property rows in instance " + StringHelper.toStringWrapped(sName) + " and table "
        + StringHelper.toStringWrapped(t));
    DbPropertyHelper d = connectDbPropertyAccess();
    d.logProperties(t, sName, pName, this.namevalonly.get());
  }

  @Override
  public Logger getLog() {
    return log;
  }


  public void deleteProperty(String t, String sName, String pName) throws Exception {
    DbPropertyHelper d = connectDbPropertyAccess();
    d.deleteProperty(t, sName, pName);

  }

  /**
   * pVal is typed as Object; from the command line it is always the propval string.
   */
  public void insertProperty(String t, String sName, String ptype, String pName, Object pVal) throws Exception {
    DbPropertyHelper d = connectDbPropertyAccess();
    d.insertProperty(t, sName, ptype, pName, pVal);

  }

  /**
   * A four-part smoke test whose results are checked by reading the log. It browses with an empty
   * name and then with the default instance, dumps one named property, and then inserts, dumps and
   * deletes a dummy row.
   */
  public void testIt() throws Exception {

    final String t = AbstractDbCommand.defaultPropTableName;
    final String s = null;
    final String p = null;

    this.infoTestPart(1, 4, "browse none");
    browsePropertyTable(t, s, "");
    this.infoTestPart(2, 4, "browse default");
    browsePropertyTable(t, AbstractDbCommand.defaultPropInstance, p);
    this.infoTestPart(3, 4, "dump property");
    dumpProperty(t, s, "defaultErrorCodeWindowMs");
    this.infoTestPart(4, 4, "insert/delete property");
    String dummyPropName = "aaaProp";
    String dummyInstance = "aaaServer";
    String dummyType = "aaaType";
    // The dumps pass a null server, so they match by property name alone, while insert and delete
    // name the dummy instance; the order of dump, insert, dump, delete, dump shows the row absent,
    // then present, then absent again.
    System.out.println("Property should not exist");
    dumpProperty(t, s, dummyPropName);
    System.out.println("Insert it");
    insertProperty(t, dummyInstance, dummyType, dummyPropName, "333");
    System.out.println("Property should be there");
    dumpProperty(t, s, dummyPropName);
    System.out.println("Delete it");
    deleteProperty(t, dummyInstance, dummyPropName);
    System.out.println("Property should be gone");
    dumpProperty(t, s, dummyPropName);
  }
}
