// Stand-in for the vendor's Liquibase extension precondition "sasCheckConstraintExists" used by DdlInstaller.
package liquibase.ext.sasdbms.preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Passes when the check constraint exists (information_schema.check_constraints). */
public class SASCheckConstraintExistsPrecondition extends SASObjectExistsPrecondition {
    public String getConstraintName() { return getObjectName(); }
    public void setConstraintName(String name) { setObjectName(name); }

    @Override
    public String getName() {
        return "sasCheckConstraintExists";
    }

    @Override
    protected boolean exists(Connection cnxn, String schema, String name) throws Exception {
        try (PreparedStatement ps = cnxn.prepareStatement(
                "SELECT 1 FROM information_schema.check_constraints WHERE UPPER(constraint_name) = UPPER(?)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}
