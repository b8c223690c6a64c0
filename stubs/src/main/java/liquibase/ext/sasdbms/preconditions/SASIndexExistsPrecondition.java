// Stand-in for the vendor's Liquibase extension precondition "sasIndexExists" used by DdlInstaller: Liquibase's own IndexExistsPrecondition.
package liquibase.ext.sasdbms.preconditions;

import liquibase.precondition.core.IndexExistsPrecondition;

/** Liquibase's IndexExistsPrecondition under the name "sasIndexExists". */
public class SASIndexExistsPrecondition extends IndexExistsPrecondition {
    @Override
    public String getName() {
        return "sasIndexExists";
    }
}
