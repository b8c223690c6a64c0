/*
 * Holds the host, port and domain of an OMR server, set as bean properties, and fetches that
 * domain's credentials through OmrHelper. Each getCredentials call validates the settings, opens a
 * new helper, and closes it whether or not the fetch succeeds.
 */
package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Fetches the list of credentials of a domain from an OMR server.
 *
 * <pre>&lt;bean class="OMR">
 *   &lt;property name="host" value="localhost"&gt;
 *   &lt;property name="port" value="..."&gt;
 *   &lt;property name="domain" value="Your-OMR-Domain-Name-Here"&gt;
 * &lt;/bean>
 * </pre>
 *
 */
public class OMR {

    private static final Logger logger = Logger.getLogger(OMR.class);

    private String host;
    private int port;
    private String domain;

    /**
     * @param host
     */
    public void setHost(String host)
    {
	this.host = host;
    }

    /**
     * @param port
     */
    public void setPort(int port)
    {
	this.port = port;
    }

    public void setDomain(String domain)
    {
	// Trims surrounding whitespace; a null domain throws NullPointerException here rather than in
	// validate.
	this.domain = domain.trim();
    }

    public String getDomain()
    {
	return domain;
    }

    private void validate()
    {
	Configurations.ensureNotEmpty("host", host);
	Configurations.ensureNotEmpty("domain", domain);
	// An unset int port stays 0, so zero or a negative value counts as not configured.
	if (port <= 0) {
	    throw new ConfigurationException("'port' not set");
	}
    }

    public List<OmrHelper.Credential> getCredentials()
    {
	validate();
	OmrHelper omr = new OmrHelper(host, port);
	try {
	     return omr.getCredentials(domain, true);
	} catch (OmrException x) {
	    // OmrException is wrapped so callers see a configuration failure.
	    throw new ConfigurationException(x);
	} finally {
	    try {
		omr.close();
	    } catch (RuntimeException x) {
		// A failing close is only logged, so it cannot replace the returned list or the exception
		// thrown.
		logger.warn("error closing OMR connection", x);
	    }
	}
    }

    @Override
    public String toString()
    {
	return host + ':' + port + '/' + domain;
    }
}
