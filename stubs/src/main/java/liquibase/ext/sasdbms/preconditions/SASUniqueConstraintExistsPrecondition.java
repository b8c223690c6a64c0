// Stand-in for the vendor's Liquibase extension precondition "sasUniqueConstraintExists" used by DdlInstaller: Liquibase's own UniqueConstraintExistsPrecondition.
package liquibase.ext.sasdbms.preconditions;

import liquibase.precondition.core.UniqueConstraintExistsPrecondition;

/** Liquibase's UniqueConstraintExistsPrecondition under the name "sasUniqueConstraintExists". */
public class SASUniqueConstraintExistsPrecondition extends UniqueConstraintExistsPrecondition {
    @Override
    public String getName() {
        return "sasUniqueConstraintExists";
    }
}
