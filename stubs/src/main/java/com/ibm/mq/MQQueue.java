/*
 * Stand-in for IBM MQ's com.ibm.mq.MQQueue: a queue kept as a folder of message files, one file
 * a message, taken in the order they were put. A get claims a file by renaming it, so several
 * readers in several programs never take the same message.
 */
package com.ibm.mq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unlike a real queue, this stub ignores open options, syncpoint, priority, expiry and maxLength.
 * Messages come out in file-name order, that is put time then sequence. A get deletes the file at
 * once, so a backout cannot return it.
 */
public class MQQueue {
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final String SUFFIX = ".msg";

    public String name;
    private final MQQueueManager queueManager;
    private final int openOptions;
    private final File folder;
    private boolean open = true;
    private String browsed;

    MQQueue(MQQueueManager queueManager, String name, int openOptions, File folder) throws MQException {
        this.queueManager = queueManager;
        this.name = name;
        this.openOptions = openOptions;
        this.folder = folder;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_UNKNOWN_OBJECT_NAME, name);
        }
    }

    public void put(MQMessage message) throws MQException {
        put(message, new MQPutMessageOptions());
    }

    /**
     * IBM MQ fails a put on a queue not opened for output with MQRC_NOT_OPEN_FOR_OUTPUT; this stub
     * never checks openOptions. Its put also never checks depth, so it never gives MQRC_Q_FULL for
     * a full queue.
     */
    public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
        check();
        if (Arrays.equals(message.messageId, MQC.MQMI_NONE) || (options.options & MQC.MQPMO_NEW_MSG_ID) != 0) {
            message.messageId = newId();
        }
        if ((options.options & MQC.MQPMO_NEW_CORREL_ID) != 0) {
            message.correlationId = newId();
        }
        message.putDateTime = new GregorianCalendar();
        String base = String.format("%019d-%09d", System.currentTimeMillis(), SEQUENCE.incrementAndGet() % 1_000_000_000);
        File temp = new File(folder, base + ".tmp" + ProcessHandle.current().pid());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            message.writeTo(out);
        } catch (IOException e) {
            throw failed(MQC.MQRC_Q_FULL, e);
        }
        if (!temp.renameTo(new File(folder, base + "-" + ProcessHandle.current().pid() + SUFFIX))) {
            throw failed(MQC.MQRC_Q_FULL, null);
        }
        options.resolvedQueueName = name;
        options.resolvedQueueManagerName = queueManager.name;
    }

    public void get(MQMessage message) throws MQException {
        get(message, new MQGetMessageOptions());
    }

    public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
        get(message, options, Integer.MAX_VALUE);
    }

    /**
     * maxLength is ignored. The whole message is always returned, so MQRC_TRUNCATED_MSG_FAILED
     * never arises, unlike IBM MQ.
     */
    public void get(MQMessage message, MQGetMessageOptions options, int maxLength) throws MQException {
        check();
        boolean browse = (options.options & (MQC.MQGMO_BROWSE_FIRST | MQC.MQGMO_BROWSE_NEXT)) != 0;
        long deadline = (options.options & MQC.MQGMO_WAIT) == 0 ? 0
                : options.waitInterval == MQC.MQWI_UNLIMITED ? Long.MAX_VALUE
                : System.currentTimeMillis() + options.waitInterval;
        byte[] wantMessageId = (options.matchOptions & MQC.MQMO_MATCH_MSG_ID) != 0
                && !Arrays.equals(message.messageId, MQC.MQMI_NONE) ? Arrays.copyOf(message.messageId, 24) : null;
        byte[] wantCorrelationId = (options.matchOptions & MQC.MQMO_MATCH_CORREL_ID) != 0
                && !Arrays.equals(message.correlationId, MQC.MQCI_NONE) ? Arrays.copyOf(message.correlationId, 24) : null;
        if ((options.options & MQC.MQGMO_BROWSE_FIRST) != 0) {
            browsed = null;
        }
        while (true) {
            String[] names = folder.list((d, n) -> n.endsWith(SUFFIX));
            if (names != null) {
                Arrays.sort(names);
                for (String n : names) {
                    if (browse && browsed != null && n.compareTo(browsed) <= 0) {
                        continue;
                    }
                    File file = new File(folder, n);
                    MQMessage candidate = new MQMessage();
                    if ((wantMessageId != null || wantCorrelationId != null || browse) && !read(file, candidate)) {
                        continue;
                    }
                    if ((wantMessageId != null && !Arrays.equals(wantMessageId, candidate.messageId))
                            || (wantCorrelationId != null && !Arrays.equals(wantCorrelationId, candidate.correlationId))) {
                        continue;
                    }
                    if (browse) {
                        browsed = n;
                        copy(candidate, message, options);
                        return;
                    }
                    File claimed = new File(folder, n + ".taken" + ProcessHandle.current().pid() + "-" + Thread.currentThread().getId());
                    if (!file.renameTo(claimed)) {
                        continue; // another reader took it
                    }
                    boolean ok = read(claimed, candidate);
                    // The claimed file is deleted even under MQGMO_SYNCPOINT, so a later backout
                    // cannot restore the message as a queue manager would.
                    claimed.delete();
                    if (ok) {
                        copy(candidate, message, options);
                        return;
                    }
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NO_MSG_AVAILABLE, name);
            }
            try {
                Thread.sleep(Math.max(1, Math.min(20, deadline - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw failed(MQC.MQRC_CONNECTION_BROKEN, e);
            }
            check();
        }
    }

    private static boolean read(File file, MQMessage into) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            into.readFrom(in);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void copy(MQMessage from, MQMessage to, MQGetMessageOptions options) throws MQException {
        try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(bytes)) {
            from.writeTo(out);
            out.flush();
            to.readFrom(new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        } catch (IOException e) {
            throw failed(MQC.MQRC_CONNECTION_BROKEN, e);
        }
        options.resolvedQueueName = name;
        options.returnedLength = to.getMessageLength();
    }

    private static byte[] newId() {
        byte[] id = new byte[24];
        long now = System.nanoTime();
        long seq = SEQUENCE.incrementAndGet();
        long pid = ProcessHandle.current().pid();
        for (int i = 0; i < 8; i++) {
            id[i] = (byte) (now >>> (8 * i));
            id[8 + i] = (byte) (seq >>> (8 * i));
            id[16 + i] = (byte) (pid >>> (8 * i));
        }
        return id;
    }

    /** The number of messages on the queue. */
    public int getCurrentDepth() throws MQException {
        check();
        String[] names = folder.list((d, n) -> n.endsWith(SUFFIX));
        return names == null ? 0 : names.length;
    }

    /** Queues of the stand-in are all local queues (MQQT_LOCAL = 1); there are no aliases. */
    public int getQueueType() throws MQException {
        check();
        return 1;
    }

    /** The depth a queue may reach: system property mq.stub.maxDepth, 5000 when unset. */
    public int getMaximumDepth() throws MQException {
        // A real queue reports its configured maximum depth and rejects puts beyond it; here the
        // number is only reported.
        check();
        return Integer.getInteger("mq.stub.maxDepth", 5000);
    }

    /**
     * Answers the character attribute MQCA_Q_NAME/MQCA_BASE_Q_NAME (2016/2002) with this queue's
     * name, blank-padded, since a stand-in queue is its own base queue; integer selectors get 0.
     */
    public void inquire(int[] selectors, int[] intAttrs, byte[] charAttrs) throws MQException {
        check();
        int i = 0;
        int c = 0;
        for (int selector : selectors) {
            if (selector >= 2001 && charAttrs != null) {
                byte[] n = name.getBytes();
                for (int k = 0; k < 48 && c < charAttrs.length; k++, c++) {
                    charAttrs[c] = k < n.length ? n[k] : (byte) ' ';
                }
            } else if (intAttrs != null && i < intAttrs.length) {
                // IBM MQ fills integer selectors with the queue's actual attribute values; this
                // stub always gives 0.
                intAttrs[i++] = 0;
            }
        }
    }

    public int getOpenOptions() {
        return openOptions;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() throws MQException {
        open = false;
    }

    private void check() throws MQException {
        queueManager.checkConnected();
        if (!open) {
            throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_CONNECTION_BROKEN, name);
        }
    }

    private MQException failed(int reason, Exception cause) {
        MQException e = new MQException(MQC.MQCC_FAILED, reason, name);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }
}
