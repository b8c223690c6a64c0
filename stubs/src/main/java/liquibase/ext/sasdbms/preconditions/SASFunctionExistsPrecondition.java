// Stand-in for the vendor's Liquibase extension precondition "sasFunctionExists" used by DdlInstaller.
package liquibase.ext.sasdbms.preconditions;

import java.sql.Connection;
import java.sql.ResultSet;

/** Passes when the stored function exists (JDBC metadata). */
public class SASFunctionExistsPrecondition extends SASObjectExistsPrecondition {
    public String getFunctionName() { return getObjectName(); }
    public void setFunctionName(String name) { setObjectName(name); }

    @Override
    public String getName() {
        return "sasFunctionExists";
    }

    @Override
    protected boolean exists(Connection cnxn, String schema, String name) throws Exception {
        try (ResultSet rs = cnxn.getMetaData().getFunctions(null, schema, name)) {
            return rs.next();
        }
    }
}
