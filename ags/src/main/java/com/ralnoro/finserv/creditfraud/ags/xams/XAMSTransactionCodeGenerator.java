/*
 * Configures the base transaction code generator for XAMS. Its init reads the transaction types
 * from the SOR database and maps each acronym to its rh table. It then runs the inherited query
 * generation, writing into the folder named by the codegenFolder system property.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.creditfraud.ags.codegen.TransactionCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates the code for the XAMS rh transaction tables.
 *
 */
public class XAMSTransactionCodeGenerator extends TransactionCodeGenerator {

    public XAMSTransactionCodeGenerator(BaseDao dao) {
        super(dao);
    }

    @Override
    protected void init() {

        rhconn = ServiceFactory.getThreadLocalConnection("rh");
        sorconn = ServiceFactory.getThreadLocalConnection("sor");

        log.info("Begin xams transaction table code generation");

        outputFolder = System.getProperty("codegenFolder");

        rhTranMap = new HashMap<String, String>();
        List<Map<String, Object>> tranTypes = _dao.retrieveList("getTranTypes", new HashMap(), sorconn);
        for (Map<String, Object> map : tranTypes) {
            String acronym = (String) map.get("TRANSACTION_ACRONYM");
            String sorTable = (String) map.get("SOR_TABLE_NAME");
            String rhTable = (String) map.get("RH_TABLE_NAME");
            // Each row adds two entries: the raw acronym to the raw rh table, and a trimmed _vxx
            // pair. For example, acronym "AUTH " with table "RH_AUTH" gives "AUTH " to "RH_AUTH"
            // and "AUTH_vxx" to "RH_AUTH_vxx". A null acronym or table fails at trim.
            rhTranMap.put(acronym, rhTable);
            rhTranMap.put(acronym.trim() + "_vxx", rhTable.trim() + "_vxx");
        }

        try {
            generateRhTranQueries();
        }
        catch (Throwable e) {
            throw new RuntimeException("Fatal error: Unable to code generate rh tranasaction tables", e);
        }

        log.info("End transaction table code generation");
    }

    @Override
    protected List<String> getRhSequenceCols() {
        List<String> sequenceCols = new ArrayList<String>();
        // no sequence columns
        return sequenceCols;
    }

    public static void main(String[] args) throws Exception {
        testCodeGen();
    }

}
