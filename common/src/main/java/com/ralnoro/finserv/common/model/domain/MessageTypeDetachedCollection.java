/*
 * Builds a list of shallow copies of message types. Each copy is a fresh instance of the element's
 * runtime class, made through its no-arg constructor, with id, name, description and display name
 * copied over. beforeAdd lets subclasses copy extra fields before the copy is added. Any exception
 * is logged and ends the copying, so the list keeps only the elements copied so far, or none if c
 * is null.
 */
package com.ralnoro.finserv.common.model.domain;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageTypeDetachedCollection<T extends MessageType> extends ArrayList<T> {

	private static final Logger trace = LoggerFactory.getLogger(MessageTypeDetachedCollection.class);

	private static final long serialVersionUID = 2444273531868643893L;

	public MessageTypeDetachedCollection() {
    	super();
    }

    public MessageTypeDetachedCollection(Collection<T> c){
    	try {
    		for (T t : c) {
    			// Needs an accessible no-arg constructor on each element's class. Otherwise the
    			// exception goes to the catch below.
    			MessageType messageType = t.getClass().newInstance();
    			messageType.setId(t.getId());
    			messageType.setName(t.getName());
    			messageType.setDescription(t.getDescription());
    			messageType.setDisplayName(t.getDisplayName());
    			@SuppressWarnings("unchecked")
				T messageType2 = (T)messageType;
				beforeAdd(messageType2, t);
    			add(messageType2);
    		}
    	}

		catch (Exception e) {
    		trace.error(e.getLocalizedMessage(), e);
    	}
    }

    /**
     * Constructs an empty list with the specified initial capacity.
     *
     * @param  initialCapacity   the initial capacity of the list
     * @throws IllegalArgumentException if the specified initial capacity
     *         is negative
     */
    public MessageTypeDetachedCollection(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Empty by default. Runs after the four base fields are set and before the copy joins the
	 * list.
	 */
	protected void beforeAdd(T newType, T oldType){

    }
}
