/*
 * Holds a fixed set of cached database connections in an atomic slot array and hands them out and
 * takes them back under the object's monitor. getOne removes and returns the first usable
 * connection, closing any whose start time falls at or before the shared closeBefore cutoff, while
 * putOne parks a connection in the first empty slot. The size limit, the cutoff and the close
 * counter are atomics passed in by the constructor's caller, so their values can be shared. After
 * shutdown closes every cached connection, getOne returns null and putOne closes whatever is
 * handed back.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.OseLogConstants;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.log4j.Logger;

public class DbCache implements OseLogConstants {
    public static Logger log = Logger.getLogger(DbCache.class);
    final AtomicReferenceArray<MehAccess> connReady;
    /**
     * A value of zero or less turns off the age check in getOne; a positive value is compared
     * against each connection's state start time.
     */
    final AtomicLong           closeBefore;
    /**
     * Read once per getOne or putOne call as the number of slots to scan; the array length is
     * fixed from its value at construction.
     */
    final AtomicInteger        maxSize;
    public final AtomicLong    cacheCloseAPastTimeCount;
    
    public final AtomicBoolean isShutdown = new AtomicBoolean(false);

    public DbCache(AtomicInteger size, AtomicLong cb, AtomicLong cc) {
        this.connReady = new AtomicReferenceArray<MehAccess>(size.get());
        this.maxSize = size;
        this.closeBefore = cb;
        this.cacheCloseAPastTimeCount = cc;
    }
    /**
     * Returns null when shut down or when no scanned slot yields a connection young enough, so
     * callers must handle null.
     */
    synchronized MehAccess getOne() {
        if ( isShutdown.get() ) return null;
        MehAccess m = null;
        int size = maxSize.get();
        long closebefore = closeBefore.get();
        for ( int i = 0; i < size; i ++ ) {
            // Emptying the slot before inspecting it means no other caller can receive the same
            // connection; from here the caller owns it.
            m = this.connReady.getAndSet(i, null);
            if ( m != null && closebefore > 0 ) {
                // if time stamp is older than closebefore, also close it and null out
                if ( m.dbctx.getState().getStart() <= closebefore ) {
                    m.close();// over time will reduce db connection count until min hit
                    this.cacheCloseAPastTimeCount.incrementAndGet();
                    m =  null;
                }
            }
            if ( m != null ) break;
        }
        return m;        
    }
    synchronized boolean putOne(MehAccess m) {
        // Returns true so the caller treats the connection as disposed of and does not close it
        // again.
        if ( isShutdown.get() ) { m.close(); return true; }
        boolean ret = false;
        boolean b = false;
        int size = maxSize.get();
        for ( int i = 0; i < size; i ++ ) {
            // Fills only an empty slot, so a cached connection is never overwritten.
            b = this.connReady.compareAndSet(i,null,m);
            if ( b == true ) { ret = true; break; }
            
        }
        // False means every scanned slot was full and the connection was not stored, so the caller
        // still owns it.
        return ret;
        
    }
    synchronized public void shutdown( ) {
        AtomicReferenceArray<MehAccess> conns = this.connReady;

        int num = 0;
        MehAccess meh = null;
        num = conns.length();
        // Walks the full array length rather than maxSize, so every slot is emptied.
        for ( int i = 0; i < num; i ++ ) {
            meh = conns.getAndSet(i, null);
            if ( meh != null ) { meh.close(); }
        }
        // The flag is set only after the slots are cleared, and because this method is
        // synchronized, getOne and putOne cannot run in between.
        this.isShutdown.set(true);        
    }
    @Override
    public String toString( ) {
        StringBuilder sb = new StringBuilder();
        if ( isShutdown.get() ) { sb.append("cache has been shutdown. "); }
        sb.append("size="+connReady.length());
        return sb.toString();
    }
    /**
     * Shows each slot's connection number, or "-" when the slot is empty, for example " :3,-,7,:".
     */
    public String toStringSlots( ) {
        StringBuilder sb = new StringBuilder();
        AtomicReferenceArray<MehAccess> conns = this.connReady;
        if ( conns == null ) { return sb.toString(); }
        
        int num = 0;
        MehAccess meh = null;
        num = conns.length();
        sb.append(" ");
        sb.append(":");
        for ( int i = 0; i < num; i ++ ) {
            meh = conns.get(i);
            if ( meh == null )  {
                sb.append("-");
            } else {
                sb.append(meh.dbctx._connectionNumber);
            }
            sb.append(",");
        }
        sb.append(":");
        return sb.toString();
    }
    public String toSummary( ) {
        StringBuilder sb = new StringBuilder();
        if ( isShutdown.get() ) { sb.append("cache has been shutdown. "); }
        // Reports the configured maxSize, while the marks below reflect the array length.
        sb.append(" size="); sb.append(maxSize.get());
        AtomicReferenceArray<MehAccess> conns = this.connReady;
        if ( conns == null ) { return sb.toString(); }
        
        int num = 0;
        MehAccess meh = null;
        num = conns.length();
        sb.append(" ");
        sb.append(":");
        for ( int i = 0; i < num; i ++ ) {
            meh = conns.get(i);
            if ( meh == null )  {
                sb.append("-");
            } else {
                sb.append("o");
            }
        }
        sb.append(":");
        return sb.toString();
    }
}
