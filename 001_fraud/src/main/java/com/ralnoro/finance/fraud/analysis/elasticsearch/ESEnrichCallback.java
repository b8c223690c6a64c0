/*
 * Enriches incoming records in fixed-size groups and then passes the whole list on. callback walks
 * the list and builds a key from each record's id. Every batchSize records it hands the collected
 * keys and records to the inherited call, then clears both for the next group. A shorter final
 * group is sent after the loop, and the unchanged list always goes to the downstream callback cb.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.txserver.common.EnricherCallback;
import com.ralnoro.finance.fraud.txserver.common.ResultCallback;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ESEnrichCallback extends EnricherCallback {


    public ESEnrichCallback(ResultCallback<Map<String, ?>> cb, int batchSize,
                            Collection<String> fields, TypeModel typeModel) {
        super(cb, batchSize, fields, typeModel);
    }


    @Override
    public void callback(List<Map<String, ?>> dataList) {

        // With a batch size of zero or less no enrichment is done and the list is only forwarded.
        // Example: batchSize 3 and 7 records give calls after records 3 and 6, then one more call
        // for the last record.
        if (getBatchSize() > 0) {
            int i = 0;
            Map<TransactionUniqueKey, Map<String, ?>> dataMap = new HashMap<>();
            List<TransactionUniqueKey> uniqueKeys = new ArrayList<>();
            for (Map<String, ?> data : dataList) {
                IndexableMap idxData = (IndexableMap) data;
                String partitionKey = idxData.type();
                TransactionUniqueKey uKey = TransactionUniqueKey.valueOf(idxData.id());
                dataMap.put(uKey, data);
                // A second key is parsed from the same id and carries the partition key, which is
                // the record's type; the map key is built separately without it.
                TransactionUniqueKey uKeyWP = TransactionUniqueKey.valueOf(idxData.id());
                uKeyWP.setPartitionKey(partitionKey);
                uniqueKeys.add(uKeyWP);
                i++;
                if ((i % getBatchSize()) == 0) {
                    call(uniqueKeys, dataMap);
                    uniqueKeys.clear();
                    dataMap.clear();
                }
            }
            if (!dataMap.isEmpty()) {
                call(uniqueKeys, dataMap);
                uniqueKeys.clear();
                dataMap.clear();
            }
        }
        cb.callback(dataList);
    }


    @Override
    public void flush() {
        super.flush();
    }
}
