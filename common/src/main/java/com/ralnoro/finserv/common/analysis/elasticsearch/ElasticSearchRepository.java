/*
 * Concrete repository wired by Spring: it takes the injected cluster client and returns it from
 * getClient, so each inherited search and count call goes through it.
 */
package com.ralnoro.finserv.common.analysis.elasticsearch;

import javax.inject.Inject;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public final class ElasticSearchRepository extends DefaultElasticSearchRepository {
	
	private final ICustomApi client;
	
	@Inject
	public ElasticSearchRepository(ElasticSearchClient client) {
		super();
		this.client = client;
	}
	
	@Override
	public ICustomApi getClient() {
		return client;
	}

}
