/*
 * Stands in as a CommonJ WorkManager that accepts no work: every scheduling and waiting method
 * throws UnsupportedOperationException at once, without running or queueing anything.
 */
package com.ralnoro.finserv.creditfraud.common.commonj;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import java.util.Collection;

public class UnavailableWorkManager implements WorkManager {

    public WorkItem schedule(Work work) throws WorkException,
            IllegalArgumentException {
        // The exception is unchecked and not a WorkException, so callers that only catch
        // WorkException will see it propagate.
        throw new UnsupportedOperationException();
    }

    public WorkItem schedule(Work work, WorkListener listener)
            throws WorkException, IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    public boolean waitForAll(Collection works, long timeout)
            throws InterruptedException, IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    public Collection waitForAny(Collection works, long timeout)
            throws InterruptedException, IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

}
