// Stand-in for the vendor's Liquibase extension precondition "sasPrimaryKeyExists" used by DdlInstaller: Liquibase's own PrimaryKeyExistsPrecondition.
package liquibase.ext.sasdbms.preconditions;

import liquibase.precondition.core.PrimaryKeyExistsPrecondition;

/** Liquibase's PrimaryKeyExistsPrecondition under the name "sasPrimaryKeyExists". */
public class SASPrimaryKeyExistsPrecondition extends PrimaryKeyExistsPrecondition {
    @Override
    public String getName() {
        return "sasPrimaryKeyExists";
    }
}
