// Stand-in base for the vendor's Liquibase extension preconditions on functions, procedures and check constraints.
package liquibase.ext.sasdbms.preconditions;

import java.sql.Connection;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.precondition.AbstractPrecondition;

/**
 * Passes when a named database object exists, looked up through the JDBC connection.
 */
public abstract class SASObjectExistsPrecondition extends AbstractPrecondition {
    private String schemaName;
    private String objectName;

    public String getSchemaName() { return schemaName; }
    public void setSchemaName(String schemaName) { this.schemaName = schemaName; }
    protected String getObjectName() { return objectName; }
    protected void setObjectName(String objectName) { this.objectName = objectName; }

    /** @return whether the object exists */
    protected abstract boolean exists(Connection cnxn, String schema, String name) throws Exception;

    @Override
    public Warnings warn(Database database) {
        return new Warnings();
    }

    @Override
    public ValidationErrors validate(Database database) {
        return new ValidationErrors();
    }

    @Override
    public void check(Database database, DatabaseChangeLog changeLog, ChangeSet changeSet, ChangeExecListener listener)
            throws PreconditionFailedException, PreconditionErrorException {
        try {
            final Connection cnxn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            final String schema = schemaName != null ? schemaName : database.getDefaultSchemaName();
            if (!exists(cnxn, schema, objectName)) {
                throw new PreconditionFailedException(getName() + " " + objectName + " does not exist", changeLog, this);
            }
        } catch (PreconditionFailedException e) {
            throw e;
        } catch (Exception e) {
            throw new PreconditionErrorException(e, changeLog, this);
        }
    }

    @Override
    public String getSerializedObjectNamespace() {
        return STANDARD_CHANGELOG_NAMESPACE;
    }
}
