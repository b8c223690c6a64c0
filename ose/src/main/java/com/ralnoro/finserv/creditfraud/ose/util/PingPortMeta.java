/*
 * Command-line variant of PingPort whose main resolves the endpoint the same way, fetches the
 * transaction metadata through getMetadata and writes it to standard output. If no host was set,
 * nothing is fetched and a notice is printed instead.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Ping TCP Port sends a command message (command "0008") to an endpoint
 * and writes the transaction metadata it returns to standard output.
 */
public class PingPortMeta extends PingPort {
    public static void main(String[] args) {
        // main creates a PingPort and reports start and exit under the PingPort class.
        AbstractUtil.starting(PingPort.class);
        PingPort u = new PingPort();
        if (u.handleArgs(args) == false) {
            u.usage();
            AbstractUtil.exiting(PingPort.class, "invalid args ");
        }
        Charset encoding = ByteUtils.UTF8_CHARSET;
        TransactionMetadata m = null;
        try {
            // getMetadata connects only when handleArgs has set a host.
            m = u.getMetadata(encoding);
        }
        catch (Exception e) {
            e.printStackTrace();
            AbstractUtil.exiting(PingPort.class, "error ");
        }
        if (m != null) {
            try {
                // The writer wraps System.out using the platform's default charset.
                m.write(new BufferedWriter(new OutputStreamWriter(System.out)), true);
            }
            catch (IOException e) {
                e.printStackTrace();
                AbstractUtil.exiting(PingPort.class, "error ");
            }
        }
        else {
            // Reached when no host was set, so no connection was attempted.
            System.out.println("null transaction metadata received");
        }
        AbstractUtil.exiting(PingPort.class);
    }
    public PingPortMeta() {
        super();
    }
    /**
     * Targets a known endpoint directly, without going through handleArgs.
     */
    public PingPortMeta(String h, int p) {
        super(h, p);
    }
}
