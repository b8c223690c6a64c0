package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.service.FcmSemaphore;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.service.SemaphoreService;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Used to determine whether this instance of AGS can "become" the
 * master instance.
 * This class uses the master/slave semaphore table in the SOR.
 */
public class MasterSlaveChecker implements Runnable {

    private static MasterSlaveChecker instance;

    private static Logger log = LogManager.getLogger(MasterSlaveChecker.class, LogManager.LogComponent.UTIL);

    private BaseDataSource sorDs;
    private SemaphoreService msService;
    private Date lastTimeUpdated;
    private String lastMaster;
    private String agsInstance;
    private String agsUser;
    private long sleepTime; // in milliseconds
    private long maxLoopsOnError = 10;
    private volatile boolean shutdown = false;
    private int loopControlCounter;

    private RecoverableDbConnection sorRecoverableConn;

    /**
     * The check interval defaults to 60 seconds, giving a sleepTime of 60000 ms. The
     * consecutive-error limit defaults to 10.
     */
    public MasterSlaveChecker() throws ServiceException {
        PropertyHelper ph = ServiceFactory.getInstance().getPropertyHelper();
        agsInstance = ph.getAgsInstance();
        agsUser = Controller.getProperties().getUserId();
        sleepTime = ph.getNumericProperty("ags_master_slave_check_time_seconds", 60L) * 1000;
        maxLoopsOnError = ph.getNumericProperty("ags_max_errors_master_slave_check", 10L);
        msService = ServiceFactory.getInstance().getSemaphoreService();
    }

    /**
     * Lazily created, one per JVM; synchronized so concurrent callers never build two checkers.
     */
    public static synchronized MasterSlaveChecker getInstance() throws ServiceException {
        if (instance == null) {
            instance = new MasterSlaveChecker();
        }
        return instance;
    }

    public void shutdown() {
        shutdown = true;
    }

