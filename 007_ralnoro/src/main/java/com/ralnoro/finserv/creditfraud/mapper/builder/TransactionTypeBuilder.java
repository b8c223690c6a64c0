/*
 * Builds a TransactionDefinition on top of ModelBuilder. The static factories start either from a
 * given definition or from null. mergeFrom copies the transaction type id of a
 * RuleItemListEntryImpl into the item, and build hands the item back. configureMapping registers
 * nothing with the DataMapper. mergeFrom is package-private, so code outside this package reaches
 * the builder only through the factories, withId and build.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;

public class TransactionTypeBuilder extends ModelBuilder<TransactionDefinition> {

    private TransactionTypeBuilder(TransactionDefinition item) {
        super(item, TransactionDefinition.class);
    }

    public static TransactionTypeBuilder aTransactionType() {
        return new TransactionTypeBuilder(null);
    }

    public static TransactionTypeBuilder aTransactionType(TransactionDefinition item) {
        return new TransactionTypeBuilder(item);
    }

    public  TransactionTypeBuilder withId(Integer id) {
        // A null id leaves the current id as it is, while mergeAttributesFrom copies the entry's
        // id unconditionally.
        if(id != null) {
            item.setId(id);
        }
        return this;
    }

    private TransactionTypeBuilder mergeAttributesFrom(RuleItemListEntryImpl entry) {
        item.setId(entry.getTransactionTypeId());
        return this;
    }

    TransactionTypeBuilder mergeFrom(RuleItemListEntryImpl entry) throws ServiceException {
        mergeAttributesFrom(entry);
        if(isCreate()) {
            //add any collection attributes to this object
        }

        return this;
    }

    @Override
    public TransactionDefinition build() {
        isValid(item);
        return item;
    }

    private boolean isValid(TransactionDefinition item) {
        boolean valid = true;

        return valid;
    }

    @Override
    public void configureMapping(DataMapper mapper) {
    }
}
