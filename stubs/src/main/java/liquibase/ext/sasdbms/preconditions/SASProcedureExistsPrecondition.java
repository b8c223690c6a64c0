// Stand-in for the vendor's Liquibase extension precondition "sasProcedureExists" used by DdlInstaller.
package liquibase.ext.sasdbms.preconditions;

import java.sql.Connection;
import java.sql.ResultSet;

/** Passes when the stored procedure exists (JDBC metadata). */
public class SASProcedureExistsPrecondition extends SASObjectExistsPrecondition {
    public String getProcedureName() { return getObjectName(); }
    public void setProcedureName(String name) { setObjectName(name); }

    @Override
    public String getName() {
        return "sasProcedureExists";
    }

    @Override
    protected boolean exists(Connection cnxn, String schema, String name) throws Exception {
        try (ResultSet rs = cnxn.getMetaData().getProcedures(null, schema, name)) {
            return rs.next();
        }
    }
}
