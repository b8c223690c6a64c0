package com.ralnoro.finance.fraud.engine.client.utils;

import com.google.common.collect.MapMaker;
import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.CheckForNull;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Logger;

/**
 * A stack of reusable instances. When capacity > 0, a semaphore caps how many instances exist at
 * once, whether stacked or handed out, and each created instance is tracked so shutdown() can
 * reach it.
 */
@ThreadSafe
public abstract class Pool<T> implements Factory<T>, Shutdownable
{
	private final static Logger	logger	= Logger.getLogger(Pool.class);
	private final static Object	NULL	= new Object();

	/**
	 * when non-<code>null</code>, this is used to enforce a maximum stack
	 * capacity. additionally, this is used to shutdown any resources when
	 * {@link #shutdown()} is called.
	 */
	private final ConcurrentMap<T, Object> created;

	private final FastList<Object> availStack;

	private final ReentrantLock lock;
	private final Condition notEmpty;
	private final Semaphore permits;

	private final int initialSize;

	/**
	 * @param capacity
	 *        the maximum capacity of the stack. if <code><= 0</code>, then the
	 *        the capacity is unlimited (with no guarantee as to the number of
	 *        instances that may be created by the factory).
	 */
	public Pool(int capacity, boolean fairLock, int concurrencyLevel, int initialSize)
	{
		this.availStack = new FastList<Object>(new Object[Math.max(capacity, 0)]);
		this.initialSize = initialSize;

		this.lock = new ReentrantLock(fairLock);
		this.notEmpty = this.lock.newCondition();

		if (capacity > 0)
		{
			this.permits = new Semaphore(capacity, fairLock);
			this.created = new MapMaker().concurrencyLevel(concurrencyLevel).initialCapacity(capacity).makeMap();
		}
		else
		{
			this.permits = null;
			this.created = null;
		}
	}

	/**
	 * All instances are taken before any is returned, so count distinct instances get created
	 * instead of one being reused count times.
	 */
	protected void seed(int count)
	{
		Object[] objs = new Object[count];
		for (int i = 0; i < count; i++)
		{
			objs[i] = this.next();
		}
		for (Object o : objs)
		{
			this.recycle((T) o);
		}
	}

	/**
	 * Returns the instance's permit so a replacement may be created. The caller must not also
	 * recycle it.
	 */
	public void discard(T t)
	{
		ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			// a discarded instance must not still be available in the stack.
			assert !this.availStack.remove(t);
			if (this.permits != null)
			{
				this.permits.release();
				this.created.remove(t);
				this.notEmpty.signal();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	public void recycle(T t)
	{
		ReentrantLock lock = this.lock;
		lock.lock();
		try
		{
			// The array length is the stack's capacity; an unlimited stack grows instead.
			if (this.permits != null && this.availStack.size >= this.availStack.array.length)
			{
				// the stack is full; the instance is not kept.
				if (this.permits != null)
				{
					// when permits is not null, it means this stack has a
					// fixed size. when the stack gets full, it means the
					// caller is managing the number of permits improperly.
					logger.warn("stack full");
				}
				return;
			}
			this.availStack.add(t);
			// Wakes one caller blocked in next() or poll().
			this.notEmpty.signal();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * called iff the stack is empty and the maximum stack capacity (if any) has
	 * not been reached. if the maximum stack capacity is reached, then callers
	 * will block until an item is returned via {@link #recycle(Object)}. this
	 * method should not return <code>null</code>.
	 */
	protected abstract T create();

	@Override
	public void shutdown()
	{
		if (this.created != null)
		{
			Set<T> set = this.created.keySet();
			// This repeats until the map is empty, so instances created while the loop runs are
			// also shut down.
			while (!set.isEmpty())
			{
				for (T t : set)
				{
					if (t instanceof Shutdownable)
					{
						Services.shutdown((Shutdownable) t);
					}
					this.created.remove(t);
				}
				set = this.created.keySet();
			}
		}
	}

	/**
	 * @param timeout
	 *        how long to wait before giving up, in units of
	 *        <code>unit</code>
	 * @param unit
	 *        a <code>TimeUnit</code> determining how to interpret the
	 *        <code>timeout</code> parameter
	 * @return the instance or <code>null</code> if the specified
	 *         waiting time elapses before an element is available
	 * @throws InterruptedException
	 *         if interrupted while waiting
	 */
	@CheckForNull
	public T poll(long timeout, TimeUnit unit) throws InterruptedException
	{
		long nanos = unit.toNanos(timeout);
		ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try
		{
			for (;;)
			{
				if (this.availStack.size != 0)
				{
					return this.extract();
				}
				// A permit taken here belongs to the new instance until it is discarded.
				if (this.permits == null || this.permits.tryAcquire())
				{
					break;
				}
				if (nanos <= 0)
				{
					return null;
				}
				// awaitNanos returns the time left, so a spurious wakeup does not extend the total
				// wait.
				nanos = this.notEmpty.awaitNanos(nanos);
			}
		}
		finally
		{
			lock.unlock();
		}
		// create() runs outside the lock, so a slow create does not block recycle() or other
		// takers.
		return this.createX();
	}

	private T createX()
	{
		try
		{
			T t = this.create();
			if (this.created != null)
			{
				this.created.put(t, NULL);
			}
			return t;
		}
		catch (RuntimeException e)
		{
			// A failed create gives back its permit, so the pool's capacity is not lost.
			this.releasePermit();
			throw e;
		}
		catch (Error e)
		{
			this.releasePermit();
			throw e;
		}
	}

	private void releasePermit()
	{
		if (this.permits != null)
		{
			this.permits.release();
			ReentrantLock lock = this.lock;
			lock.lock();
			try
			{
				this.notEmpty.signal();
			}
			finally
			{
				lock.unlock();
			}
		}
	}

	private T extract()
	{
		return (T) this.availStack.pop();
	}

	/**
	 * this method will block until either an instance from the stack becomes
	 * available or, if a maximum size (or capacity) has been set, an instance
	 * becomes available.
	 */
	@Override
	public T next()
	{
		try
		{
			ReentrantLock lock = this.lock;
			lock.lockInterruptibly();
			try
			{
				for (;;)
				{
					if (this.availStack.size != 0)
					{
						return this.extract();
					}
					if (this.permits == null || this.permits.tryAcquire())
					{
						break;
					}
					this.notEmpty.await();
				}
			}
			finally
			{
				lock.unlock();
			}
			return this.createX();
		}
		catch (InterruptedException e)
		{
			// This restores the interrupt flag for callers. next() cannot throw
			// InterruptedException, so it is wrapped.
			Thread.currentThread().interrupt();
			throw new ClientException("", e);
		}
	}

	public void start()
	{
		this.seed(this.initialSize);
	}
}
