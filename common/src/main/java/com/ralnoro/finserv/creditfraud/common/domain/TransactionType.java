/*
 * Serializable read view giving a transaction's id, root and message ids, acronym, and
 * rule-related segment list.
 */
package com.ralnoro.finserv.creditfraud.common.domain;

import java.io.Serializable;
import java.util.List;

public interface TransactionType extends Serializable {
    public Integer getId();

    public List getRuleRelatedSegments();

    public String getRootTranId();

    public String getAcronym();

    public String getMsgTranId();
    }
