/*
 * Holds the settings that MessageReader reads while draining or browsing a queue, each kept in an
 * atomic holder so callers can change it in place. Values come from the defaults below, from
 * another instance through the copy constructor, or from Properties through use(), which parses
 * known keys and registers each holder by name.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MessageReaderParams is used by the MessageReader to describe the desired behavior.
 */
public class MessageReaderParams extends UtilParams {
    /**
     * When true, go() sets browse mode and fire-and-forget on the MQ params before opening the
     * service.
     */
    public final AtomicBoolean BrowseQueue = new AtomicBoolean( true);
    public final AtomicBoolean CreateOutputFile = new AtomicBoolean( false);
    /**
     * Zero means no limit: go() loops while max == 0 or fewer messages have been received.
     */
    public final AtomicInteger MessageMax = new AtomicInteger( 0);
    /**
     * Messages whose running count is below this are counted as skipped; with 3, messages 1 and 2
     * are skipped and handling starts at 3.
     */
    public final AtomicInteger MessageSkip = new AtomicInteger( 0);
    public final AtomicBoolean ShowTransactions = new AtomicBoolean( true);
    public final AtomicBoolean ShowSummary = new AtomicBoolean( true);
    public final AtomicBoolean UseResponseQueue = new AtomicBoolean( false);

    /**
     * {@@see com.ralnoro.finserv.creditfraud.ose.util.UtilParams}
     */
    public MessageReaderParams() {
        super();
    }
    /**
     * {@@see com.ralnoro.finserv.creditfraud.ose.util.UtilParams}
     *
     * @param p a MessageReaderParams used to initialize this object
     */
    public MessageReaderParams(MessageReaderParams p) {
        // Copies the values into this object's own holders, so later changes to p do not reach
        // this copy.
        super(p);
        BrowseQueue.set( p.BrowseQueue.get());
        CreateOutputFile.set( p.CreateOutputFile.get());
        MessageMax.set( p.MessageMax.get());
        MessageSkip.set( p.MessageSkip.get());
        ShowSummary.set( p.ShowSummary.get());
        ShowTransactions.set( p.ShowTransactions.get());
        UseResponseQueue.set( p.UseResponseQueue.get());
    }
    /**
     * {@@see com.ralnoro.finserv.creditfraud.ose.util.UtilParams}
     *
     * @param p the Properties used to Initialize this object
     */
    @Override
    public void use(Properties p) {
        super.use(p);
        parseBoolean(p, "BrowseQueue", BrowseQueue);
        parseBoolean(p, "CreateOutputFile", CreateOutputFile);
        parseBoolean(p, "ShowSummary", ShowSummary);
        parseBoolean(p, "ShowTransactions", ShowTransactions);
        parseBoolean(p, "UseResponseQueue", UseResponseQueue);
        put("BrowseQueue", BrowseQueue);
        put("CreateOutputFile", CreateOutputFile);
        put("ShowTransactions", ShowTransactions);
        put("ShowSummary", ShowSummary);
        put("UseResponseQueue", UseResponseQueue);

        // The counts use the keys MaxMsg and SkipNum, the same names as the command-line usage
        // arguments.
        parseInt(p, "MaxMsg", MessageMax);
        parseInt(p, "SkipNum", MessageSkip);
        put("MaxMsg", MessageMax);
        put("SkipNum", MessageSkip);
    }
}
