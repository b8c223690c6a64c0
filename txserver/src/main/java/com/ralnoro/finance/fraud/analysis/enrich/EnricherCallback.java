/*
 * Enriches transaction data with variable segments taken from a type model, then hands the work to
 * a downstream result callback. The four-argument constructor stores the requested fields and type
 * model, and checks once whether any field is a custom-only kind. call builds three consumers over
 * the caller's data map and splits the fields by kind. It then gives everything to the transaction
 * model in one updateXXSegments call. Single results are routed through the list overload, and
 * flushing goes to the downstream callback.
 */
package com.ralnoro.finance.fraud.analysis.enrich;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.ConsumerSegment;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EnricherCallback extends AbstractResultCallback<IndexableMap>{

    private static final Logger log = LogManager.getLogger(EnricherCallback.class);

    protected final ResultCallback<IndexableMap> cb;
    private final  int batchSize;

    private Collection<String> fields;
    private TypeModel typeModel;

    private static final boolean includeXX = true;
    private boolean customFieldExists;

    public EnricherCallback(ResultCallback<IndexableMap> cb) {
        this.cb = cb;
        // -1 marks that no batch size was given; fields and typeModel are left unset by this
        // constructor.
        this.batchSize = -1;
        this.customFieldExists = false;
    }

    public EnricherCallback(ResultCallback<IndexableMap> cb, int batchSize, Collection<String> fields, TypeModel typeModel) {
        this.cb = cb;
        this.batchSize = batchSize;
        this.fields = fields;
        this.typeModel = typeModel;
        // This is computed once at construction. fields must be non-null here, because
        // potentialCustomField iterates it.
        this.customFieldExists = potentialCustomField(fields);
    }

    protected boolean isCustomFieldExists() {
        return customFieldExists;
    }

    private boolean potentialCustomField(Collection<String> fields){
        boolean isCustomField = false;
        for (String field : fields){
            // The check sits on the left of ||, so isVIOxxOnly runs for every field, not just
            // until the first match. The result is true if any field qualifies. For example,
            // fields [a, b] where only b matches still give true.
            isCustomField = FieldTypeKind.isVIOxxOnly(field) || isCustomField;
        }
        return isCustomField;
    }

    /**
     * Each consumer wraps the same dataMap. Each segment set holds the requested fields of one
     * kind: input client, output client or user variables. The method returns the map it was
     * given, not a new one.
     */
    protected Map<TransactionUniqueKey, Map<String, ?>> call(List<TransactionUniqueKey> uniqueKeys, Map<TransactionUniqueKey, Map<String, ?>> dataMap) {
        ConsumerSegment.VXXConsumer vxxConsumer = new ConsumerSegment.DefaultVXXConsumer(dataMap, getTypeModel().getTransactionModel());
        ConsumerSegment.IXXConsumer ixxConsumer = new ConsumerSegment.DefaultIXXConsumer(dataMap, getTypeModel().getTransactionModel());
        ConsumerSegment.OXXConsumer oxxConsumer = new ConsumerSegment.DefaultOXXConsumer(dataMap, getTypeModel().getTransactionModel());

        Set<String> ixxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields, new FieldTypeKind[] {FieldTypeKind.INPUT_CLIENT_VAR_KIND});
        Set<String> oxxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields, new FieldTypeKind[] {FieldTypeKind.OUTPUT_CLIENT_VAR_KIND});
        Set<String> vxxFieldTypeSegments = getTypeModel().getFieldTypeModel().getFieldTypeSegments(null, fields, new FieldTypeKind[] {FieldTypeKind.USER_VAR_KIND});

        // includeXX is the constant true, and the null argument is passed through unchanged.
        getTypeModel().getTransactionModel().updateXXSegments(uniqueKeys, fields, includeXX, null,
                vxxConsumer, vxxFieldTypeSegments,
                ixxConsumer, ixxFieldTypeSegments ,
                oxxConsumer, oxxFieldTypeSegments );

        return dataMap;
    }

    @Override
    public void callback(IndexableMap data) {
        // Wraps the single item in a one-element, fixed-size list and uses the list overload, so
        // single and batched results share one path.
        callback(Arrays.asList(data));
    }

    @Override
    public void flush() {
        // This class holds no buffer of its own, so flushing is forwarded to the downstream
        // callback.
        cb.flush();
    }


    public TypeModel getTypeModel() {
        return typeModel;
    }

    protected int getBatchSize() {
        return batchSize;
    }
}
