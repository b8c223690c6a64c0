/*
 * Identifies a deployment by member id plus generation, in two wire forms: eight bytes, memberId
 * then generation as ints, on Netty buffers, and text "memberId.generation " on OpenHFT Bytes.
 */
package com.ralnoro.finance.fraud.engine.sas;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import net.openhft.lang.io.Bytes;
import net.openhft.lang.io.serialization.BytesMarshallable;

/**
 * A <code>DeploymentId</code> consists of the memberId of the member on which
 * it was deployed and a generation that distinguishes this deployment
 * from other deployments on the same member. 
 */
public final class DeploymentId implements Serializable, BytesMarshallable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by the member-only constructor and getNewPyGeneration; incremented before use, so the
     * first value handed out is 1 and generation 0 comes only from explicit or default
     * construction.
     */
    private static final AtomicInteger generationFactory = new AtomicInteger(0);

    /**
     * Two 4-byte ints, as written by write and read by the ByteBuf constructor.
     */
    public static final int LENGTH = 8;

    public final int memberId;

    public final int generation;

    /** @return a new generation number for a Python deployment */
    public static int getNewPyGeneration() {
        return generationFactory.incrementAndGet();
    }

    public DeploymentId() {
        // Member -1 with generation 0.
        this(-1, 0);
    }

    public DeploymentId(ByteBuf buf) {
        this.memberId = buf.readInt();
        this.generation = buf.readInt();
    }

    public DeploymentId(int clusterMemberId) {
        this(clusterMemberId, generationFactory.incrementAndGet());
    }

    public DeploymentId(int clusterMemberId, int generation) {
        this.memberId = clusterMemberId;
        this.generation = generation;
    }

    /**
     * Parses the text form from writeMarshallable, at most 10 bytes per number. For "12.3 ":
     * '1','2' fill buf, '.' at index 2 gives memberId 12, then the inner loop reuses buf from 0
     * and ' ' at index 1 gives generation 3.
     */
    public DeploymentId(Bytes bytes) { 
        byte[] buf = new byte[10];
        int  m = -1, g = -1;

        for (int i = 0; i < buf.length; i++) {
            if ((buf[i] = bytes.readByte()) == '.') {
                m = Integer.parseInt(new String(buf, 0, i));
                for (i = 0; i < buf.length; i++) {
                    if ((buf[i] = bytes.readByte()) == ' ') {
                        g = Integer.parseInt(new String(buf, 0, i));
                        break;
                    }
                }
                break;
            }
        }
        // Only assertions catch a missing '.' or space; otherwise -1 is kept.
        assert m >= 0;
        assert g >= 0;
        this.memberId = m;
        this.generation = g;
    }

    public void write(ByteBuf buf) {
        // Order must match the ByteBuf constructor.
        buf.writeInt(memberId);
        buf.writeInt(generation);
    }

    @Override 
    public boolean equals(Object o) {
        if (o == null) { return false; }
        DeploymentId did = (DeploymentId) o;
        return did.generation == this.generation && did.memberId == this.memberId;
    }

    @Override public String toString() {
        // Same text as writeMarshallable, minus the trailing space.
        return memberId + "." + generation;
    }

    @Override public int hashCode() {
        assert false;
        return super.hashCode();
    }

    @Override public void readMarshallable(Bytes bytes) throws IllegalStateException {
        throw new AssertionError();
    }

    @Override public void writeMarshallable(Bytes bytes) {
        bytes.writeBytes(memberId + "." + generation + " ");
    }
}
