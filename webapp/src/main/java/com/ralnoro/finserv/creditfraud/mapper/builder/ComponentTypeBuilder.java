/*
 * Builds a ComponentImpl, new or supplied, through chained setters that each fill one field and
 * return the builder. The only merge source is a RuleItemListEntryImpl, from which just the id is
 * taken. configureMapping registers nothing with DataMapper, so this builder adds no conversions
 * to it.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.ComponentImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;

public class ComponentTypeBuilder extends ModelBuilder<ComponentImpl> {

	private ComponentTypeBuilder(ComponentImpl item) {
		super(item, ComponentImpl.class);
	}

	public static ComponentTypeBuilder aComponentType() {
		return new ComponentTypeBuilder(null);
	}

	public static ComponentTypeBuilder aComponentType(ComponentImpl item) {
		return new ComponentTypeBuilder(item);
	}

	/**
	 * Every with method skips a null argument and leaves the current value in place. Callers can
	 * therefore chain optional values without clearing fields already set on a supplied item.
	 */
	public ComponentTypeBuilder withId(Integer id) {
		if (id != null)
			this.item.setId(id);
		return this;
	}

	public ComponentTypeBuilder withComponentValue(String value) {
		if (value != null)
			this.item.setComponentValue(value);
		return this;
	}

	public ComponentTypeBuilder withComponentValueName(String name) {
		if (name != null)
			this.item.setComponentValueName(name);
		return this;
	}

	public ComponentTypeBuilder withComponentValueDescription(String description) {
		if (description != null)
			this.item.setComponentValueDesc(description);
		return this;
	}

	public ComponentTypeBuilder withComponentType(String type) {
		if (type != null)
			this.item.setComponentType(type);
		return this;
	}

	public ComponentTypeBuilder withComponentTypeDescription(String description) {
		if (description != null)
			this.item.setComponentTypeDesc(description);
		return this;
	}

	public ComponentTypeBuilder withComponentFieldId(Long componentFieldId) {
		if (componentFieldId != null)
			this.item.setComponentFieldId(componentFieldId);
		return this;
	}

	public ComponentTypeBuilder withComponentFieldName(String componentFieldName) {
		if (componentFieldName != null)
			this.item.setComponentFieldName(componentFieldName);
		return this;
	}

	public ComponentTypeBuilder withComponentFieldType(String componentFieldType) {
		if (componentFieldType != null)
			this.item.setComponentFieldType(componentFieldType);
		return this;
	}

	/**
	 * The id comes from the entry's transaction type id, converted with intValue(). A null
	 * transaction type id throws NullPointerException here. Unlike withId, this line sets the
	 * field directly with no null check.
	 */
	private ComponentTypeBuilder mergeAttributesFrom(RuleItemListEntryImpl entry) {
		this.item.setId(entry.getTransactionTypeId().intValue());
		return this;
	}

	public ComponentTypeBuilder mergeFrom(RuleItemListEntryImpl entry) {
		mergeAttributesFrom(entry);
		return this;
	}

	/**
	 * Returns the item as it stands, without the validator handling of Builder's two-argument
	 * build.
	 */
	@Override
	public ComponentImpl build() {
		isValid(this.item);
		return this.item;
	}

	private boolean isValid(ComponentImpl item) {
		return true;
	}

	@Override
	public void configureMapping(DataMapper mapper) {
	}
}
