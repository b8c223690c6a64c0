/*
 * Command-line utility that reads or changes MEH records through OSE. create parses the arguments,
 * loads the metadata and connection parameters, builds the command and copies each non-empty
 * option into a field. go then either inserts a record via simulateMehRead, or, for each selected
 * table, verifies partition indices or multi-org ids, counts rows, or logs rows through
 * MehAccessHelper. Every mode reads the shared option fields, and the setters for orgid, mehkey
 * and sigver also choose the filter column used by the per-table modes.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehAccess;
import com.ralnoro.finserv.creditfraud.ose.dao.MehAccessHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.MehTableParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.MultiOrgDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Internal command to insert or update MEH records through OSE.
 */
public class MehRecCommand extends AbstractDbMetaCommand {
    /**
     * Single logger shared by the static simulateMehRead and by the instance through getLog.
     */
    private static final Logger log = Logger.getLogger(MehRecCommand.class);

    /**
     * create command
     * 
     * @param argv command arguments
     * @return instance, or null if error
     */
    public static MehRecCommand create(String[] argv) {
        // Usage text and option names are registered before parsing so that showUsage, called
        // below on help or on a failed command check, has text to print.
        addUsage("       mehrec ");
        addUsage("Usage: mehrec ins ");
        addUsage("       mehrec del ");

        addUsageCmd1("ins ");
        addUsageCmd1("del ");

        addUsageOptEq("limit");
        addUsageOptEq("acro");
        addUsageOptEq("segidx");
        addUsageOptEq("orgid");
        addUsageOptEq("sigver");
        addUsageOptEq("table");
        addUsageOptEq("mehkey");
        addUsageOptEq("hash");
        addUsageOptEq("upd");

        addUsageOpt("all");
        addUsageOpt("csv");
        addUsageOpt("hex");
        addUsageOpt("count");
        addUsageOpt("vfyorg");
        addUsageOpt("vfyidx");
        addUsageOpt("show");

        // Returning null here leaves it to the caller to stop; main passes the result to
        // checkObjectExitOnError before calling go.
        UtilArgs uag = parseArgs(argv);
        if (uag.hasOpt("help")) {
            showUsage();
            return null;
        }

        if (!checkCommand(uag, "mehrec ")) {
            showUsage();
            return null;
        }

        // The command-line options are applied to the transaction metadata params before the DB
        // params load, so those options are in place even when a later step returns null.
        TransactionMetadataParams tmp = loadTMP();
        setTransactionMetadataOptions(tmp, uag);

        DbParams db = null;
        TransactionMetadataParams mtp;
        try {
            db = loadDbParams();
            mtp = null;
        } catch (Exception e) {
            noteRtnNotOK(e);
            return null;
        }

        try {
            mtp = loadMTP();
        } catch (Exception e) {
            noteRtnNotOK(e);
            return null;
        }

        // The usc flag is set on tmp before construction, so the new command is built with it.
        if (uag.hasOpt("usc")) {
            tmp.MehTablesForUSC.set(true);
        }

        // setOptions runs first, then each value option is applied only when non-empty, so an
        // absent option leaves the field default.
        MehRecCommand u = new MehRecCommand(tmp, db, mtp);
        u.setOptions(uag);
        String arg = null;

        arg = uag.getOptVal("acro");
        if (!StringUtil.isEmpty(arg))
            u.setAcro(arg);

        arg = uag.getOptVal("data");
        if (!StringUtil.isEmpty(arg))
            u.setData(arg);

        // setOrgId, setKey and setVerSig each overwrite coltype, in the order orgid, mehkey,
        // sigver, so the last one given wins: with orgid=12 and sigver=2, coltype ends as CVERSION
        // and go filters by sigver.
        arg = uag.getOptVal("orgid");
        if (!StringUtil.isEmpty(arg))
            u.setOrgId(arg);

        arg = uag.getOptVal("orgkey");
        if (!StringUtil.isEmpty(arg))
            u.setOrgKey(arg);

        arg = uag.getOptVal("segidx");
        if (!StringUtil.isEmpty(arg))
            u.setSegIdx(arg);

        arg = uag.getOptVal("mehkey");
        if (!StringUtil.isEmpty(arg))
            u.setKey(arg);

        arg = uag.getOptVal("hash");
        if (!StringUtil.isEmpty(arg))
            u.setKeyHash(arg);

        arg = uag.getOptVal("sigver");
        if (!StringUtil.isEmpty(arg))
            u.setVerSig(arg);

        arg = uag.getOptVal("metaver");
        if (!StringUtil.isEmpty(arg))
            u.setVerMeta(arg);

        arg = uag.getOptVal("upd");
        if (!StringUtil.isEmpty(arg))
            u.setTime(arg);

        // Only a string of digits sets maxRows; anything else leaves it unchanged, and a digit
        // string beyond int range makes parseInt throw.
        arg = uag.getOptVal("limit");
        if (StringUtil.isDigit(arg)) {
            noteSettingOpt("limit", arg);
            u.maxRows = Integer.parseInt(arg);
        }

        // del is tested before ins, and at most one flag is set; with neither, go falls through to
        // the per-table verify, count or log path.
        if (uag.isCmd1("del ")) {
            u.doDelete.set(true);
        } else
            if (uag.isCmd1("ins ")) {
                u.doInsert.set(true);
            }

        return u;
    }

