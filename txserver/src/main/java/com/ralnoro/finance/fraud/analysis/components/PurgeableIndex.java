package com.ralnoro.finance.fraud.analysis.components;

import java.util.Collection;

/**
 * Implemented by indexes whose indices can be deleted on demand.
 */
public interface PurgeableIndex<T> {
     /**
      * Delete the indices
      * @return The current set of indices
      */
     Collection<T> purgeIndices();
}
