package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InstanceTraceInterface;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.sql.SQLException;

/**
 * Per-connection database contract used by the engine: connection lifecycle, transaction ids, and
 * reading, locking and writing the rows of a transaction.
 */
public interface MehInterface {

    /**
     * close all resources held by connection
     */
    void close();

    /**
     * commit all pending changes
     * 
     * @throws SQLException
     *             - exception propagated from all JDBC calls
     */
    void commit() throws SQLException;

    /**
     * open connection, create resources
     * 
     * @throws SQLException
     *             - exception propagated from all JDBC calls
     */
    void connect() throws SQLException;

    /**
     * Discard all pending changes since the last commit.
     */
    void rollback() throws SQLException;

    /**
     * get next transaction id, these values will be increasing and unique
     * but not necessarily sequential
     * 
     * @param t
     *            (Instance Trace Interface)
     * @return tranid
     * @throws SQLException
     *             - exception propagated from all JDBC calls
     */
    Long getNextTranId(InstanceTraceInterface t) throws SQLException;

    /**
     * Log information about the connected database.
     */
    void logDbInfo() throws SQLException;

    /**
     * read rows
     * 
     * @param parser
     *            - transaction
     * @param trace
     *            - instance trace
     * @param iteration
     *            - iteration
     * @param ascsv
     *            - csv output
     * @param ohex
     *            - display ohex dump
     * @return row count
     * @throws SQLException
     *             - exception propagated from all JDBC calls
     */
    int mehRead(TransactionParser parser, InstanceTraceInterface trace, Constants.OseIteration iteration, boolean ascsv, boolean ohex) throws OseCodedException, SQLException;

    /**
     * select for update
     * @param parser - transaction
     * @param trace - instance trace
     * @param iteration - iteration
     * @param ascsv - csv output
     * @param ohex - display ohex dump
     * @return row count
     * @throws SQLException - exception propagated from all JDBC calls
     */
    int mehSelectForUpdate(TransactionParser parser, InstanceTraceInterface trace, Constants.OseIteration iteration, boolean ascsv, boolean ohex) throws OseCodedException, SQLException;
    
    /**
     * write rows
     * 
     * @param parser
     *            - transaction
     * @param trace
     *            - instance trace
     * @param ascsv
     *            - csv output
     * @param ohex
     *            - display ohex dump
     * @return row count
     * @throws SQLException
     *             - exception propagated from all JDBC calls
     */
    int mehWrite(TransactionParser parser, InstanceTraceInterface trace, boolean ascsv, boolean ohex) throws OseCodedException, SQLException;

}
