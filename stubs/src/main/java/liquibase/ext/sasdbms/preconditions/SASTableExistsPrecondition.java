// Stand-in for the vendor's Liquibase extension precondition "sasTableExists" used by DdlInstaller: Liquibase's own TableExistsPrecondition.
package liquibase.ext.sasdbms.preconditions;

import liquibase.precondition.core.TableExistsPrecondition;

/** Liquibase's TableExistsPrecondition under the name "sasTableExists". */
public class SASTableExistsPrecondition extends TableExistsPrecondition {
    @Override
    public String getName() {
        return "sasTableExists";
    }
}
