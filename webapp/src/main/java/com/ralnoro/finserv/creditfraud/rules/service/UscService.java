/*
 * Constants for the USC pipeline service: its bean and service names.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

public interface UscService extends PipelineService {
    public static final String BEAN_NAME = "uscService";
    public static final String SERVICE_NAME = "USC";

}
