/*
 * Stands in as a CommonJ TimerManager that never runs anything: it reports itself stopped, every
 * schedule method returns null without keeping the listener, and the lifecycle calls do nothing.
 */
package com.ralnoro.finserv.creditfraud.common.commonj;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.util.Date;

public class UnavailableTimerManager implements TimerManager {

    public boolean isStopped() {
        // Both isStopped and isStopping answer true while the suspended checks answer false, so
        // callers polling state see a manager already shut down rather than paused.
        return true;
    }

    public boolean isStopping() {
        return true;
    }

    public boolean isSuspended() throws IllegalStateException {
        return false;
    }

    public boolean isSuspending() throws IllegalStateException {
        return false;
    }

    public void resume() throws IllegalStateException {
        // NO-OP
    }

    public Timer schedule(TimerListener arg0, Date arg1)
            throws IllegalArgumentException, IllegalStateException {
        // No Timer is created and the listener is never called, so callers must handle a null
        // result instead of cancelling or inspecting a timer.
        return null;
    }

    public Timer schedule(TimerListener arg0, long arg1)
            throws IllegalArgumentException, IllegalStateException {
        return null;
    }

    public Timer schedule(TimerListener arg0, Date arg1, long arg2)
            throws IllegalArgumentException, IllegalStateException {
        return null;
    }

    public Timer schedule(TimerListener arg0, long arg1, long arg2)
            throws IllegalArgumentException, IllegalStateException {
        return null;
    }

    public Timer scheduleAtFixedRate(TimerListener arg0, Date arg1, long arg2)
            throws IllegalArgumentException, IllegalStateException {
        return null;
    }

    public Timer scheduleAtFixedRate(TimerListener arg0, long arg1, long arg2)
            throws IllegalArgumentException, IllegalStateException {
        return null;
    }

    public void stop() throws IllegalStateException {
        // NO-OP
    }

    public void suspend() { }

    public boolean waitForStop(long arg0) throws InterruptedException,
            IllegalArgumentException {
        // Returns false at once without waiting for the timeout, even though isStopped reports
        // true.
        return false;
    }

    public boolean waitForSuspend(long arg0) throws InterruptedException,
            IllegalStateException, IllegalArgumentException {
        return false;
    }

}
