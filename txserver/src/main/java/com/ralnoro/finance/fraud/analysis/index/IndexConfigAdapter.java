/*
 * Base configuration for the index layer: subclasses decide which tables and fields are indexed,
 * searched, faceted or stored. They also act as the factory for the readable and writable
 * resources, plain DAOs and facet DAOs that the sessions and resources ask for. The concrete
 * helpers here are rule checks subclasses can build those decisions on: list emptiness, name
 * inclusion with a '*' wildcard, upper-casing of field lists, and tag-based custom field checks
 * against a FieldTypeModel. The SchemaRegistry is set by subclasses and is transient, so default
 * Java serialization skips it.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.components.IConfigAdapter;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public abstract class IndexConfigAdapter extends IConfigAdapter{

    private transient SchemaRegistry registry;

    /**
     * Returns true only when the path did not exist and mkdirs created it; an existing path, even
     * a plain file, gives false, as does a failed mkdirs.
     */
    public static boolean mkServerDataPath(String serverDataPath){
        boolean ret = false;
        File indexLocationFile = new File(serverDataPath);
        if (!indexLocationFile.exists()) {
            ret = indexLocationFile.mkdirs();
        }

        return ret;
    }

    /**
     * A list counts as empty when it has no elements or its first element is an empty string, e.g.
     * ["", "a"] gives true and ["a", ""] gives false; a null list or a null first element throws
     * NullPointerException.
     */
    protected boolean isEmpty(List<String> list) {
        boolean ret = true;
        if(!list.isEmpty() && !list.get(0).isEmpty()) {
            ret = false;
        }
        return ret;
    }

    public SchemaRegistry getRegistry(){
        return registry;
    }

    protected void setRegistry(SchemaRegistry registry){
        this.registry = registry;
    }

    /**
     * An explicit inclusion wins over exclusion, while '*' accepts any name not excluded; matching
     * is case-sensitive. Example: inclusions ["*"], exclusions ["PAN"] accepts "AMT" and rejects
     * "PAN"; a null name always gives false.
     */
    protected boolean checkInclusionAndExclusion(String name, List<String> inclusions, List<String> exclusions){
        boolean ret = false;
        if(name != null){
            if(inclusions.contains(name)){
                ret = true;
            }

            if(inclusions.contains("*")
                    && !exclusions.contains(name)){
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Always returns a new list, empty for null or empty input; each element is upper-cased with
     * the default locale, and a null element throws.
     */
    protected List<String> upCaseFields(List<String> fields){
        List<String> ret = new ArrayList<>();
        if(fields != null && !fields.isEmpty()){
            for(String field : fields){
                ret.add(field.toUpperCase());
            }
        }

        return ret;
    }
    
    /**
     * The tag is found only in all-upper or all-lower case, so a mixed-case spelling gives false.
     */
    public boolean containsRuleAccessibleTag(Collection<String> fields) {
        if(fields.contains("@RULEACCESSIBLE")
                || fields.contains("@RULEACCESSIBLE".toLowerCase())){
            return true;
        }
        return false;
    }

    public boolean checkCustomFieldIndexable(String fieldName,
            FieldType fieldType,
            FieldTypeModel model,
            List<String> inclusions,
            List<String> exclusions){

        boolean ret = false;

        if(fieldName != null && fieldType != null){
            if(exclusions.contains("*")
                    || exclusions.contains(fieldName)
                    || (exclusions.contains("@IXXACCESSIBLE") && model.isInputClientField(fieldType))
                    || (exclusions.contains("@VXXACCESSIBLE") && model.isUserField(fieldType))
                    || (exclusions.contains("@OXXACCESSIBLE") && model.isOutputClientField(fieldType))) {
                return false;
            }

            if(inclusions.contains("*")
                    || inclusions.contains(fieldName)
                    || (inclusions.contains("@IXXACCESSIBLE") && model.isInputClientField(fieldType))
                    || (inclusions.contains("@VXXACCESSIBLE") && model.isUserField(fieldType))
                    || (inclusions.contains("@OXXACCESSIBLE") && model.isOutputClientField(fieldType))) {
                return true;
            }
        }

        return ret;
    }

    @Override
    public abstract void init();

    public abstract boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model);

    public abstract boolean isIndexableTable(String table);

    public abstract boolean isSearchable(String field);

    public abstract boolean isFacetable(String field);

    public abstract boolean isStorable(String field);

    public abstract boolean isIndexable(String field, FieldType fieldType, Application app, Collection<String> tags);

    public abstract <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String schema, String name, Class<V> type);

    public abstract <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String schema, String name, Class<V> type);

    public abstract <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type);

    public abstract <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type);

    /**
     * The Taxo factories create facet resources; DefaultIndexSession calls these from its facet
     * getters.
     */
    public abstract <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource(String schema, String name, Class<V> type);

    public abstract <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource(String schema, String name, Class<V> type);

    /**
     * Overloaded on resource kind, so the static type of the argument picks the method; each facet
     * resource passes itself and so reaches its own overload.
     */
    public abstract <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V, PK> resource, Class<V> type);

    public abstract <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V, PK> resource, Class<V> type);

    public abstract <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type);

    public abstract <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type);
}
