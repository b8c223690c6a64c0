package com.ralnoro.finserv.common.ags.startup;

public interface CommandHandler {

    /**
     * Handles a Controller command request
     * 
     * @param args Command arguments
     * @param controller Server Instance that received the command
     * @return Optional response data being returned to the calling client
     * @throws Exception Occurs if unable to process the command request successfully
     */
    public abstract Object processCommand(String[] args, Object controller) throws Exception;

    /**
     * Indicates whether the AgsCommand requires an active SAS Session or not
     * 
     * @return Indicator as to whether a SAS Session is needed or not
     */
    public abstract boolean isSorNeeded();

    /**
     * Indicates whether the AgsCommand requires an active RH Database connect ion pool or not
     * 
     * @return Indicator as to whether a RH Database Connection Pool is needed or not
     */
    public abstract boolean isRhNeeded();
}
