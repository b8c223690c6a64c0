package com.ralnoro.finserv.creditfraud.rules.service;

/**
 * Service interface.
 */
public interface EtlService extends PipelineService
{
    // Bean name of this service.
    final static String BEAN_NAME = "etlService";

    // Service name of this service.
    final static String SERVICE_NAME = "ETL";

}
