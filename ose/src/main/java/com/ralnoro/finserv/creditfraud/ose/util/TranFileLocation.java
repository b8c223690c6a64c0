/*
 * Keeps the reading position within a transaction file, as a transaction number and byte offset,
 * in a properties file stored beside that file. load must be called before delete or saveLocation,
 * because it alone records which properties file to use. load also fills the position from that
 * file when the file exists. Otherwise the position comes from setLocation. The two getters report
 * -1 while no position is held.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.InstanceTracer;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionLocationData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class TranFileLocation extends InstanceTracer {
    
    private static final Logger log = Logger.getLogger(TranFileLocation.class);

    private static final String COMMENTS = "TranFileLocation";

    /**
     * Current position. It is null until load finds a properties file or setLocation is called.
     */
    private final AtomicReference<TransactionLocationData> fileloc;
    /**
     * Properties file path, set only by load.
     */
    private final AtomicReference<File> fileprops;
    /**
     * Keeps every key loaded from the file, so saveLocation writes any extra keys back along with
     * its own three.
     */
    private final Properties javaprops;
    private final File tranFile;

    public TranFileLocation(OseErrorContextInterface ec, File file) {
        super(ec);
        fileloc = new AtomicReference<TransactionLocationData>();
        fileprops = new AtomicReference<File>(); 
        javaprops = new Properties();
        tranFile = file;
    }

    /**
     * Dereferences the path that load records, so load must have run first. Returns false when the
     * file does not exist.
     */
    public boolean delete() {
        File lfileprops = this.fileprops.get();
        boolean rc = false;
        if (lfileprops.exists()) {
            rc = lfileprops.delete();
            if (isTraceInstance()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Return code from propertiesFile.delete() is " +rc);
                sb.append(" ");
                sb.append(this.toString());
                TraceHelper.trace(log, sb.toString());
            }
        }
        return rc;
    }

    /**
     * Returns -1 when no position is held. The same applies to getTransactionOffset.
     */
    public synchronized long getTransactionNumber() {
        TransactionLocationData loc = this.fileloc.get();
        if (loc != null) return loc.tranNum.get();
        return -1;
    }


    public synchronized long getTransactionOffset() {
        TransactionLocationData loc = this.fileloc.get();
        if (loc != null)
            return loc.tranByteOffset.get();
        return -1;
    }


    /**
     * Throws IOException when there is no transaction file or it has no parent directory, because
     * the properties file is placed in that directory.
     */
    public void load() throws IOException {
        if (this.tranFile == null) {
            String errmsg = "";
            log.warn(errmsg);
            throw new java.io.IOException(errmsg);
        } 
        File parentDir = this.tranFile.getParentFile();
        traceInit(log,"parentDir="+parentDir);
        if (parentDir == null) {
            String errmsg = "";
            log.warn(errmsg);
            throw new java.io.IOException(errmsg);
        }
        // The location is kept in "<transaction file name>.properties" beside the transaction file
        String tfname = this.tranFile.getName();
        String pfname = (tfname+".properties");
        // For example, a transaction file /data/tx.dat gives /data/tx.dat.properties.
        File propertiesFile = new File(parentDir, pfname);
        this.fileprops.set(propertiesFile);
        // A missing properties file is not an error. The position stays as it was, and the next
        // saveLocation creates the file.
        if (propertiesFile.exists()) {
            InputStream in = new FileInputStream(propertiesFile);
            this.javaprops.clear();
            this.javaprops.load(in);
            in.close();
            traceInit(log,this.javaprops.size()+" properties loaded");
            TransactionLocationData loc = new TransactionLocationData();
            String tns = this.javaprops.getProperty("tranNum");
            try {
                // A missing key yields null, which Long.parseLong also rejects with
                // NumberFormatException. The error is logged and the field is left unset by this
                // code, and the same applies to tranByteOffset.
                long lval = Long.parseLong(tns);
                loc.tranNum.set(lval);
            } catch (NumberFormatException e) {
                log.warn(e);
            }
            String ofs = this.javaprops.getProperty("tranByteOffset");
            try {
                long lval = Long.parseLong(ofs);
                loc.tranByteOffset.set(lval);
            } catch (NumberFormatException e) {
                log.warn(e);
            }
            // The new position replaces any earlier one, even if one or both values failed to
            // parse.
            this.fileloc.set(loc);
            in.close();
        }
        traceInit(log,getClass().getCanonicalName()+" loaded as "+this.toString());
    }


    /**
     * Returns without writing when there is no transaction file. Otherwise it requires that a
     * position is set and that load has recorded the properties path.
     */
    public void saveLocation() throws IOException {
        TransactionLocationData loc = this.fileloc.get();
        File lpropFile =  this.tranFile;
        if (lpropFile == null) return;
        String tfn = loc.fileName;
        String tns = loc.tranNum.toString();
        String bof = loc.tranByteOffset.toString();
        if (StringUtil.isEmpty(tfn)) {
            
        }
        if (StringUtil.isEmpty(tns)) {
            
        }
        if (StringUtil.isEmpty(bof)) {
            
        }
        // The file name and the string forms of the two counters overwrite these keys and leave
        // other loaded keys in place.
        this.javaprops.setProperty("tranFile", tfn);
        this.javaprops.setProperty("tranNum", tns);
        this.javaprops.setProperty("tranByteOffset", bof);
        String comments = COMMENTS;
        // The position's info0 text becomes the file's header comment when it is present, and the
        // class name is used otherwise.
        if (!StringUtil.isEmpty(loc.info0)) {
            comments = loc.info0;
        }
        File lfileprops = this.fileprops.get();
        OutputStream fos = new FileOutputStream(lfileprops);
        this.javaprops.store(fos, comments);
        fos.flush();
        fos.close();
    }


    /**
     * Replaces the held position. It is written to disk only by a later saveLocation.
     */
    public void setLocation(TransactionLocationData loc) {
        this.fileloc.set(loc);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        TransactionLocationData loc = this.fileloc.get();
        if (loc != null) sb.append(loc.toString());
        return sb.toString();
    }
}
