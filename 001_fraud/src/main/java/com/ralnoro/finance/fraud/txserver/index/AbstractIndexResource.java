/*
 * Base for index resources that holds the schema name, resource name, configuration and value
 * class fixed at construction; subclasses supply the open state and the remaining IndexResource
 * operations.
 */
package com.ralnoro.finance.fraud.txserver.index;

import java.io.Serializable;

public abstract class AbstractIndexResource<V, PK extends Serializable> implements IndexResource<V, PK>
{

	private final String schemaName;
	private final String name;
	/**
	 * Reaches subclasses through getIndexConfiguration, which the facet resources use to build
	 * their DAOs.
	 */
	private final IndexConfiguration config;
	private final Class<V> type;

	public AbstractIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> type)
	{
		this.schemaName = schemaName;
		this.name = name;
		this.config = config;
		this.type = type;
	}

	public IndexConfiguration getIndexConfiguration()
	{
		return config;
	}

	public Class<V> getType()
	{
		return type;
	}

	public abstract boolean isOpen();

	public String getSchemaName()
	{
		return schemaName;
	}

	public String getName()
	{
		return name;
	}
}
