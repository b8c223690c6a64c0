/*
 * Command-line tool that loads the configured engine bean and sends a test command transaction
 * through each of its connectors. Socket connectors are tried against the host names of all
 * cluster members on the connector's local port. MQ connectors send on the configured queue and
 * read the reply from the connector's reply queue. Each test builds the same ping transaction,
 * sends it, and reads the return code field from that transaction, logging success only when the
 * code is "00". Connectors of any other type are logged as errors.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.Connector;
import com.ralnoro.finance.fraud.engine.MQConnector;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.SocketConnector;
import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.SendToMQAction;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueConfig;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class PingConnectors extends ConfiguredTool {

    private final ConnectionTester tester = new ConnectionTester();

    public static void main(String... args) {
        new PingConnectors(args).run();
    }

    private PingConnectors(String... args) {
        super(args, "ose", "ose.xml");
    }

    @Override
    public void run0() throws Exception {
        final OSE ose = getBean(beanName, OSE.class);

        for (Connector connector : ose.getConnectors()) {
            if (connector instanceof SocketConnector) {
                ArrayList<String> hosts = new ArrayList<String>();
                // Host names come from the cluster membership, not from the connector, so every
                // member's host is given to the client.
                for (Cluster.Member mbr : ose.cluster.members()) {
                    hosts.add(mbr.saddr.getHostName());
                }
                tester.testSocketConnection((SocketConnector) connector, hosts);
            } else if (connector instanceof MQConnector) {
                tester.testMqConnection((MQConnector) connector);
            } else {
                logger.error("Unknown connector type: " + connector.getClass().getName());
            }
        }
    }

    public static class ConnectionTester {
        private static final Logger logger = Logger.getLogger(PingConnectors.class);

        /**
         * Every ping uses the default message API with ASCII encoding.
         */
        MessageAPIEncoding apie = MessageApiEncodingFactory.getDefault().create(MessageAPI.getDefault(),
                Encoding.ASCII);

        public void testSocketConnection(SocketConnector conn, Collection<String> members) {
            InetSocketAddress addy = conn.getConfig().getLocalSocketAddress();
            OSESocketClient client = new OSESocketClient();
            client.setMessageApiEncoding(apie);
            // Connects using the list of member host names and the port of the connector's local
            // address.
            client.connect(members, addy.getPort());

            ParkableTransaction txn = buildPingTransaction();
            client.send(txn);

            StringBuilder builder = new StringBuilder();
            // The return code is read from the transaction object that was passed to send; "00"
            // counts as success and any other text is logged as a bad code.
            txn.getApi().getField("smh_rtn_code").decodeTrim(txn, builder);
            if (builder.toString().equals("00")) {
                logger.info("Successful ping to " + addy.getHostName() + " on port " + addy.getPort());
            } else {
                logger.info("Bad return code: " + builder.toString());
            }
        }

        public void testMqConnection(MQConnector conn) throws Exception {
            MessageQueueConfig sendQ = conn.getMessageQueueConfig();
            sendQ.setMessageContent(MessageContent.ALL_INTERNAL);
            // The receive queue copies the connection settings from the send queue but reads from
            // the connector's reply queue and is marked readable.
            MessageQueueConfig recvQ = new MessageQueueConfig();
            recvQ.setUserId(sendQ.userId);
            recvQ.setHost(sendQ.host);
            recvQ.setPort(sendQ.port);
            recvQ.setChannel(sendQ.channel);
            recvQ.setQueueManager(sendQ.queueManager);
            recvQ.setQueueName(conn.getConfig().replyQueueName);
            recvQ.setUseBindingMode(sendQ.useBindingMode);
            recvQ.setReadable(true);

            SendToMQAction action = new SendToMQAction(sendQ, recvQ);
            // The action is started with the same ASCII encoding used to build the transaction,
            // before execute is called.
            action.start(new StartContext(apie));

            ParkableTransaction txn = buildPingTransaction();
            action.execute(txn);

            StringBuilder builder = new StringBuilder();
            txn.getApi().getField("smh_rtn_code").decodeTrim(txn, builder);
            if (builder.toString().equals("00")) {
                logger.info("Successful ping to " + sendQ.queueName);
            } else {
                logger.info("Bad return code: " + builder.toString());
            }
        }

        public ParkableTransaction buildPingTransaction() {
            // Builds a CMD transaction with SMH and SCC segments, response required and command
            // code 0, then adds a YYY segment carrying transaction id 1.
            ClientTransaction txn = new ClientTransaction(apie);
            txn.context = new TransactionContext();
            txn.addSegment(SegmentType.SMH);
            txn.addSegment(SegmentType.SCC);

            StringBuilder builder = new StringBuilder();
            txn.getApi().getField("scc_seg_id_version").decodeTrim(txn, builder);

            MessageAPI api = txn.getApi();
            api.getField("smh_tran_type").setString(txn, "CMD");
            api.getField("smh_resp_req").setString(txn, "1");
            api.getField("scc_cmd_code").setLong(txn, 0L);

            // The YYY segment has to be present before its transaction id field is set.
            txn.addSegment(SegmentType.YYY);
            apie.yyyTransactionId.setLong(txn, 1L);

            return txn;
        }
    }
}
