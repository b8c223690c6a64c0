/*
 * Reaches the Runnable inside a FutureTask by reflection: it reads FutureTask's private callable
 * field, then that callable's own task field.
 */
package com.ralnoro.finance.fraud.engine.util;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Finds the Runnable an executor wrapped in a FutureTask (FutureTask.callable, then the
 * RunnableAdapter's task). Needs --add-opens java.base/java.util.concurrent=ALL-UNNAMED.
 */
public final class FutureTasks {
    private FutureTasks() {
    }

    public static Runnable findRealTask(FutureTask<?> task) {
        try {
            final Field callableField = FutureTask.class.getDeclaredField("callable");
            callableField.setAccessible(true);
            final Callable<?> callable = (Callable<?>) callableField.get(task);
            // A null callable field gives null instead of an exception.
            if (callable == null) {
                return null;
            }
            // getDeclaredField searches only the callable's own class, so a callable with no task
            // field throws, and the error surfaces as IllegalStateException.
            final Field taskField = callable.getClass().getDeclaredField("task");
            taskField.setAccessible(true);
            return (Runnable) taskField.get(callable);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot find the task of " + task, e);
        }
    }
}
