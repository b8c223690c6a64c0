/*
 * Builds a TransactionDefinition through chained setters that skip null arguments, except
 * withStock, which always writes its primitive flag. mergeFrom fills in only the id from a rule
 * list entry's transaction type id, the reverse of RuleDTOBuilder.withTransactionType.
 * configureMapping registers nothing.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;

public class TransactionTypeBuilder extends ModelBuilder<TransactionDefinition>{

    private TransactionTypeBuilder(TransactionDefinition item) {
        super(item, TransactionDefinition.class);
    }

    public static TransactionTypeBuilder aTransactionType() {
        return new TransactionTypeBuilder(null);
    }

    public static TransactionTypeBuilder aTransactionType(TransactionDefinition item) {
        return new TransactionTypeBuilder(item);
    }

    public TransactionTypeBuilder withId(Integer id) {
        if (id != null) {
            item.setId(id);
        }
        return this;
    }

    public TransactionTypeBuilder withName(String name) {
        if (name != null) {
            item.setName(name);
        }
        return this;
    }

    public TransactionTypeBuilder withDescription(String description) {
        if (description != null) {
            item.setDesc(description);
        }
        return this;
    }

    public TransactionTypeBuilder withAcronym(String acronym) {
        if (acronym != null) {
            item.setAcronym(acronym);
        }
        return this;
    }

    public TransactionTypeBuilder withDbTableName(String tableName) {
        if (tableName != null) {
            item.setTdrTableName(tableName);
        }
        return this;
    }

    /**
     * A primitive cannot be null, so every call overwrites the stock flag.
     */
    public TransactionTypeBuilder withStock(boolean stock) {
        item.setStock(stock);
        return this;
    }

    public TransactionTypeBuilder withBusinessUnitId(Long businessUnitId) {
        if (businessUnitId != null) {
            item.setBusinessUnitId(businessUnitId);
        }
        return this;
    }

    /**
     * Builds the component at once and appends it to the item; the builder argument must be
     * non-null and is not kept afterwards.
     */
    public TransactionTypeBuilder withComponent(ComponentTypeBuilder builder) {
        item.addComponent(builder.build());
        return this;
    }


    /**
     * Copies the id unconditionally, replacing any id set through withId; no other field of the
     * entry is read.
     */
    private TransactionTypeBuilder mergeAttributesFrom(RuleItemListEntryImpl entry) {
        item.setId(entry.getTransactionTypeId());
        return this;
    }

    public TransactionTypeBuilder mergeFrom(RuleItemListEntryImpl entry) {
        mergeAttributesFrom(entry);
        return this;
    }


    /**
     * Returns the item as accumulated, without applying any validator.
     */
    @Override
    public TransactionDefinition build() {
        isValid(item);
        return item;
    }

    private boolean isValid(TransactionDefinition item) {
        return true;
    }

    @Override
    public void configureMapping(DataMapper mapper) {}

}
