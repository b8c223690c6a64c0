/*
 * Turns the byte stream of one connection into Transaction objects and runs the rule-index action
 * on each one. The Netty decode hook points a reusable input stream at the received bytes and
 * calls the inner decode for as long as it keeps completing messages. On first use, the inner
 * decode sniffs the message codec. It keeps a partly filled transaction between calls, and once
 * the codec completes a transaction it flattens a fixed set of SMH, CMX, RRF and SRP fields into a
 * map. That map goes into an ActionContext reused for every message, the action runs, and the
 * transaction is passed on. Codec, pending transaction and context are per-instance state, so each
 * channel needs its own decoder.
 */
package com.ralnoro.finance.fraud.analysis.rtm.decoder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.core.rules.RuleIndexAction;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.rtm.io.ByteBufInputStream;
import com.ralnoro.finance.fraud.transaction.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.VariableType;
import com.ralnoro.finserv.common.model.domain.transactions.CMXSegment;
import com.ralnoro.finserv.common.model.domain.transactions.RRFSegment;
import com.ralnoro.finserv.common.model.domain.transactions.SMHSegment;
import com.ralnoro.finserv.common.model.domain.transactions.SRPSegment;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionSegment;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decode network bytes into a transaction
 *
 */
public class ByteToTransactionDecoder extends ByteToMessageDecoder {

    private static final Logger logger = LogManager.getLogger(ByteToTransactionDecoder.class);
    protected MessageCodec mc;
    protected Transaction txn;
    /**
     * Reused for every read; its buf is set at the start of each Netty decode call and cleared in
     * the finally block.
     */
    private ByteBufInputStream is = new ByteBufInputStream();

    private List<AbstractAction> actions;

    /**
     * Only the RuleIndexAction from the list is ever executed; the other actions are stored but
     * not run here.
     */
    private RuleIndexAction action;
    private ObjectMapper mapper;
    private static int NUM_OF_DECODED = 0;
    /**
     * A single context instance is reused for every message on this connection; its indexable map
     * is replaced per decoded transaction.
     */
    private ActionContext ctx = null;
    private final FieldTypeModel fieldTypeModel;

    public ByteToTransactionDecoder(List<AbstractAction> actions, ObjectMapper mapper, TypeModel typeModel) {
        this.actions = actions;
        this.mapper = mapper;
        ctx = new ActionContext();
        this.fieldTypeModel = typeModel.getFieldTypeModel();

        // If the list holds more than one RuleIndexAction, the last one wins; if it holds none,
        // action stays null and transactions are passed on without running any action.
        for (AbstractAction abstractAction : actions) {
            if (abstractAction instanceof RuleIndexAction) {
                this.action = (RuleIndexAction) abstractAction;
            }
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.warn(cause.getMessage(), cause);
        ctx.close(); //Close the connection when an exception is raised.
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) throws Exception {
        // Reads go through a big-endian view of Netty's cumulated buffer, so multi-byte fields are
        // read most-significant byte first.
        is.buf = buf.order(ByteOrder.BIG_ENDIAN);
        try {
            // Stops when the buffer is drained or when the inner decode cannot complete a message;
            // unread bytes stay in Netty's cumulation for the next read.
            while ((is.buf.readableBytes() > 0) && decode(is, out)) {
            }
        } catch (RuntimeException e) {
            // logging is needed here otherwise msg and stack will be swallowed up.
            logger.error(e.getMessage(), e);
            // The connection cannot be resynchronised, so drop its state and close it.
            txn = null;
            // Consuming every remaining byte keeps ByteToMessageDecoder from feeding the same
            // broken data back into decode.
            buf.skipBytes(buf.readableBytes());
            ctx.close();
        } finally {
            // Clearing the reference stops the stream from holding a buffer that Netty may release
            // after this call.
            is.buf = null;
        }
    }

    protected boolean decode(ByteBufInputStream isstream, List<Object> out) throws Exception {
        // The codec is sniffed only once per decoder, from the first bytes of the connection, and
        // then used for every later message on it.
        if (mc == null) {
            mc = MessageCodec.sniff(isstream, MessageApiEncodingFactory.getDefault()); // set to default message API and
                                                                                       // Encoding
        }
        // A pending transaction survives a false return, so a message that spans several reads
        // keeps filling the same object.
        if (txn == null) {
            txn = new Transaction(mc.apie);
            txn.context = new TransactionContext();
        }

        // True means the codec completed a whole transaction; false leaves txn pending and ends
        // the outer loop.
        if (mc.transactionCodec.decode(txn, isstream)) {
            
            TransactionSegment txnSeg = getSegments(txn);
            IndexableMap txnMap = new IndexableMap();
            // The flattened fields are copied into a fresh map per transaction, so one message's
            // values never carry over into the next.
            txnMap.putAll(txnSeg);
            
            ctx.setIndexableMap(txnMap);
            
            if (logger.isDebugEnabled()) {
                logger.debug("txn.fields=" + txnMap.fields() + "\ntxns.decoded=" + ++NUM_OF_DECODED);
            }
            // The action runs before the transaction is added to out.
            if (action != null) {
                action.execute(ctx);
            }
            out.add(txn);
            txn = null; // set to null only when successfully decoded
            return true;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("message not decoded");
            }
        }
        return false;
    }

