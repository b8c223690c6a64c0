/*
 * Adapts the injected local Elasticsearch configuration to the IndexConfigAdapter contract. It
 * exposes the data path, cluster name, host, ports, timeouts and SSL settings, and it decides
 * which fields and tables are indexable. It builds Elasticsearch readable and writable resources
 * and a writable DAO, each handed this adapter; the facet, taxonomy, doc-value and read-only
 * factories return null. CoreServer reads the node properties and the enabled flag from it, and
 * writes the node's published transport and REST ports back into it after the node starts.
 */
package com.ralnoro.finance.fraud.analysis.core.es;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.configuration.DefaultSchemaFieldTypes;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class LocalElasticsearchConfigAdapter extends IndexConfigAdapter implements Serializable {
	
	/**
	 * The port setters below write into this configuration object, so any holder of the same
	 * instance sees the assigned ports.
	 */
	private final ApplicationConfig.LocalElasticConfiguration config;
	
	@Inject
	public LocalElasticsearchConfigAdapter(final SchemaRegistry reg, final ApplicationConfig.LocalElasticConfiguration config) {
		// The schema registry is stored through the superclass rather than in a field of this
		// class.
		super.setRegistry(reg);
		this.config = config;
	}
	
	/**
	 * Nothing is prepared here; CoreServer.init creates the server data path through the static
	 * mkServerDataPath.
	 */
	@Override
	public void init() {
		
	}
	
	@Override
	public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel typeModel)
	{
		// Inclusions come from the default wildcard field list and there are no exclusions. The
		// decision itself is made by the inherited checkCustomFieldIndexable.
		final List<String> inclusions = DefaultSchemaFieldTypes.defaultWildcardField;
		final List<String> exclusions = Collections.emptyList();
		return checkCustomFieldIndexable(fieldName, fieldType, typeModel, inclusions, exclusions);	
	}
	
	 @Override
	 public ApplicationConfig.LocalElasticConfiguration getConfig() {
		 return config;
	 }
	
		public String getServerDataPath()
		{
			return getConfig().getServerDataPath();
		}
		
		public String getClusterName()
		{
			return getConfig().getClusterName();
		}
		
		public String getHost()
		{
			// The host comes from the REST section and is used in both getRestURI and getIndexURI.
			return getConfig().getRest().getDefaultHost();
		}
	//////////////////////Index type handlers //////////////////////
		
		@Override
		public <V, PK extends Serializable> ReadableIndexResource<V, PK> newReadableResource(String category,
				String name, Class<V> type)
		{
			// Each resource receives this adapter, so it is built against this configuration.
			return new ESReadableIndexResource<V, PK>(category, name, this, type);
		}
		
		@Override
		public <V, PK extends Serializable> WritableIndexResource<V, PK> newWritableResource(String category,
				String name, Class<V> type)
		{
			// Like the readable factory, this passes the adapter itself into the writable
			// resource.
			return new ESWritableIndexResource<V, PK>(category, name, this, type);
		}
		

		@Override
		public <V, PK extends Serializable> WritableIndexDAO<V, PK> newReadWriteIndexDAO
				(WritableIndexResource<V, PK> resource, Class<V> type)
		{
			// The DAO wraps the given resource, so it works against whatever adapter that resource
			// was built with.
			return new ESWritableIndexDAO<V, PK>(resource, type);
		}
		

		@Override
		public <V, PK extends Serializable> ReadableIndexDAO<V, PK> newReadOnlyIndexDAO
				(ReadableIndexResource<V, PK> resource, Class<V> type)
		{
			return null;
		}
		

		@Override
		public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> newTaxoReadableResource
				(String category, String name, Class<V> type)
		{
			return null;
		}
		

		@Override
		public <V, PK extends Serializable> FacetWritableIndexResource<V, PK> newTaxoWritableResource
				(String category, String name, Class<V> type)
		{
			return null;
		}
		

		@Override
		public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO
				(FacetReadableIndexResource<V, PK> resource, Class<V> type)
		{
			return null;
		}
		

		@Override
		public <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO
				(FacetWritableIndexResource<V, PK> resource, Class<V> type)
		{
			return null;
		}
		

		

		//////////////////UNSUPPORTED OPERATIONS /////////////////////
		

		@Override
		public boolean isSearchable(String fieldName)
		{
			// Callers get UnsupportedOperationException for any field name; the same holds for
			// isFacetable and isStorable.
			throw new UnsupportedOperationException();

		}
		

		@Override
		public boolean isFacetable(String fieldName)
		{
			throw new UnsupportedOperationException();
		}
		

		@Override
		public boolean isStorable(String fieldName)
		{
			throw new UnsupportedOperationException();
		}
		

		@Override
		public boolean isIndexable(
				String fieldName, 
				FieldType fieldType, 
				Application op,
				Collection<String> indexableFields
		) {
			// A null field name or a null field type is never indexable.
			if(fieldName == null || fieldType == null) {
				return false;
			}
			
			boolean ruleAccessible = fieldType.isRuleAccessible();
			
			// indexableFields must be non-null. A field is indexable when the list holds *, holds
			// the exact field name, or holds @RULEACCESSIBLE and the type is rule accessible. For
			// example, with [@RULEACCESSIBLE] a rule-accessible field returns true and any other
			// field returns false. The Application argument is not consulted.
			if(indexableFields.contains("*") || indexableFields.contains(fieldName) ||
					(indexableFields.contains("@RULEACCESSIBLE") && ruleAccessible)) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO
				(ReadableIndexResource<V, PK> resource, Class<V> type)
		{
			return null;
		}
		

		@Override
		public <V, PK extends Serializable> FacetIndexDAO newDocValueFacetIndexDAO
				(WritableIndexResource<V, PK> resource, Class<V> type)
		{
			return null;

		}
		
	////////////////////////////////////////////////////////////////////////////
		
		
		
		public void setAssignedIndexPort(int indexPort)
		{
			// CoreServer.startNode calls this with the node's published transport port, which is
			// stored as the transport local endpoint.
			getConfig().getTransport().setLocalEndpoint(indexPort);
		}
		
		public int getAssignedIndexPort()
		{
			return getConfig().getTransport().getDefaultPort();
		}
		
		public void setAssignedRestPort(int restPort)
		{
			// CoreServer.startNode calls this with the node's published HTTP port, which is stored
			// as the REST local endpoint.
			getConfig().getRest().setLocalEndpoint(restPort);
		}
		
		public int getAssignedRestPort()
		{
			return getConfig().getRest().getDefaultPort();
		}
		
		/**
		 * The port-range strings are returned as configured, without parsing.
		 */
		public String getLocalRestPortRanges(){
			return getConfig().getLocalRestPortRanges();
		}
		
		public String getLocalIndexPortRanges(){
			return getConfig().getLocalIndexPortRanges();
		}
		
		/**
		 * Returns the elasticsearch server properties configured for FMCORE.
		 */
		public Properties getServerProperties() {			
			
			// CoreServer.initNode turns each property of the FMCORE set into one node setting,
			// including path.data.
			Properties props = getConfig().getElasticsearchServerProperties("FMCORE");			
			return props;
		}
		
		@Override
		public boolean isIndexableTable(String tableWithSchema) {			
			
				// Every table is accepted, whatever its name.
				return true; 
			
		}

		@Override
		public boolean isEnabled() {
			// Decides whether CoreServer creates and starts the embedded node at all.
			return getConfig().getIsEnabled();
		}
		public Duration getConnectTimeout() {
			// The timeouts and SSL settings are all read from the REST section of the
			// configuration.
			return getConfig().getRest().getConnectTimeout();
		}

		public Duration getSocketTimeout() {
			return getConfig().getRest().getSocketTimeout();
		}

		public boolean isSsl() {
			return getConfig().getRest().useSsl();
		}

		public Optional<SSLContext> getSslContext() {
			return  getConfig().getRest().getSslContext();
		}
		
		
		public String getRestURI(boolean fullUri) {
			return (fullUri ? "http://" : "" )+ getHost() + ":" + getAssignedRestPort();
		}
		
		public String getIndexURI(boolean fullUri) {
			return (fullUri ? "http://" : "" )+getHost() + ":" + getAssignedIndexPort();			
			}		
}