    /**
     * launches MEH utility from the command line.
     * 
     * @param args command arguments
     */
    public static void main(String[] args) {
        // close runs in finally, so the connection is released whether go succeeds or exitNotOK is
        // reached.
        starting(MehRecCommand.class, args);
        MehRecCommand u = create(args);
        checkObjectExitOnError(u);
        try {
            u.go();
        } catch (Exception e) {
            exitNotOK(e);
        } finally {
            u.close();
        }
        exitOK();
    }

    /**
     * simulate segment read
     * 
     * @param meh owner
     * @param meta metadata
     * @param acronym segment
     * @param key value of MEHKEY column
     * @param orgkey value of ORG_KEY column
     * @param metaver value of MetadataVersion column
     * @param sigver value of SignatureVersion column
     * @param data value of VARIABLE data column
     * @param encoding data encoding
     * @return false if the segment definition is not found
     * @throws Exception errors
     */
    public static boolean simulateMehRead(MehAccess meh, TransactionMetadata meta, String acronym, String key, String orgkey, String metaver,
            String sigver, String data, String encoding) throws Exception {

        // The org is resolved from the ORG_KEY value, and its id is later passed both to the
        // parser and to rowRead and rowUpdate.
        MultiOrgDefinition org1 = meta.getOrgByKey(orgkey);
        log.info("using org " + org1.toString());

        SegmentDefinition segdef = meta.findSegByAcronym(acronym);
        SegmentDefinition vsegdef = segdef;
        // V00 segments resolve their version through getMoSegment, all others through
        // getCoSegment, both keyed by metaver; a null result means false is returned before
        // anything is written.
        if (segdef.isV00Segment()) {
            vsegdef = segdef.getMoSegment(metaver);
        } else {
            vsegdef = segdef.getCoSegment(metaver);
        }

        if (vsegdef == null) {
            log.error("unable to find definition");
            return false;
        }

        log.info("using seg " + vsegdef.toString());
        // Instance tracing is switched on globally before the parser is allocated, so the parser's
        // startTracingInstance call below has it enabled.
        SystemContext.TraceInstance.set(true);

        boolean isStub = false;
        SegmentParser sp = null;
        // A record is written as a stub when no data is given or sigver is literally STUB; the
        // stub parser is built from the metadata, org id and acronym rather than from the
        // versioned definition.
        if (StringUtil.isEmpty(data) || "STUB".equals(sigver)) {
            isStub = true;
            sp = SegmentParser.allocateSegmentStub(meh.getErrorContext(), meta, org1.getId(), acronym, Charset.forName(encoding), true);
        } else {
            sp = SegmentParser.allocateSegment(meh.getErrorContext(), vsegdef, org1, Charset.forName(encoding), true);
        }

        sp.startTracingInstance();
        sp.setMehKeyValue(key); // must set here
        // getBytes uses the platform default charset, not the encoding given to the parser.
        if (data != null && data.length() > 0) {
            sp.setVariableFieldValue(data.getBytes());
        }

        // insert if not exist
        int numinserted = meh.rowRead(sp, Constants.OseIteration.ITERATION0, false, false, sp, org1.getId(), false, false);
        meh.commit();

        if (numinserted == 0) {
            log.info("nothing inserted");
        }

        // Stubs stop after the insert, so they never get the persist indicator or signature
        // version set below.
        if (isStub) {
            return true;
        }

        // update for final test
        numinserted = meh.rowRead(sp, Constants.OseIteration.ITERATION0, false, false, sp, org1.getId(), false, false);
        AtomicInteger numWritten = new AtomicInteger();
        AtomicInteger numDeleted = new AtomicInteger();

        // Persist indicator Y and the signature version are set on the parser before rowUpdate;
        // numWritten and numDeleted are filled by rowUpdate and only numWritten is checked after
        // the commit.
        sp.setMehPersistInd("Y");
        sp.setMehSignatureVersion(sigver);
        meh.rowUpdate(sp, sp, org1.getId(), numWritten, numDeleted, false, false);
        meh.commit();
        if (numWritten.get() == 0) {
            log.info("nothing updated");
        }

        return true;
    }

