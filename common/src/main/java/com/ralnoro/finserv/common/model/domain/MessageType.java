package com.ralnoro.finserv.common.model.domain;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base of the type model entries (transaction, component, segment and field types, runtime
 * rules, transactions): id, name, display name, description and a parent/children tree.
 * Two entries are equal when they are of the same class and have the same id and name.
 */
public class MessageType implements Cloneable {

	private Long id;
	private String name;
	private String displayName;
	private String description;
	private MessageType parent;
	private List<MessageType> children = new ArrayList<MessageType>();

	public MessageType() {
	}

	public MessageType(Long id, String name, MessageType parent) {
		this.id = id;
		this.name = name;
		setParent(parent);
	}

	/** Copies id, name, display name, description and the parent reference; children are not copied. */
	public MessageType(MessageType obj) {
		this.id = obj.id;
		this.name = obj.name;
		this.displayName = obj.displayName;
		this.description = obj.description;
		this.parent = obj.parent;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@JsonIgnore
	public MessageType getParent() {
		return parent;
	}

	/** Sets the parent and registers this entry as one of its children. */
	public void setParent(MessageType parent) {
		this.parent = parent;
		if (parent != null && !parent.children.contains(this)) {
			parent.children.add(this);
		}
	}

	/** Adds a child and makes this entry its parent. */
	public void addChild(MessageType child) {
		if (child != null) {
			child.setParent(this);
		}
	}

	@JsonIgnore
	public List<MessageType> getAllChildren() {
		return children;
	}

	/** Shallow copy: the clone shares parent and children with the original. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int hashCode() {
		int result = 31 + ((id == null) ? 0 : id.hashCode());
		return 31 * result + ((name == null) ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MessageType other = (MessageType) obj;
		return (id == null ? other.id == null : id.equals(other.id))
				&& (name == null ? other.name == null : name.equals(other.name));
	}
}
