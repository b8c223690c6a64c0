// Stand-in for the vendor's Liquibase extension precondition "sasViewExists" used by DdlInstaller: Liquibase's own ViewExistsPrecondition.
package liquibase.ext.sasdbms.preconditions;

import liquibase.precondition.core.ViewExistsPrecondition;

/** Liquibase's ViewExistsPrecondition under the name "sasViewExists". */
public class SASViewExistsPrecondition extends ViewExistsPrecondition {
    @Override
    public String getName() {
        return "sasViewExists";
    }
}
