/*
 * Fills a WorkManager slot when no real one exists. Every scheduling and waiting method throws
 * UnsupportedOperationException with one shared message, so nothing is run or waited on, and the
 * failure appears only when work is actually submitted.
 */
package com.ralnoro.finserv.creditfraud.common.commonj;

import commonj.work.Work;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import java.util.Collection;

public class UnavailableWorkManager implements WorkManager {
	private static final String NO_WORK_MANAGER_WAS_ASSIGNED = "A work manager is required but not provided";

	@Override
	public WorkItem schedule(Work work) throws IllegalArgumentException {
		// The exception is unchecked and thrown before the argument is looked at, so a null work
		// gets this same error rather than IllegalArgumentException.
		throw new UnsupportedOperationException(NO_WORK_MANAGER_WAS_ASSIGNED);
	}

	@Override
	public WorkItem schedule(Work work, WorkListener listener)
			throws IllegalArgumentException {
		throw new UnsupportedOperationException(NO_WORK_MANAGER_WAS_ASSIGNED);
	}

	@Override
	public boolean waitForAll(Collection works, long timeout)
			throws InterruptedException, IllegalArgumentException {
		throw new UnsupportedOperationException(NO_WORK_MANAGER_WAS_ASSIGNED);
	}

	@Override
	public Collection waitForAny(Collection works, long timeout)
			throws InterruptedException, IllegalArgumentException {
		throw new UnsupportedOperationException(NO_WORK_MANAGER_WAS_ASSIGNED);
	}
}
