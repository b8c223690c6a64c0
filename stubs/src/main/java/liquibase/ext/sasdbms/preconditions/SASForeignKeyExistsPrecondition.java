// Stand-in for the vendor's Liquibase extension precondition "sasForeignKeyConstraintExists" used by DdlInstaller: Liquibase's own ForeignKeyExistsPrecondition.
package liquibase.ext.sasdbms.preconditions;

import liquibase.precondition.core.ForeignKeyExistsPrecondition;

/** Liquibase's ForeignKeyExistsPrecondition under the name "sasForeignKeyConstraintExists". */
public class SASForeignKeyExistsPrecondition extends ForeignKeyExistsPrecondition {
    @Override
    public String getName() {
        return "sasForeignKeyConstraintExists";
    }
}