    /**
     * acronym, data and orgid start as null and the others as empty strings; requireValue rejects
     * both through StringUtil.isEmpty.
     */
    protected String acronym = null;
    protected String data = null;
    protected String orgid = null;
    protected String orgkey = "";
    protected String segidx = "";
    protected String sigver = "";
    protected String metaver = "";

    protected String key = "";
    protected String hash = "";
    /**
     * In this class timeval is only read by toStringOptions.
     */
    protected String timeval = "CURRENT_TIMESTAMP"; // ts

    /**
     * Null means no filter column, which leaves colval null in go.
     */
    protected MehAccessHelper.MehColumn coltype = null;
    /**
     * No option changes the encoding; it is passed to Charset.forName when the parser is
     * allocated.
     */
    protected String encoding = "ascii";

    /**
     * Flags are AtomicBoolean so setOpt and create can set them through the shared reference.
     */
    protected AtomicBoolean doInsert = new AtomicBoolean(false);
    protected AtomicBoolean doDelete = new AtomicBoolean(false);
    protected AtomicBoolean doCount = new AtomicBoolean(false);
    protected AtomicBoolean doLog = new AtomicBoolean(false);
    protected AtomicBoolean doVerifyPartIdx = new AtomicBoolean(false);
    protected AtomicBoolean doVerifyOrgId = new AtomicBoolean(false);

    /**
     * constructor
     * 
     * @param tmp transaction metadata instance
     * @param db connection parameters
     * @param mtp table metadata
     */
    public MehRecCommand(TransactionMetadataParams tmp, DbParams db, TransactionMetadataParams mtp) {
        super(tmp, db, mtp);
    }

    /**
     * Each call returns a fresh error context.
     */
    public OseErrorContextInterface getErrorContext() {
        return new OseErrorContext();
    }

    /**
     * returns logger instance
     */
    @Override
    public Logger getLog() {
        return log;
    }

