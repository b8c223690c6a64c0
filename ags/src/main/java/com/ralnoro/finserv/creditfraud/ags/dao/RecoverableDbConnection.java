/*
 * Keeps one JDBC connection from a BaseDataSource usable by testing it with the data source's
 * validation query and replacing it on a separate thread when the test fails.
 * checkAndRestoreConnection closes and discards the current connection, starts a
 * ConnectionRecovery, waits up to 5000 ms for it, then tests again. _conLock guards the swap of
 * _con between that thread and the caller, and _lastKnownError keeps the text of the most recent
 * failure for callers to report.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class RecoverableDbConnection 
{
    private static final Logger log = LogManager
    .getLogger(RecoverableDbConnection.class, LogManager.LogComponent.DBACCESS);
    

    Connection _con;
    
    BaseDataSource _ds;
    String _lastKnownError;
    /**
     * Guards the close-and-clear in ConnectionRecovery's constructor and the assignment in its run
     * method; getConnection and setConnection do not take it.
     */
    final Object _conLock = new Object();
    
    RecoverableDbConnection(BaseDataSource ds)
    {
        _ds = ds;
        // _con starts null, so construction always runs a recovery and may leave _con null if no
        // connection arrives within the wait.
        checkAndRestoreConnection();
    }
    
    public BaseDataSource getDataSource()
    {
        return _ds;
    }
    
    public Connection getConnection()
    {
      return _con;
    }

    void setConnection(Connection con)
    {
        _con = con;
    }
    
    public String getLastKnownError()
    {
        return _lastKnownError;
    }
    
    public void close()
    {
        try 
        {
            if (_con != null)
            {
                _con.close();
            }
        } 
        catch (Exception e) 
        {
          // ignore close failure
        }
    }
    
    public synchronized boolean checkAndRestoreConnection()
    {
        return checkAndRestoreConnection(false);
    }
    
    public synchronized boolean checkAndRestoreConnection( boolean supressErrors)
    {
        if (checkConnection())
        {
            return true;
        }    

        // Creating ConnectionRecovery sets _con to null before the thread starts; the previous
        // connection is closed.
        ConnectionRecovery cr = new ConnectionRecovery(this);
        Thread t = new Thread(cr);
        t.start();
        try
        {
            // Waits at most 5000 ms. If the recovery thread is still getting a connection, the
            // check below sees null and returns false; the thread may set _con later, so a later
            // check can succeed.
            t.join(5000);
        }
        catch (Throwable e)
        {
            // supressErrors mutes only the message for an interrupted wait; failures in
            // checkConnection and in the recovery thread are still recorded.
            if (!supressErrors)
            {
                _lastKnownError = "Error restoring connection  to "
                                + _ds.getDataStore() + " " + e.getMessage();
                log.warn(_lastKnownError);
            }
        }
        
        return checkConnection();
    }
    
    /**
     * Returns false at once when there is no connection. Otherwise any exception from preparing or
     * running the validation query counts as a failed check and sets _lastKnownError.
     */
    public boolean checkConnection()
    {
        if (_con == null)
            return false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;
        
        boolean rval = false;
        try
        {
            String sql = _ds.getConnectionValidationQuery();
            ps =_con.prepareStatement(sql);
            rs = ps.executeQuery();
            rval = true;
        }
        catch (Exception e)
        {
            _lastKnownError = "Unable to connect to "
                            + _ds.getDataStore() + " " + e.getMessage(); 
            rval = false;
        }
        finally
        {
            try
            {
                if (_con != null)
                {
                    // The data source turns auto-commit off, so this commit ends the transaction
                    // the validation query opened; failures here are ignored and do not change the
                    // result.
                    _con.commit();
                }
                if (ps != null)
                {
                    ps.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
                if (con != null)
                {
                    con.close();
                }
            }
            catch (Exception e)
            {
                // ignore cleanup failure
            }
        }    
        
        return rval;
    }
    

    private static class ConnectionRecovery implements Runnable
    {
        RecoverableDbConnection _rdb;
        
        public ConnectionRecovery(RecoverableDbConnection rdb)
        {
            _rdb = rdb;
            // Clearing _con before the thread starts means a caller reading getConnection during
            // recovery sees null rather than the failed connection.
            synchronized (_rdb._conLock)
            {
                _rdb.close();
                _rdb._con = null;
            }
        }
        
        public void run()
        {
            try
            {
                // Sets _con from this thread unless another recovery already did. A failure is
                // recorded in _lastKnownError and logged.
                Connection con = _rdb._ds.getConnection();
                synchronized (_rdb._conLock)
                {
                    // If _con was already set by another recovery, the new connection is closed
                    // instead of replacing it, so only one stays open.
                    if (_rdb._con == null)
                    {
                        _rdb._con = con;
                    }
                    else if (con != null)
                    {
                        try
                        {
                            con.close();
                        }
                        catch (Exception e)
                        {
                            // ignore close failure
                        }
                    }
                }
            } 
            catch (Throwable t)
            {
                _rdb._lastKnownError = "Unable to get connection to "
                                + _rdb._ds.getDataStore() + " " + t.getMessage();
                log.error(_rdb._lastKnownError);
            }
        }
        
    }
}
