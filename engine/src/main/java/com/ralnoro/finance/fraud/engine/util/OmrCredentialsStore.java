package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

/**
 * Fetches the list of credentials from the OMR server, one for each identity
 * group needed (jmx/meh/sor/ssl/tdr/jms).  Credentials are only fetched when
 * none has been set yet.
 */
public class OmrCredentialsStore extends CredentialsStore {

    private final OMR omr = new OMR();

    private Map<String, UserType> identities = new HashMap<String,
	    UserType>();

    @PostConstruct
    private void fetch()
    {
	// Runs after injection. The six default group names are added to the current map, overwriting
	// entries with the same keys. A null domain yields keys starting with "null".
	String domain = omr.getDomain();
	identities.put(domain + " OSE JMX GRP", UserType.JMX);
	identities.put(domain + " OSE MEH", UserType.MEH);
	identities.put(domain + " OSE SOR GRP", UserType.SOR);
	identities.put(domain + " OSE MQ SSL GRP", UserType.SSL);
	identities.put(domain + " OSE TDR GRP", UserType.TDR);
	identities.put(domain + " OSE JMS GRP", UserType.JMS);

	// With assertions on, a supplied map with extra entries fails this check.
	assert identities.size() == credentialsByType.length;

	// If any credential is already set, nothing is fetched.
	for (OmrHelper.Credential c : credentialsByType) {
	    if (c != null) {
		return;
	    }
	}
	for (OmrHelper.Credential cred : omr.getCredentials()) {
	    UserType type = identities.get(cred._identityName);
	    if (type != null) {
		// The first credential returned for a type wins.
		if (credentialsByType[type.ordinal()] == null) {
		    credentialsByType[type.ordinal()] = cred;
		}
	    }
	}
    }

    /**
     * @return the map of identity names to user types
     */
    public Map<String, UserType> getIdentities()
    {
	return identities;
    }

    /**
     * Defines a mapping between an OMR group name and the Enum
     * <code>UserType</code> maintained by the underlying credential store.
     * For example:
     *
     * <pre>
     * &lt;entry key="Your-OMR-Domain-Name-Here OSE JMX GRP" value="JMX"/>
     * &lt;entry key="Your-OMR-Domain-Name-Here OSE MQ SSL GRP" value="SSL"/>
     * &lt;entry key="Your-OMR-Domain-Name-Here OSE MEH" value="MEH"/>
     * &lt;entry key="Your-OMR-Domain-Name-Here OSE SOR GRP" value="SOR"/>
     * </pre>
     *
     * The above configuration defines the name of the group from which
     * credentials will be fetched.
     *
     * @param map
     */
    public void setIdentities(Map<String, UserType> map)
    {
	this.identities = map;
    }

    /**
     * @return the OMR bean used to fetch credentials
     */
    public OMR getOmr()
    {
	return omr;
    }
}