    /**
     * perform action
     * 
     * @throws Exception errors
     */
    public void go() throws Exception {
        // A null metadata ends the command quietly; insert and delete return before any table is
        // listed.
        getLog().info(toString());
        TransactionMetadata metadata = getMetadata();
        if (metadata == null) {
            return;
        }

        metadata.logSegmentMetadata(getLog());

        if (doInsert.get()) {
            go_insert(metadata);
            return;
        }

        if (doDelete.get()) {
            go_delete(metadata);
            return;
        }

        List<MehTableParams> tbls = new ArrayList<MehTableParams>();

        // With no acronym or no matching table, every MEH table from meta is processed.
        MehTableParams tbl = meta.findTable(acronym);
        if (tbl != null) {
            System.out.println(acronym + " found table " + tbl.toString());
            tbls.add(tbl);
        } else {
            System.out.println(acronym + " NOT found table ");
            tbls.addAll(meta.getMehTables());
        }

        Object colval = null;
        // colval follows coltype: ORGID parses orgid, so orgid=12 gives Integer 12 and a
        // non-numeric orgid throws; CVERSION uses sigver and ENTITYKEY uses key.
        if (coltype == MehAccessHelper.MehColumn.ORGID) {
            colval = Integer.parseInt(this.orgid);
        } else
            if (coltype == MehAccessHelper.MehColumn.CVERSION) {
                colval = this.sigver;
            } else
                if (coltype == MehAccessHelper.MehColumn.ENTITYKEY) {
                    colval = this.key;
                }

        String note = null;
        // Mode precedence is vfyidx, then vfyorg, then count, then row logging; the note strings
        // are padded to the same width so log lines align.
        if (doVerifyPartIdx.get()) {
            note = "  validating partition indices for ";
        } else
            if (doVerifyOrgId.get()) {
                note = "  validating multiorg ids for ";
            } else
                if (doCount.get()) {
                    note = "    counting rows for ";
                } else {
                    note = "     logging rows for ";
                }

        // The helper is connected once and reused for every table in the loop.
        MehAccessHelper mhelper = connectMehAccessHelper(metadata);

        getLog().info(note + toString());
        getLog().info(note + tbls.toString());

        for (MehTableParams t : tbls) {
            // A given acronym replaces the table name for every table, including the full list
            // used when no table matched.
            String tname = acronym;
            if (StringUtil.isEmpty(tname)) {
                tname = t.getTableName();
            }

            // L00 tables are skipped unless doLTables is set.
            if (t.isL00Table() && !doLTables.get()) {
                continue;
            }

            info(note + t.toString());

            if (doVerifyPartIdx.get()) {
                // Verification errors are logged and the loop moves to the next table, whereas an
                // exception from countRows or logRows leaves go.
                try {
                    int num = mhelper.validatePartitionIndex(tname, segidx, coltype, colval, maxRows, doLog.get(), ascsv.get(), dohex.get());
                    info(num + " rows invalid for " + t.getTableName());
                } catch (Exception e) {
                    log.error(e);
                }
                continue;
            } else
                if (doVerifyOrgId.get()) {
                    metadata.logSorOrgMetadata(getLog());

                    try {
                        int num = mhelper.validateMultiOrgId(tname, segidx, coltype, colval, maxRows, doLog.get(), ascsv.get(), dohex.get());
                        info(num + " rows invalid for " + t.getTableName());
                    } catch (Exception e) {
                        log.error(e);
                    }
                    continue;
                } else
                    if (doCount.get()) {
                        int num = mhelper.countRows(tname, segidx, coltype, colval);
                        info(num + " " + tname + " ");
                        continue;
                    }

            // Reached only when no verify or count flag is set; maxRows caps the rows logged.
            mhelper.logRows(tname, segidx, coltype, colval, maxRows, ascsv.get(), dohex.get());
        }

        getLog().info("");
    }

    /**
     * perform delete, return true if table is impacted
     * 
     * @param metadata metadata
     * @return true if table affected
     * @throws Exception errors
     */
    public boolean go_delete(TransactionMetadata metadata) throws Exception {
        getLog().info("del " + toString());
        return false;
    }

