package com.ralnoro.finserv.creditfraud.bpi;

/**
 * Components stopped from BPI implement this. An object is not used after shutdown.
 */
public interface Stoppable {
   
    /**
     * Shut down this object. Once the method is invoked, other methods should
     * not be called on this object.
     */
    public abstract void shutdown();

}
