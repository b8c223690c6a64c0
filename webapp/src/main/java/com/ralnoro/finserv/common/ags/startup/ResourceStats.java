package com.ralnoro.finserv.common.ags.startup;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResourceStats implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 6519818934568334436L;

    /** The usc proc count. */
    int uscProcCount;

    /** The saf proc count. */
    int safProcCount;

    /** The active usc proc count. */
    int activeUscProcCount;

    /** The active saf proc count. */
    int activeSafProcCount;

    /** The safer active. */
    boolean saferActive;

    /** The tran writer count. */
    int tranWriterCount;

    /** The active tran writer count. */
    int activeTranWriterCount;

    /** The controller active. */
    boolean controllerActive;

    /** The etl active. */
    boolean etlActive;

    /** The quiesced. */
    boolean quiesced;

    /** The listener host. */
    String listenerHost;

    /** The listener port. */
    int listenerPort;

    /** The active command processors. */
    int activeCommandProcessors;

    /** The usc queue. */
    String uscQueue;

    /** The saf queue. */
    String safQueue;

    /** The reject queue. */
    String rejectQueue;

    /** Gets the usc queue
   * 
   * @return the usc queue
   */
    public String getUscQueue() {
        return this.uscQueue;
    }

    /** Gets the saf queue
   * 
   * @return the saf queue
   */
    public String getSafQueue() {
        return this.safQueue;
    }

    /** Gets the reject queue
   * @return the reject queue
   */
    public String getRejectQueue() {
        return this.rejectQueue;
    }

    /** Gets the usc processors
   *  @return the usc processors
   */
    public int getUscProcessors() {
        return this.uscProcCount;
    }

    /** Gets the saf processors
   * 
   * @return the saf processors
   */
    public int getSafProcessors() {
        return this.safProcCount;
    }

    /** Gets the active usc processors
   * @return the active usc processors
   */
    public int getActiveUscProcessors() {
        return this.quiesced ? 0 : this.activeUscProcCount;
    }

    /**Gets the active saf processors
   * 
   * @return the active saf processors
   */
    public int getActiveSafProcesssors() {
        return this.quiesced ? 0 : this.activeSafProcCount;
    }

    /**Gets the stopped usc processors
   * @return the stopped usc processors
   */
    public int getStoppedUscProcessors() {
        return this.uscProcCount - this.activeUscProcCount;
    }

    /**Gets the stopped saf processors
   * 
   * @return the stopped saf processors
   */
    public int getStoppedSafProcessors() {
        return this.safProcCount - this.activeSafProcCount;
    }

    /**Gets the quieced usc processors
   * 
   * @return the quieced usc processors
   */
    public int getQuiescedUscProcessors() {
        return this.quiesced ? this.activeUscProcCount : 0;
    }

    /**Gets the quieced saf processors
   * @return the quieced saf processors
   */
    public int getQuiescedSafProcessors() {
        return this.quiesced ? this.activeSafProcCount : 0;
    }

    /** Checks if is safer active
   * @return true, if is safer active
   */
    public boolean isSaferActive() {
        return this.saferActive;
    }

    /** Gets the transaction writers
   * @return the transaction writers
   */
    public int getTransactionWriters() {
        return this.tranWriterCount;
    }

    /**Gets the active transaction writers
   * @return the active transaction writers
   */
    public int getActiveTransactionWriters() {
        return this.activeTranWriterCount;
    }

    /**Gets the active command processors
   * 
   * @return the active command processors
   */
    public int getActiveCommandProcessors() {
        return this.activeCommandProcessors;
    }

    /**Checks if is controller active
   * 
   * @return true, if is controller active
   */
    public boolean isControllerActive() {
        return this.controllerActive;
    }

    /**Checks if is etl active
   * 
   * @return true, if is etl active
   */
    public boolean isEtlActive() {
        return this.etlActive;
    }

    /**Checks if is server quiescing
   * @return true, if is server quiescing
   */
    public boolean isServerQuiescing() {
        return this.quiesced;
    }

    /** Gets the controller host
   * 
   * @return the controller host
   */
    public String getControllerHost() {
        return listenerHost;
    }

    /** Gets the controller port
   * 
   * @return the controller port
   */
    public int getControllerPort() {
        return listenerPort;
    }

    /** Sets the usc proc count
   * 
   * @param uscProcCount
   */
    public void setUscProcCount(int uscProcCount) {
        this.uscProcCount = uscProcCount;
    }

    /** Sets the saf proc count
   * 
   * @param safProcCount
   */
    public void setSafProcCount(int safProcCount) {
        this.safProcCount = safProcCount;
    }

    /** Sets the active usc proc count
   * 
   * @param activeUscProcCount
   */
    public void setActiveUscProcCount(int activeUscProcCount) {
        this.activeUscProcCount = activeUscProcCount;
    }

    /** Sets the active saf proc count
   * 
   * @param activeSafProcCount
   */
    public void setActiveSafProcCount(int activeSafProcCount) {
        this.activeSafProcCount = activeSafProcCount;
    }

    /**Sets the safer active
   * @param saferActive
   */
    public void setSaferActive(boolean saferActive) {
        this.saferActive = saferActive;
    }

    /** Sets the tran writer count
   * @param tranWriterCount
   */
    public void setTranWriterCount(int tranWriterCount) {
        this.tranWriterCount = tranWriterCount;
    }

    /** Sets the active tran writer count
   * @param activeTranWriterCount
   */
    public void setActiveTranWriterCount(int activeTranWriterCount) {
        this.activeTranWriterCount = activeTranWriterCount;
    }

    /**Sets the controller active
   * @param controllerActive
   */
    public void setControllerActive(boolean controllerActive) {
        this.controllerActive = controllerActive;
    }

    /** Sets the etl active
   * @param etlActive
   */
    public void setEtlActive(boolean etlActive) {
        this.etlActive = etlActive;
    }

    /**Sets the quiesced
   * @param quiesced
   */
    public void setQuiesced(boolean quiesced) {
        this.quiesced = quiesced;
    }

    /**Sets the listener host
   * @param listenerHost
   */
    public void setListenerHost(String listenerHost) {
        this.listenerHost = listenerHost;
    }

    /**Sets the listener port
   * 
   * @param listenerPort
   */
    public void setListenerPort(int listenerPort) {
        this.listenerPort = listenerPort;
    }

    /**Sets the active command processors
   * @param activeCommandProcessors
   */
    public void setActiveCommandProcessors(int activeCommandProcessors) {
        this.activeCommandProcessors = activeCommandProcessors;
    }

    /**Sets the usc queue
   * @param uscQueue
   */
    public void setUscQueue(String uscQueue) {
        this.uscQueue = uscQueue;
    }

    /** Sets the saf queue
   * @param safQueue
   */
    public void setSafQueue(String safQueue) {
        this.safQueue = safQueue;
    }

    /** Sets the reject queue
   * @param rejectQueue
   */
    public void setRejectQueue(String rejectQueue) {
        this.rejectQueue = rejectQueue;
    }

    /** To string
   * 
   * @return the string
   */
    public String toString() {
        SimpleDateFormat dt = new SimpleDateFormat("ddMMMyyyy HH:mm:ss z");

        return toString(dt);
    }

    /**To string
   *
   * @param dt
   * @return the string
   */
    public String toString(SimpleDateFormat dt) {
        StringBuffer buf = new StringBuffer();
        if (isControllerActive()) {
            buf.append(dt.format(new Date()) + " The Alert Engine controller is active at " + getControllerHost() + " on port " + getControllerPort() + "\n");
        } else {
            buf.append(dt.format(new Date()) + " The Alert Engine listener is not active" + "\n");
        }
        if (isSaferActive()) {
            buf.append(dt.format(new Date()) + " The Alert Engine message SAF is active" + "\n");
        } else {
            buf.append(dt.format(new Date()) + " The Alert Engine message SAF is not active" + "\n");
        }
        if (isServerQuiescing()) {
            buf.append(dt.format(new Date()) + " The Alert Engine message processors are in quiesce mode\n");
        } else {
            buf.append(dt.format(new Date()) + " The Alert Engine has " + getUscProcessors() + " usc processors, " + getActiveUscProcessors() + " active, "
                    + getStoppedUscProcessors() + " stopped " + "\n");
            buf.append(dt.format(new Date()) + " The Alert Engine has " + getSafProcessors() + " saf processors, " + getActiveSafProcesssors()
                    + " active, " + getStoppedSafProcessors() + " stopped " + "\n");
        }
        buf.append(dt.format(new Date()) + " The Alert Engine has " + getTransactionWriters() + " transaction writers, " + getActiveTransactionWriters() + " active\n");
        buf.append(dt.format(new Date()) + " The Alert Engine has " + getActiveCommandProcessors() + " command processors active\n");
        if (isEtlActive()) {
            buf.append(dt.format(new Date()) + " The Alert Engine ETL processing has been enabled\n");
        } else {
            buf.append(dt.format(new Date()) + " The Alert Engine ETL processing has been disabled\n");
        }
        return buf.toString();
    }

}