    /**
     * perform insert, return true if table is impacted
     * 
     * @param metadata metadata
     * @return true if table affected
     * @throws Exception errors
     */
    public boolean go_insert(TransactionMetadata metadata) throws Exception {
        getLog().info("ins " + toString());

        // Using &= instead of && runs every check, so each missing value is logged: with acro and
        // sigver missing, two errors are logged and false is returned without connecting.
        boolean allok = true;
        allok &= requireValue("acro", acronym);
        allok &= requireValue("orgkey", orgkey);
        allok &= requireValue("mehkey", key);
        allok &= requireValue("sigver", sigver);
        if (!allok) {
            return false;
        }

        MehAccess meh = connectMehAccess(metadata);
        // The boolean from simulateMehRead is ignored, so true is returned even when no segment
        // definition is found.
        simulateMehRead(meh, metadata, acronym, key, orgkey, metaver, sigver, data, encoding);
        return true;
    }

    /**
     * Logs the option name and returns false when the value is null or empty.
     */
    protected boolean requireValue(String name, String value) {
        if (StringUtil.isEmpty(value)) {
            log.error("value required for " + name);
            return false;
        }
        return true;
    }

    protected void setAcro(String value) {
        this.acronym = value;
    }

    protected void setData(String value) {
        this.data = value;
    }

    /**
     * Setting the key also makes ENTITYKEY the filter column in go.
     */
    protected void setKey(String value) {
        this.coltype = MehAccessHelper.MehColumn.ENTITYKEY; // user wants to query by key
        this.key = value;
    }

    protected void setKeyHash(String value) {
        this.hash = value;
    }

    /**
     * set command options
     * 
     * @param uag utility arguments
     */
    @Override
    public void setOptions(UtilArgs uag) {
        // The four flags are mapped to their options after the superclass options are applied.
        super.setOptions(uag);

        setOpt(uag, "show", "", this.doLog);
        setOpt(uag, "count", "", this.doCount);
        setOpt(uag, "vfyidx", "", this.doVerifyPartIdx);
        setOpt(uag, "vfyorg", "", this.doVerifyOrgId);
    }

    protected void setOrgId(String value) {
        // Selecting by orgid makes go parse the value as an Integer.
        this.coltype = MehAccessHelper.MehColumn.ORGID; // user wants to query by orgid
        this.orgid = value;
    }

    protected void setOrgKey(String value) {
        this.orgkey = value;
    }

    protected void setSegIdx(String value) {
        this.segidx = value;
    }

    protected void setTime(String value) {
        this.timeval = value;
    }

    protected void setVerMeta(String value) {
        this.metaver = value;
    }

    protected void setVerSig(String value) {
        // Also used by simulateMehRead as the signature version written during insert.
        this.coltype = MehAccessHelper.MehColumn.CVERSION; // user wants to query by cversion
        this.sigver = value;
    }

    @Override
    public String toString() {
        // go and go_insert put this text at the start of their log lines.
        return toStringOptions();
    }

    protected String toStringOptions() {
        StringBuilder sb = new StringBuilder();
        sb.append(StringHelper.toStringNameVal("acro", this.acronym));
        sb.append(" ");

        // A null coltype is printed with a null value under the enum's simple name.
        String coltname = null;
        if (coltype != null) {
            coltname = coltype.toString();
        }
        sb.append(StringHelper.toStringNameVal(MehAccessHelper.MehColumn.class.getSimpleName(), coltname));
        sb.append(" ");

        sb.append(StringHelper.toStringNameVal("segidx", this.segidx));
        sb.append(" ");

        sb.append(StringHelper.toStringNameVal("orgid", this.orgid));
        sb.append(" ");

        sb.append(StringHelper.toStringNameVal("orgkey", this.orgkey));
        sb.append(" ");

        sb.append(StringHelper.toStringNameVal("sigver", this.sigver));
        sb.append(" ");

        sb.append(StringHelper.toStringNameVal("metaver", this.metaver));
        sb.append(" ");

        sb.append(StringHelper.toStringNameVal("mehkey", this.key));
        sb.append(" ");

        sb.append(StringHelper.toStringNameVal("hash", this.hash));
        sb.append(" ");

        sb.append(StringHelper.toStringNameVal("upd", this.timeval));
        sb.append(" ");

        // data comes last, so a long value does not push the other fields out of view.
        sb.append(StringHelper.toStringNameVal("data", this.data));
        return sb.toString();
    }
}
