/*
 * Messaging parameter set for processor utilities; it adds no fields and reads properties only
 * through the base class.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import java.util.Properties;

public class MessagingProcessorParams extends MessagingParams {
    public MessagingProcessorParams() {
    }
    
    public void use(Properties p) {
        super.use(p);
    }
}
