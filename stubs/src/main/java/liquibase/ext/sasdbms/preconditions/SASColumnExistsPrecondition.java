// Stand-in for the vendor's Liquibase extension precondition "sasColumnExists" used by DdlInstaller: Liquibase's own ColumnExistsPrecondition.
package liquibase.ext.sasdbms.preconditions;

import liquibase.precondition.core.ColumnExistsPrecondition;

/** Liquibase's ColumnExistsPrecondition under the name "sasColumnExists". */
public class SASColumnExistsPrecondition extends ColumnExistsPrecondition {
    @Override
    public String getName() {
        return "sasColumnExists";
    }
}
