// Stand-in for the vendor's Liquibase extension precondition "sasSequenceExists" used by DdlInstaller: Liquibase's own SequenceExistsPrecondition.
package liquibase.ext.sasdbms.preconditions;

import liquibase.precondition.core.SequenceExistsPrecondition;

/** Liquibase's SequenceExistsPrecondition under the name "sasSequenceExists". */
public class SASSequenceExistsPrecondition extends SequenceExistsPrecondition {
    @Override
    public String getName() {
        return "sasSequenceExists";
    }
}
