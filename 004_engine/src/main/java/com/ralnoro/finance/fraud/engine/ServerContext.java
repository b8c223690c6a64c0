/*
 * Server-side start context that keeps the OSE's message API encoding in step with its own. The
 * constructor seeds it from the OSE, and the setter writes the chosen encoding back to the OSE
 * along with the 4.2M1 flag.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;

public final class ServerContext extends StartContext {

    public final OSE ose;

    public ServerContext(OSE ose) {
        super(ose.messageApiEncoding);
        this.ose = ose;
    }

    public void setMessageApiEncoding(MessageAPIEncoding m) {
        // The encoding may be set once, or set again only to the same instance; with assertions
        // enabled, a different second encoding fails here.
        assert ose.messageApiEncoding == null || ose.messageApiEncoding == m;
        super.setMessageApiEncoding(m);
        ose.messageApiEncoding = m;
        // The flag comes from the API version prefix, so a version string starting "04.02" sets it
        // true.
        ose.is42M1 = m.api.getVersionString().startsWith("04.02");
    }

    /** Specialized for Server Context */
    @Override
    public MessageAPIEncoding getMessageApiEncoding() {
        return (MessageAPIEncoding)super.getMessageApiEncoding();
    }
}
