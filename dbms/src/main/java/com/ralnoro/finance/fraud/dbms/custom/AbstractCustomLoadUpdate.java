package com.ralnoro.finance.fraud.dbms.custom;

import liquibase.database.Database;
import liquibase.statement.core.InsertOrUpdateStatement;
import liquibase.statement.core.InsertStatement;

/**
 * A CSV load that inserts new rows and updates existing ones (by primaryKey). The subclass
 * renames the headers to the table's columns (switchHeaders) and may turn values into SQL
 * (switchValues), e.g. subselects for ids.
 */
public abstract class AbstractCustomLoadUpdate extends AbstractCustomLoad {

    private String primaryKey;

    public abstract String[] switchHeaders(String[] headers);

    public abstract String switchValues(String columnName, String value);

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    protected String[] tableHeaders(String[] headers) {
        return switchHeaders(headers);
    }

    @Override
    protected String tableValue(String columnName, String value) {
        return switchValues(columnName, value);
    }

    @Override
    protected InsertStatement newStatement(Database database) {
        return new InsertOrUpdateStatement(getCatalogName(), getSchemaName(), getTableName(), primaryKey);
    }
}
