package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;

import org.apache.log4j.Logger;

/**
 * Base builder holding the item being built.
 * 
 * @param <T> type of the built item
 */
public abstract class Builder<T> {
    private static final Logger trace = Logger.getLogger(Builder.class);
    protected T item;
    private boolean isCreate = false;
    private Class<T> type;

    public Builder(T item, Class<T> type) {
        // Must be assigned before the item, because newInstance() reads it.
        this.type = type;
        // A null item is replaced by a new instance; if that fails, the item stays null and later
        // setters on it throw NullPointerException.
        this.item = (item == null) ? newInstance() : item;
    }

    public Builder(Class<T> type) {
        this(null, type);
    }

    /**
     * Creates a new item of the builder's type; logs and returns <code>null</code> on failure.
     */
    private T newInstance() {
        T t = null;
        try {
            t = type.newInstance();
            // Set only once the instance exists, so isCreate() is false both for a supplied item
            // and for a failed creation.
            isCreate = true;
        } catch (InstantiationException | IllegalAccessException e) {
            trace.error(e.getLocalizedMessage(), e);
        }
        return t;
    }

    public abstract void configureMapping(DataMapper dataMapper);

    /**
     * Delegate build method.
     */
    public T build() throws ValidatorException {
        return build(null, true);
    }

    /**
     * Builds item according to the code in {@link Validator#validate(Object, boolean)}
     * 
     * @param validator the logic to validate the {@link #item}
     * @param verbose passed on to the validator as its throw-exception flag.
     * @return an instance of {@code T} or <code>null</code> if validator returns false.
     */
    public T build(Validator<T> validator, boolean verbose) throws ValidatorException {
        // With no validator every item passes, so the item comes back as is, even when null.
        if (validator == null) validator = new Validator<T>() {
            @Override
            public boolean validate(T object, boolean verbose) throws ValidatorException {
                return true;
            }
        };
        // A false result gives null rather than an exception; only the validator decides whether
        // to throw.
        boolean isValid = validator.validate(item, verbose);
        if (!isValid) {
            return null;
        }
        return item;
    }

    /**
     * @return <code>true</code> if the item was instantiated by this builder
     */
    public boolean isCreate() {
        return isCreate;
    }

}
