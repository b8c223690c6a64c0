/*
 * Declares the schedule and stop calls each implementing timer manager provides.
 */
package com.ralnoro.finserv.creditfraud.fcm.timer;

public interface DelegatingTimerManager
{
    public void schedule();
    
    public void stop();
}
