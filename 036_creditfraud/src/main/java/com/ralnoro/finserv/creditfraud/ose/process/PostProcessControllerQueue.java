/*
 * Extends a post-process queue with a bounded queue of transaction measurements that rejects,
 * never blocks, when full, counting each rejection.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import java.util.concurrent.ArrayBlockingQueue;

public class PostProcessControllerQueue extends PostProcessQueue
{

    public final ArrayBlockingQueue<TransactionMeas> postProcMeas;

    public PostProcessControllerQueue(int task, int idx, PostProcessQueueParams qp)
    {
        super(task,idx,qp);
        // Capacity is read once here; ArrayBlockingQueue throws if it is below 1.
        postProcMeas = new ArrayBlockingQueue<TransactionMeas>(qp.ppQMeasCapacity.get());
    }

    public boolean addToMeasQueue(TransactionMeas tm)
    {
        // offer returns false at once when full, so the caller is never blocked; the measurement
        // is discarded and counted in measDropped.
        if (postProcMeas.offer(tm))
        {
            return true;
        }
        else
        {
            measDropped.incrementAndGet();
            return false;
        }
    }

    public int getNumQueuedForMeas()
    {
        return postProcMeas.size();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( super.toString());
        sb.append(" ");
        sb.append("measqueued=");
        // Only a snapshot of the queue's size.
        sb.append(postProcMeas.size());
        return sb.toString();
    }
}
