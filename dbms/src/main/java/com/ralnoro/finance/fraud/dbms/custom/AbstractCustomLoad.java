package com.ralnoro.finance.fraud.dbms.custom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.change.core.LoadDataChange;
import liquibase.change.core.LoadDataColumnConfig;
import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.DatabaseFunction;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;
import liquibase.util.csv.CSVReader;

/**
 * A CSV load run as a custom change: the subclass types the columns from the header row
 * (setColumnConfig), each row becomes an INSERT, and addGeneratedFields may add computed columns
 * to it. Column types: "numeric", "computed" (written into the SQL as is) or anything else (a
 * string); an empty cell or NULL is a null.
 */
public abstract class AbstractCustomLoad extends LoadDataChange implements CustomSqlChange {

    private ResourceAccessor resourceAccessor;

    /** Fills getColumns() with one config per header. */
    protected abstract void setColumnConfig(String[] headers);

    /** Adds columns computed for every row; none by default. */
    public List<ColumnConfig> addGeneratedFields(Database database, List<ColumnConfig> columns) {
        return columns;
    }

    public void setResourceAccessor(ResourceAccessor resourceAccessor) {
        this.resourceAccessor = resourceAccessor;
    }

    public ResourceAccessor getResourceAccessor() {
        return resourceAccessor;
    }

    /** The headers as the columns are named in the table; unchanged by default. */
    protected String[] tableHeaders(String[] headers) {
        return headers;
    }

    /** The cell value as written into the statement; unchanged by default. */
    protected String tableValue(String columnName, String value) {
        return value;
    }

    /** The statement that writes one row; an INSERT by default. */
    protected InsertStatement newStatement(Database database) {
        return new InsertStatement(getCatalogName(), getSchemaName(), getTableName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        final List<SqlStatement> rv = new ArrayList<>();
        try (CSVReader reader = getCSVReader()) {
            if (reader == null) {
                throw new UnexpectedLiquibaseException("Unable to read file " + getFile());
            }
            final String[] headers = tableHeaders(reader.readNext());
            setColumnConfig(headers);
            String[] line;
            while ((line = reader.readNext()) != null) {
                if (line.length == 1 && line[0].trim().isEmpty()) {
                    continue;
                }
                final InsertStatement stmt = newStatement(database);
                final List<ColumnConfig> columns = new ArrayList<>();
                for (int i = 0; i < headers.length && i < line.length; i++) {
                    final LoadDataColumnConfig cfg = getColumnConfig(i, headers[i]);
                    final String name = cfg != null && cfg.getName() != null ? cfg.getName() : headers[i];
                    final String type = cfg == null || cfg.getType() == null ? "string" : cfg.getType().toLowerCase();
                    final String text = tableValue(name, line[i]);
                    final ColumnConfig c = new ColumnConfig();
                    c.setName(name);
                    if (text == null || text.isEmpty() || text.equalsIgnoreCase("NULL")) {
                        c.setValue(null);
                    } else if (type.equals("numeric")) {
                        c.setValueNumeric(new BigDecimal(text.trim()));
                    } else if (type.equals("computed")) {
                        c.setValueComputed(new DatabaseFunction(text));
                    } else {
                        c.setValue(text);
                    }
                    columns.add(c);
                }
                for (ColumnConfig c : addGeneratedFields(database, columns)) {
                    stmt.addColumnValue(c.getName(), c.getValueObject());
                }
                rv.add(stmt);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException(e);
        }
        return rv.toArray(new SqlStatement[0]);
    }
}
