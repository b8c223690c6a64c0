/*
 * Holds the settings for a Pumper as public fields with bean-style setters. It turns deck strings
 * into absolute URLs and, when no name was set, derives a short run name from them.
 */
package com.ralnoro.finance.fraud.engine.client.tools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class PumperConfig {
    public String name = "";
    /**
     * Buffer size used when the deck is streamed rather than preloaded.
     */
    public int deckBufferSize = 1024 * 1024; // 1 mb
    public URL[] deckURLs = new URL[0];
    /**
     * Number of transactions skipped at the start of each pass.
     */
    public int offset;
    public int repetitionCount = 1;
    public int span;
    /**
     * Zero or less means unlimited; Pumper.call() rewrites it to Long.MAX_VALUE.
     */
    public long transactionLimit = 0;
    /**
     * Caps each worker's sends per pass; zero is read as unlimited, as with transactionLimit.
     */
    public long deckLimit = 0;
    public int threadCount = 1;
    public int recordLength;
    /**
     * On by default, so a configuration with several decks must turn it off or opening the stream
     * throws.
     */
    public boolean preload = true;
    /**
     * Seconds between interval log lines; zero or less disables the poller.
     */
    public int dumpStatIntervalSecs = 1;

    /**
     * Sets the fixed record length; a preloaded file's length must be a
     * multiple of it.
     * 
     * @param length      Length of a record in bytes.
     */
    public void setRecordLength(final int length) {
        this.recordLength = length;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setThreadCount(final int threadCount) {
        this.threadCount = threadCount;
    }

    public void setDeckBufferSize(final int deckBufferSize) {
        this.deckBufferSize = deckBufferSize;
    }

    /**
     * Sets exactly one deck and, if name is still empty, names the run after the deck's last path
     * segment.
     */
    public void setDeck(final String deck)
            throws URISyntaxException, MalformedURLException {
        this.deckURLs = new URL[] {
                toURL(deck)
        };
        if (this.name.isEmpty())
            this.name = trim(deck);
    }

    private static URL toURL(final String s)
            throws URISyntaxException, MalformedURLException {
        final URI uri;
        try {
            uri = new URI(s);
        } catch (final URISyntaxException e) {
            // A string that fails URI parsing, such as one containing spaces, is taken as a file
            // path.
            return new File(s).getAbsoluteFile().toURI().toURL();
        }
        // A string with no scheme, or one that is not a valid URI, is treated as a local path and
        // made absolute.
        if (uri.getScheme() != null)
            return uri.toURL();
        return new File(s).getAbsoluteFile().toURI().toURL();
    }

    private static URL[] toURLs(final String[] decks)
            throws MalformedURLException, URISyntaxException {
        final URL[] urls = new URL[decks.length];
        for (int i = 0; i < decks.length; i++)
            urls[i] = toURL(decks[i]);

        return urls;
    }

    /**
     * Keeps the text after the last '/'; with no '/' the whole string is returned.
     */
    private static String trim(final String s) {
        return s.substring(s.lastIndexOf('/') + 1);
    }

    private static String toName(final String[] decks) {
        final StringBuilder sb = new StringBuilder();
        for (final String deck : decks) {
            final int len = sb.length();
            if (len > 0)
                sb.append(",");
            sb.append(trim(deck));
            // Truncation applies only after the first entry: for decks of 12, 12 and 1 characters,
            // the second pushes the length to 25, so the result is the first name followed by
            // ",...".
            if (sb.length() > 20 && len > 0) {
                sb.setLength(len + 1);
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * As with setDeck, a name that is already set is kept.
     */
    public void setDeckList(final String[] decks)
            throws MalformedURLException, URISyntaxException {
        this.deckURLs = toURLs(decks);
        if (this.name.isEmpty())
            this.name = toName(decks);
    }

    public void setDecks(final String decks)
            throws MalformedURLException, URISyntaxException {
        // Splits on a comma with optional surrounding whitespace, or on a run of whitespace, so
        // "a, b c" yields a, b and c.
        setDeckList(decks.split("(\\s*,\\s*|\\s+)"));
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }

    public void setRepetitionCount(final int repetitionCount) {
        this.repetitionCount = repetitionCount;
    }

    public void setSpan(final int span) {
        this.span = span;
    }

    public void setTransactionLimit(final long transactionLimit) {
        this.transactionLimit = transactionLimit;
    }

    public void setPreload(final boolean enabled) {
        this.preload = enabled;
    }

    public void setDumpStatIntervalSecs(final int dumpStatIntervalSecs) {
        this.dumpStatIntervalSecs = dumpStatIntervalSecs;
    }

    public void setDeckLimit(final long deckLimit) {
        this.deckLimit = deckLimit;
    }
}