    private TransactionSegment getSegments(Transaction txn) {
        TransactionSegment ret = new TransactionSegment();
        
        // Only these four segment types are examined, and a type the message API does not define
        // (null segment) is skipped.
        String[] segmentTypes = new String[]{ SegmentType.SMH.name(), SegmentType.CMX.name(), SegmentType.RRF.name(), SegmentType.SRP.name()};
        
        // Whitelist of field names to extract; names the field type model does not know are
        // dropped when the visitor builds its lookup map.
        String[] fieldTypesStrValues =new String[] {
                SMHSegment.SMH_ACCT_TYPE.name(), SMHSegment.SMH_ACTIVITY_DETAIL1.name(),
                SMHSegment.SMH_ACTIVITY_DETAIL2.name(), SMHSegment.SMH_ACTIVITY_DETAIL3.name(),
                SMHSegment.SMH_ACTIVITY_TYPE.name(),
                SMHSegment.SMH_AUTHENTICATE_MTD.name(), SMHSegment.SMH_CHANNEL_TYPE.name(), SMHSegment.SMH_CUST_TYPE.name(),
                SMHSegment.SMH_MULTI_ORG_ID.name(), SMHSegment.SMH_MULTI_ORG_NODE_KEY.name(),SMHSegment.SMH_TRAN_TYPE.name(),
                CMXSegment.CMX_TRAN_ID.name(), CMXSegment.CMX_CREATE_TIMESTAMP.name(),
                RRFSegment.RRF_RULE_ID.name(), RRFSegment.RRF_BUILD_NUM.name(), RRFSegment.RRF_RULE_DATA.name(),
                SRPSegment.SRP_RULE_OVERTIME.name()};
        
        for (String segmentType : segmentTypes) {
            Segment seg = txn.getApi().getSegment(SegmentType.valueOf(segmentType));
            if(seg != null) {
                // A new visitor, and so a new lookup map, is built for each segment, but all of
                // them write into the same result segment.
                seg.visitFields(new FieldDecodeVisitor(ret, fieldTypeModel, fieldTypesStrValues), txn);
            }
        }
        
        return ret;
    }
    
    /**
     * Collects into the given TransactionSegment every present field whose upper-cased name is in
     * the whitelist, converted according to the codec type and the model's variable type.
     */
    private static class FieldDecodeVisitor implements Field.Visitor{
        private Map<String, FieldType> decodeFields = null;
        
        private TransactionSegment txnSeg = null;

        public FieldDecodeVisitor(TransactionSegment ret, FieldTypeModel fieldTypeModel, String ... decodeFieldStrValues) {
            this.decodeFields = getDecodeFields(fieldTypeModel, decodeFieldStrValues);
            this.txnSeg = ret;
        }
        
        /**
         * Maps each whitelisted name to its FieldType; for example a name with no model entry gets
         * no map key, so that field is never copied.
         */
        private Map<String, FieldType> getDecodeFields(FieldTypeModel fieldTypeModel, String ... decodeFieldStrValues) {
            Map<String, FieldType> ret = new HashMap<>();
            for (String fieldTypesStrValue : decodeFieldStrValues) {
                FieldType fieldType = fieldTypeModel.get(fieldTypesStrValue);
                if(fieldType != null) {
                    ret.put(fieldTypesStrValue, fieldType);
                }
            }
            
            return ret;
        }

        /**
         * Float and Numeric codecs hold numbers; any other codec type is handled as text or raw
         * bytes.
         */
        private boolean isNumber(FieldCodec.Type t) {
            if ((t == FieldCodec.Type.Float) || (t == FieldCodec.Type.Numeric)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void visitField(Field field, Transaction txn) {
                 // Fields absent from this transaction add no key at all, rather than a null
                 // value.
                 if (field.isMissing(txn))
                    return;
                else{
                    // The lookup uses the upper-cased field name, but the value is stored under
                    // field.name as it stands, so keys in the result keep the field's own casing.
                    FieldType fieldType = decodeFields.get(field.name.toUpperCase());
                    
                    if(fieldType != null) {
                        // With a numeric codec, the model's variable type decides the result:
                        // DATETIME or TIME give a Timestamp and DATE gives a java.sql.Date, both
                        // from the decoded millisecond time. Any other variable type keeps the
                        // plain number. A DATE-typed field with a text codec falls to the string
                        // branch instead.
                        if (isNumber(field.codec.type)) {
                            if(fieldType.getVariableTypeEnum() == VariableType.DATETIME || 
                                    fieldType.getVariableTypeEnum() == VariableType.TIME) {
                                txnSeg.put(field.name, new Timestamp(field.decodeMilliTime(txn)));
                            } else if (fieldType.getVariableTypeEnum() == VariableType.DATE) {
                                txnSeg.put(field.name, new Date(field.decodeMilliTime(txn)));
                            } else if(field.codec.type == FieldCodec.Type.Float) {
                                txnSeg.put(field.name, field.decodeDouble(txn));
                            } else if (field.codec.type == FieldCodec.Type.Numeric) {
                                txnSeg.put(field.name, field.decodeLong(txn));
                            } 
                        } else {                            
                            /*  RRF_RULE_DATA and SRP_RULE_OVERTIME are kept as raw byte arrays
                                instead of being read with field.decodeTrim(txn).
                            */
                            if (field.name.equalsIgnoreCase(RRFSegment.RRF_RULE_DATA.name()) || 
                                field.name.equalsIgnoreCase(SRPSegment.SRP_RULE_OVERTIME.name())) {
                                // The copy buffer is sized from field.length, and the whole field
                                // is copied from offset 0.
                                byte[] target = new byte[field.length];
                                field.getByteArray(txn, target, 0);
                                txnSeg.put(field.name, target);
                            } else {
                                // All other non-numeric whitelisted fields are stored as
                                // decodeTrim's result.
                                txnSeg.put(field.name, field.decodeTrim(txn));
                            }                            
                        }                    
                    }
                }
            }
    }
}
