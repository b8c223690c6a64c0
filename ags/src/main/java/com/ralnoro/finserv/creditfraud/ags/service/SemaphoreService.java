package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Insert/Update/Delete method for the Semaphores
 * 
 */
public class SemaphoreService extends BaseService
{
    private static final Logger log = LogManager.getLogger(SemaphoreService.class, LogManager.LogComponent.DBACCESS);

    public static final String BEAN_NAME = "agsSemaphoreService";

    private String dbType;        

    public void init()
    {
        // The SOR engine name becomes a suffix that selects the database-specific insert, update
        // and replace statements. init must run before those methods.
        this.dbType = Controller.getProperties().getSorEngine();
    }

    /**
     * Inserts a new record into AGS_SEMAPHORE.
     * 
     * Failures, e.g. because the record already exists, are logged and reported
     * by the return value.
     * 
     * @param sem FcmSemaphore populated with the new record data values.
     * @return boolean indicating whether the insert was successful.
     */
    public boolean insertSemaphore(FcmSemaphore sem)
    {
    	boolean inserted = false;
        try
        {
            Connection sorConn = ServiceFactory.getThreadLocalConnection("sor");
            // A duplicate row makes this throw. Callers can treat true as "this call created the
            // semaphore" and false as "it already existed or the insert failed".
            _dao.create("insertAgsSemaphore_" + dbType, sem, sorConn, true);
            inserted = true;
        }
        catch ( Exception ex )
        {
            log.info("Unable to create AGS Master Semaphore.  This might not be an error if the semaphore already exists.", ex);
        }

        return inserted;
    }

    /**
     * Updates the existing row in AGS_SEMAPHORE.
     * 
     * If force is true, the replace command is used instead of the update command.
     * The command name is suffixed with the SOR database type.
     * 
     * @param sem FcmSemaphore populated with new values for the existing row.
     * @param force boolean option to replace the semaphore instead of updating it.
     * @return boolean - true if the update was successful, false if it failed with a data access error
     */
    public boolean updateSemaphore(FcmSemaphore sem, boolean force)
    {
    	boolean updated = false;

        // For example, with force set the command is "replaceAgsSemaphore_" followed by the engine
        // name.
        String daoCommandString = "updateAgsSemaphore";
    	if (force)
    	{
    		daoCommandString = "replaceAgsSemaphore";
    	}
    	daoCommandString += "_" + dbType;

    	try
    	{
    		Connection sorConn = ServiceFactory.getThreadLocalConnection("sor");
    		_dao.update(daoCommandString, sem, sorConn, true);
    		updated = true;
    	}
		catch ( DataAccessRuntimeException dare )
		{
			log.info("Exception udating AGS Master Semaphore with option force = " + force, dare);
		}

        return updated;
    }

    /**
     * Delete the existing row in AGS_SEMAPHORE if it exists
	 * @param sem FcmSemaphore populated with the new record data values.
	 * @return boolean indicating whether the delete was successful.
	 */
    public boolean deleteSemaphore(FcmSemaphore sem)
    {
    	boolean deleted = false;
    	try
    	{
    		Connection sorConn = ServiceFactory.getThreadLocalConnection("sor");
    		// Unlike insert and update, the delete command carries no database suffix.
    		_dao.update("deleteAgsSemaphore", sem, sorConn, true);
    		deleted = true;
    	}
		catch ( Exception ex )
		{
			log.info("Exception deleting the master/slave semaphore", ex);
		}

        return deleted;
    }
    
    public FcmSemaphore getSemaphore(String semaphoreName)
    {
    	// Null means either no row or a failed query. Callers cannot tell the two apart.
    	FcmSemaphore sem = null;

        try
        {
	        Connection sorConn = ServiceFactory.getThreadLocalConnection("sor");
	        sem = (FcmSemaphore)_dao.retrieve("queryAgsSemaphore", semaphoreName, sorConn, true);
        }
		catch ( DataAccessRuntimeException dre )
		{
			log.info("Exception getting the AGS Master Semaphore", dre);
		}

        return sem;
    }
 
    /**
     * Relies on ServiceFactory's PropertyHelper being initialised. The semaphore value records the
     * instance that created it.
     */
    public static FcmSemaphore createNewSemaphore(String semaphoreName, String semaphoreDescription)
    {
    	FcmSemaphore sem = new FcmSemaphore();
        sem.setCreateUser(Controller.getProperties().getUserId());
		sem.setSemaphoreName(semaphoreName);
		sem.setSemaphoreDescription(semaphoreDescription);
		sem.setSemaphoreValue(ServiceFactory.getInstance().getPropertyHelper().getAgsInstance());

		return sem;
    }
    
    public static FcmSemaphore createNewHighlightSemaphore()
    {
        return createNewSemaphore("ags_highlights_active_semaphore", "Ags semaphore to indicate highlight processing active");
    }
    
    public static FcmSemaphore createNewMasterSlaveSemaphore()
    {
        return createNewSemaphore("ags_master_semaphore", "Ags semaphore to indicate which AGS instance is master");
    }
}
