/*
 * Adds metadata support to the database command base. It keeps the transaction metadata params it
 * is given, loads the TransactionMetadata they describe the first time it is needed, and reads the
 * hex, csv and lnn flags and the all option. Subclasses call setOptions before working, and call
 * getMetadata when they need MEH table definitions.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.dao.DbConnector;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehTableParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractDbMetaCommand extends AbstractDbCommand {


  /**
   * tmp becomes metaParams and is also registered through addParamSet, mtp goes to the superclass
   * constructor, and db is stored straight into _params.
   */
  public AbstractDbMetaCommand(TransactionMetadataParams tmp, DbParams db, TransactionMetadataParams mtp) {
    super(mtp);
    _params = db;
    this.metaParams = tmp;
    addParamSet(tmp);
  }

  final TransactionMetadataParams	metaParams;
  TransactionMetadata			meta					= null;

  DbConnector				connector				= null;
  int					maxRows					= 20;

  // /////////// parameters

  AtomicBoolean				ascsv					= new AtomicBoolean(false);
  AtomicBoolean				dohex					= new AtomicBoolean(true);
  AtomicBoolean				doLTables				= new AtomicBoolean(false);



  /**
   * Loads the metadata lazily under the instance lock, so concurrent callers share one load; a
   * null result is not cached, so each later call retries the load and warns again.
   */
  public synchronized TransactionMetadata getMetadata() {
    if (this.meta == null) {
      this.meta = TestDataFactory.getMetadata(getErrorContext(), this.metaParams, getEncoding());
    }
    if (this.meta == null) {
      this.getLog().warn("no metadata is available ");
    } else if (this.isTraceInstance()) {
      this.meta.logOrgMetadata(getLog());
    }
    return this.meta;
  }

  @Override
  public void setOptions(UtilArgs uag) {
    super.setOptions(uag);
    setTransactionMetadataOptions(metaParams, uag);
    setOpt(uag, "hex", "", dohex);
    setOpt(uag, "csv", "", ascsv);
    setOpt(uag, "lnn", "", doLTables);
    // The all option replaces the default row limit of 20 with 0.
    if (uag.hasOpt("all")) {
      maxRows = 0;
    }
  }

}
