package com.ralnoro.finserv.common.analysis.data.api.responses;

import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.analysis.data.model.RootFieldValuesTreeNodeDto;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.util.UriUtils;

/**
 * Class representing the response to a search for an
 * FVT (field value tree) representation of underlying data.
 *
 */
public class FVTResponse extends Response {

    /**
     * The root of this FVT node which simply
     * contains the root of the item list we are currently
     * traversing.
     */
    private FieldValuesTreeNodeDto root;


    /**
     * Constructor
     */
    public FVTResponse() {
        // Defaults to a RootFieldValuesTreeNodeDto, the type that getTransactionUniqueKeys casts
        // the root to.
        this.root = new RootFieldValuesTreeNodeDto();
    }

    /**
     * @param node The supplied NodeDTO
     */
    public FVTResponse(FieldValuesTreeNodeDto node) {
        // getTransactionUniqueKeys requires this node to be a RootFieldValuesTreeNodeDto, because
        // its cast fails for any other type.
        this.root = node;
    }

    /**
     * @return Returns the node at the root of this tree.
     */
    public FieldValuesTreeNodeDto getNode() {
        return root;
    }

    /**
     *
     * @param key The given key within the map
     * @return Returns this responses result as a map with the supplied key value
     */
    public Map<String, FieldValuesTreeNodeDto> getMapResult(String key) {
        // Single-entry map holding the whole tree under the given key.
        Map<String, FieldValuesTreeNodeDto> ret = new LinkedHashMap<String, FieldValuesTreeNodeDto>();
        ret.put(key,root);
        return ret;
    }

    /**
     * @param request Search request
     * @return FVTResponse
     */
    public static FVTResponse generateEmptyResponse(final FVTSearchRequest request) {
        // The request is not used. The result always has an empty default root.
        return new FVTResponse();
    }

    /**
     * Get the transaction keys corresponding to the response. This optional method
     * will return an empty collection if the response type doesn't have Keys.
     * @param limit the limit of number of keys to return
     * @return list of transaction keys required to do transaction investigation
     * with user annotation. Will be empty valid list if applicable transaction keys
     * are not present
     */
    public List<TransactionUniqueKey> getTransactionUniqueKeys(int limit) {
        List<TransactionUniqueKey> ret = new ArrayList<TransactionUniqueKey>();

        RootFieldValuesTreeNodeDto fvt = (RootFieldValuesTreeNodeDto) getNode();
        if (fvt.getItems() != null) {
            for(Map<String, ?> item : fvt.getItems()) {
                // Items that yield no key are skipped and do not count toward the limit.
                TransactionUniqueKey ukey = TransactionUniqueKey.valueOf(item, true);
                if (ukey == null) {
                    continue;
                }
                ret.add(ukey);
                // The limit is checked only after an add. With a limit of 0 or less, one key is
                // still returned if any item yields one.
                if (ret.size() >= limit) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * @param queryStr The initial query
     * @return Returns a Map representation of this
     *         FVT response with the key being the encoded name of the
     *         url based query
     * @throws UnsupportedEncodingException Exception thrown if problem with the
     *             encoding
     */
    public Map<String, FieldValuesTreeNodeDto> getResult(final String queryStr) throws UnsupportedEncodingException {
        Map<String, FieldValuesTreeNodeDto> result = null;

        String urlStr = queryStr;
        // A null query is keyed as "*".
        if (urlStr == null) {
            urlStr = "*";
        }
        // Encodes with the platform default charset, so the key depends on the JVM. For example,
        // "a b" becomes "a%20b".
        result = this.getMapResult(UriUtils.encodeQuery(urlStr, Charset.defaultCharset().name()));


        if (result == null) {
            result = new HashMap<String, FieldValuesTreeNodeDto>();
        }
        return result;
    }
}