    /**
     * Each pass refreshes the SOR connection and reads the master semaphore. It then inserts it,
     * refreshes it as master, or watches the current master and takes over when that master stops
     * updating.
     */
    public void run() {
        sorDs = ServiceFactory.getInstance().getDataSource("sor");
        if (sorDs == null) {
            log.error("Missing SOR Data Source");
            // Without the SOR there is no semaphore to arbitrate with, so the thread ends here.
            throw new RuntimeException("Missing SOR Data Source");
        }
        sorRecoverableConn = sorDs.getRecoverableDbConnection();
        try {
            while (!shutdown) {
                sorRecoverableConn.checkAndRestoreConnection();
                // The semaphore service is handed this thread's restored connection before every
                // read and write.
                ServiceFactory.setThreadLocalConnection(sorRecoverableConn.getConnection(), "sor");
                FcmSemaphore sem = msService.getSemaphore("ags_master_semaphore");
                if (sem == null) {
                    // table is empty - we should insert
                    sem = SemaphoreService.createNewMasterSlaveSemaphore();
                    boolean inserted = msService.insertSemaphore(sem);
                    if (!inserted) {
                        // loopControlCounter counts consecutive failures across all three write
                        // paths. Any successful write resets it to 0.
                        loopControlCounter++;
                        if (loopControlCounter > maxLoopsOnError) {
                            log.error("Unable to insert semaphore into DB");
                            throw new RuntimeException("Too many retries inserting semaphore into DB");
                        }
                        // The continue skips the sleep, so the next attempt starts at once.
                        continue; // don't try to do anything. If we can't update the DB, we probably
                        // whoever else is updating it is most likely successful, that we won't be.
                    } else {
                        // We are currently the master
                        Controller.setMaster(true);
                        loopControlCounter = 0;
                        // Clearing lastMaster means that if this instance later loses the
                        // semaphore, its first sighting of the new master only sets a baseline.
                        lastMaster = null;
                    }
                } else if (sem.getSemaphoreValue().equals(agsInstance)) {
                    // current instance is the master
                    // additional check is to ensure that the value is the actual
                    // machine - in case another slave server tries to be
                    // a master
                    sem.setLstUpdtUser(agsUser);
                    // The refreshed timestamp is what slaves compare on each pass; a master that
                    // stops refreshing becomes eligible for takeover.
                    sem.setLstUpdtTimestamp(Calendar.getInstance().getTime());
                    boolean updated = msService.updateSemaphore(sem, false);
                    if (!updated) {
                        loopControlCounter++;
                        if (loopControlCounter > maxLoopsOnError) {
                            log.error("Unable to update timestamp in DB");
                            Controller.setMaster(false);
                            throw new RuntimeException("Too many retries updating timestamp on semaphore");
                        }
                        if (!shutdown) {
                            try {
                                Thread.sleep(sleepTime - 11000);   // in milliseconds
                            } catch (InterruptedException ie) {
                            }
                        }
                        continue; // don't try to do anything. If we can't update the DB, whoever
                        // else is updating it is most likely successful, that we won't be.
                    } else {
                        loopControlCounter = 0;
                        Controller.setMaster(true);
                        loopControlCounter = 0;
                    }
                } else {
                    // another instance is the master
                    Controller.setMaster(false);
                    // The first sighting of another master only records its id and timestamp;
                    // takeover needs an unchanged timestamp on a later pass.
                    if (lastMaster == null) {
                        // first check
                        lastMaster = sem.getSemaphoreValue();
                        // The create timestamp stands in when the semaphore has never been
                        // updated.
                        lastTimeUpdated = sem.getLstUpdtTimestamp();
                        if (lastTimeUpdated == null) {
                            lastTimeUpdated = sem.getCreateTimestamp();
                        }
                    } else {
                        // If a different instance now holds the semaphore, the baseline is reset
                        // to that instance.
                        if (lastMaster.equals(sem.getSemaphoreValue())) {
                            // master value hasn't changed, check the updated timestamp
                            if (!lastTimeUpdated.equals(sem.getLstUpdtTimestamp() != null ? sem.getLstUpdtTimestamp() : sem.getCreateTimestamp())) {
                                // The master refreshed since the last pass, so only the baseline
                                // moves forward.
                                lastTimeUpdated = sem.getLstUpdtTimestamp() != null ? sem.getLstUpdtTimestamp() : sem.getCreateTimestamp();
                            } else {
                                // no change since the last check - try to become the master
                                sem = SemaphoreService.createNewMasterSlaveSemaphore(); // use current date and cur instance
                                sem.setLstUpdtUser(agsUser);
                                // A takeover needs the same master with the same timestamp on two
                                // consecutive passes, at least one sleep interval apart.
                                boolean updated = msService.updateSemaphore(sem, true);
                                if (!updated) {
                                    loopControlCounter++;
                                    if (loopControlCounter > maxLoopsOnError) {
                                        log.error("Unable to update semaphore to become master in DB");
                                        throw new RuntimeException("Too many retries trying to become Master");
                                    }
                                    continue; // don't try to do anything. If we can't update the DB, whoever
                                    // else is updating it is most likely successful, that we won't be.
                                } else {
                                    // we became the master
                                    Controller.setMaster(true);
                                    lastMaster = null;
                                    loopControlCounter = 0;
                                }
                            }
                        } else {
                            // another instance just became the master
                            lastMaster = sem.getSemaphoreValue();
                            lastTimeUpdated = sem.getLstUpdtTimestamp() != null ? sem.getLstUpdtTimestamp() : sem.getCreateTimestamp();
                        }
                    }
                }
                if (!shutdown) {
                    // shorten the sleep by 11 seconds while master so the semaphore is refreshed ahead of the slaves' checks
                    int sleepAdj = 0;
                    if (Controller.isMaster()) {
                        sleepAdj = 11000;
                    }
                    try {
                        // With the 60-second default, the master sleeps 49000 ms and slaves sleep
                        // 60000 ms.
                        Thread.sleep(sleepTime - sleepAdj);   // in milliseconds
                    } catch (InterruptedException ie) {
                    }
                }
            }
            // Reached only when the loop ends through shutdown; a thrown RuntimeException skips
            // this and goes straight to closing the connection.
            relinquishMaster();
        } finally {
            // The connection is closed on every exit, whether normal or thrown.
            if (sorRecoverableConn != null) {
                try {
                    sorRecoverableConn.close();
                } catch (Exception ex) {
                    log.info("Error closing connection", ex);
                }
            }
        }
    }

    private void relinquishMaster() {
        if (Controller.isMaster()) {
            try {
                // The semaphore is removed only if this instance is master, so others can take
                // over without waiting out a stale timestamp.
                FcmSemaphore sem = SemaphoreService.createNewMasterSlaveSemaphore(); // use current date and cur instance
                msService.deleteSemaphore(sem);
            } catch (Exception ex) {
                log.warn("Error removing master semaphore from DB", ex);
            }
        }
    }

}
