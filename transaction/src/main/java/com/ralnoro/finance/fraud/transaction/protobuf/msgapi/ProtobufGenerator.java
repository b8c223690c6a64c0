/*
 * Generates three source texts from the default MessageAPI segment layout: a proto2 schema, Java
 * source for a ProtobufJavaSetter that packs a Transaction into protobuf bytes, and Java source
 * for a ProtobufJavaGetter that unpacks those bytes back into a Transaction. Each generator walks
 * segments and then fields with visitor classes that append to one shared StringBuilder, so the
 * text is produced strictly in visit order. All three drop the same fields (names ending in
 * seg_id_version) and derive the same accessor names, so they must be changed together. Only main
 * runs on its own, and it writes only the schema.
 */
package com.ralnoro.finance.fraud.transaction.protobuf.msgapi;

import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ProtobufGenerator {

    private static String INDENT = "   ";
    private static String PROTOBUF_PACKAGE = "com.ralnoro.finance.fraud.transaction.protobuf.msgapi";
    private static final String PROTOBUF_CLASS = "TransactionProtos";

    /**
     * Returns getter source covering only RRR plus the Z-digit segments defined in the API, not
     * every segment the schema contains. Each segment gets a guarded block holding an anonymous
     * Field.Visitor whose switch is filled in by ProtobufGetterFieldVisitor.
     */
    public static String generateJavaGetter() {
        MessageAPI api = MessageAPI.getDefault();
        StringBuilder sb = new StringBuilder();
        // RRR is added unconditionally and first, so its block is always emitted ahead of any Z
        // segment, as long as the API defines it.
        List<SegmentType> segs = new ArrayList<>();
        segs.add(SegmentType.RRR);
        for (SegmentType s :SegmentType.values()) {
          // Keeps names whose first character is Z and whose second is a digit, such as a name
          // like Z1..., and only when the API defines that segment.
          if(s.toString().startsWith("Z") && Character.isDigit(s.toString().charAt(1))) {
            if(null != api.getSegment(s)) segs.add(s);
          }
        }
        sb.append("package "+PROTOBUF_PACKAGE+";\n");
        sb.append("import java.io.IOException;\n");
        sb.append("import java.text.SimpleDateFormat;\n");
        sb.append("import java.util.Arrays; \n");
        sb.append("import java.util.Date;\n");
        sb.append("import com.google.protobuf.ByteString;\n");
        sb.append("import com.ralnoro.finance.fraud.transaction.Segment;\n");
        sb.append("import com.ralnoro.finance.fraud.transaction.SegmentType;\n");
        sb.append("import com.ralnoro.finance.fraud.transaction.Transaction;\n");
        sb.append("import com.ralnoro.finance.fraud.transaction.field.Field;\n");
        sb.append("public class ProtobufJavaGetter {\n");
        // One field per chosen segment holds that segment's parsed message, so the per-field
        // switch code can read from it by the segment's name.
        for (SegmentType st : segs) {
            sb.append(INDENT+"private "+
                PROTOBUF_PACKAGE+"."+PROTOBUF_CLASS+"."+st.name()+" "+st.name()+";\n");
        }
        // The generated constructor fills sasEpochTime with 1960-01-01 in UTC milliseconds, and
        // millsecDay is 86,400,000; Date fields are stored as day counts from that epoch.
        sb.append(INDENT+"private long sasEpochTime;\n");
        sb.append(INDENT+"private final long millsecDay = (long)1000*60*60*24;\n");
        sb.append(" \n");
        sb.append(INDENT+"public ProtobufJavaGetter() {\n");
        sb.append(INDENT+INDENT+"SimpleDateFormat sdf = new SimpleDateFormat(\"yyyyMMdd\");\n");
        sb.append(INDENT+INDENT+"try { \n");
        sb.append(INDENT+INDENT+INDENT+"sdf.setTimeZone(java.util.TimeZone.getTimeZone(\"UTC\"));\n");
        sb.append(INDENT+INDENT+INDENT+"Date sasEpoch = sdf.parse(\"19600101\");\n");
        sb.append(INDENT+INDENT+INDENT+"sasEpochTime = sasEpoch.getTime();\n");
        sb.append(INDENT+INDENT+"} catch  (Exception e) { e.printStackTrace(); }\n");
        sb.append(INDENT+"}\n");

        sb.append(INDENT+" \n");
        // The generated method writes into instance fields and reuses one StringBuilder, so calls
        // on a shared instance are serialized.
        sb.append(INDENT+"public synchronized void getProtobufVals(Transaction txn, byte[] trxdata) throws IOException {\n");
        sb.append(INDENT+INDENT+"Segment segment;\n");
        sb.append(INDENT+INDENT+
                PROTOBUF_PACKAGE+"."+PROTOBUF_CLASS+".Transaction trans = \n");
        sb.append(INDENT+INDENT+INDENT+
          PROTOBUF_PACKAGE+"."+PROTOBUF_CLASS+".Transaction.parseFrom(trxdata);\n");
        // This local sb in the generated code is what each Text case appends to; every visitField
        // call resets it with setLength(0) before use.
        sb.append(INDENT+INDENT+"final StringBuilder sb = new StringBuilder();\n");




        // The accessor name is the segment name with its first character kept and the rest
        // lower-cased, so RRR yields trans.getRrr().
        for (SegmentType st : segs) {
            sb.append(INDENT+INDENT+"this."+st.name()+" = trans.get"+st.name().charAt(0)+st.name().substring(1).toLowerCase()+"();\n");
        }
        sb.append(" \n");
        for (SegmentType st : segs) {
            Segment segment = api.getSegment(st);
            // Needed because RRR was added without checking that the API defines it.
            if (null ==  segment) continue;

            // The generated code skips a segment the target Transaction does not hold, so its
            // fields are never encoded.
            sb.append(INDENT+INDENT+"if (null != txn.getSegment(SegmentType."+st.name()+")) {\n");
            sb.append(INDENT+INDENT+INDENT+"segment = txn.messageApiEncoding.api.getSegment(SegmentType."+st.name()+");\n");
            sb.append(INDENT+INDENT+INDENT+"final Field.Visitor "+st.name()+"getter = new Field.Visitor() {\n");
            sb.append(INDENT+INDENT+INDENT+"public void visitField(Field field, Transaction txn) { \n");
            sb.append(INDENT+INDENT+INDENT+"double value;\n");
            // The time and date locals are declared only in the RRR visitor, since only RRR's Time
            // and Date cases are given variables here.
            if (st.toString().startsWith("RRR")){
                sb.append(INDENT+INDENT+INDENT+"long   time;\n");
                sb.append(INDENT+INDENT+INDENT+"long   date;\n");
            }
            sb.append(INDENT+INDENT+INDENT+"sb.setLength(0);\n");
            sb.append(INDENT+INDENT+INDENT+"switch (field.name) {\n");

            // The generator's own StringBuilder is passed in, so the case labels land inside the
            // switch that was just opened.
            segment.visitFields(new ProtobufGetterFieldVisitor(sb), null);

            sb.append(INDENT+INDENT+INDENT+"}\n");
            sb.append(INDENT+INDENT+INDENT+"}\n");
            sb.append(INDENT+INDENT+INDENT+"};\n");
            sb.append(INDENT+INDENT+INDENT+"segment.visitFields("+st.name()+"getter, txn);\n");
            if (st.isVariableLength && (st.name().startsWith("I") || st.name().startsWith("Z") || !st.name().startsWith("O"))) {
                sb.append(INDENT+INDENT+INDENT+"if ("+st.name()+".has"+st.name()+"VariableData()) { \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+"int hl = segment.getInvariantLength(); \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+"ByteString bs = "+st.name()+".get"+st.name()+"VariableData(); \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+"int vdl = (int)"+st.name()+".get"+st.name()+"ContentLength(); \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+"byte[] buf = txn.getSegment(SegmentType."+st.name()+"); \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+"int bl = buf.length; \n");
                // If the held segment is too short for the header plus content, the generated code
                // grows a copy, fills it, and stores it back with addSegment. For example, hl 40
                // and vdl 10 against a 45-byte buffer leads to a copy of length 40 plus bs.size().
                sb.append(INDENT+INDENT+INDENT+INDENT+"if (bl < hl + vdl) {  \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+"buf = Arrays.copyOf(buf, hl+bs.size());  \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+"bs.copyTo(buf, 0, hl, vdl);   \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+"txn.addSegment(SegmentType."+st.name()+", buf); \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+"}  \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+"else \n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+"bs.copyTo(buf, hl);  \n");
                sb.append(INDENT+INDENT+INDENT+"} \n");
            }

            sb.append(INDENT+INDENT+"}\n");
        }
        sb.append(" \n");
        sb.append(INDENT+"}\n");
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Emits one switch case per field that re-encodes a decoded protobuf value into the
     * Transaction through the codec matching the field's type.
     */
    static class ProtobufGetterFieldVisitor implements Field.Visitor {
        StringBuilder sb;
        ProtobufGetterFieldVisitor(StringBuilder sb) {this.sb = sb;}
        public void visitField(Field field, Transaction txn) {
            // These fields have no schema entry (ProtobufFieldVisitor skips them too), so no
            // accessor exists to read them.
            if(field.name.endsWith("seg_id_version")) return;

            sb.append(INDENT+INDENT+INDENT+INDENT);
            sb.append("case \""+field.name+"\":\n");
            sb.append(INDENT+INDENT+INDENT+INDENT+INDENT);
            // The has-check leaves a field untouched in the Transaction when the sender never set
            // it, because the setter returns early for missing fields.
            sb.append("if ("+field.segmentType+"."+fieldGetter("has",field.name)+") {\n");
            sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+INDENT);

            if(field.codec.type == FieldCodec.Type.Text) {
                sb.append("sb.append("+field.segmentType+".");
                sb.append(fieldGetter("get", field.name) + ");\n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+INDENT+"field.encodeText(txn, sb.toString());\n");
            } else if(field.codec.type == FieldCodec.Type.Time) {
                // The cast binds to the getter result before the multiplication, so fractional
                // seconds are dropped first: 12.7 becomes 12, then 12000 ms.
                sb.append("time = (long)"+field.segmentType +".");
                sb.append(fieldGetter("get",field.name)+"*1000;\n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+INDENT+"field.encodeMilliTime(txn, time);\n");
            } else if(field.codec.type == FieldCodec.Type.Date) {
                // The day count is multiplied first and the result rounded to the nearest
                // millisecond, so a fractional day count keeps its offset. Example: 2.0 gives
                // 172,800,000 ms, and sasEpochTime is added next.
                sb.append("date = Math.round("+field.segmentType +".");
                sb.append(fieldGetter("get",field.name)+"*millsecDay);\n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+INDENT+"date = date+sasEpochTime;\n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+INDENT+"field.encodeMilliTime(txn, date);\n");
            } else {
                sb.append("value = "+field.segmentType +".");
                sb.append(fieldGetter("get",field.name)+";\n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+INDENT+"field.encodeDouble(txn, value);\n");
            }
            sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+"}\n");
            sb.append(INDENT+INDENT+INDENT+INDENT+INDENT+"break;\n");
        }
        /**
         * Splits on underscores, copies any leading digits of each part unchanged, upper-cases the
         * next character and copies the rest. For example, card_3ds_flag with get gives
         * getCard3DsFlag(). An empty part from a leading or doubled underscore makes charAt(0)
         * throw, while trailing underscores are dropped by split.
         */
        private String fieldGetter(String mt, String fieldName) {
            final String[] fieldParts = fieldName.split("_");
            final StringBuilder sb = new StringBuilder();
            sb.append(mt);
            for (String fieldPart : fieldParts) {
                int index = 0;
                // An all-digit part breaks out here with index equal to its length, so the part is
                // copied as digits with nothing upper-cased.
                while (Character.isDigit(fieldPart.charAt(index))) {
                    index++;
                    if (index >= fieldPart.length()) break;
                }
                if (index > 0) {
                    sb.append(fieldPart.substring(0,index));
                }
                if (index < fieldPart.length()) {
                    sb.append(fieldPart.substring(index, index + 1).toUpperCase());
                    if (fieldPart.length() > index + 1)
                        sb.append(fieldPart.substring(index + 1));
                }
            }
            sb.append("()");
            return sb.toString();
        }
    }

    /**
     * Returns setter source in which setProtobufVals fills one reused Builder per schema segment,
     * attaches each to the Transaction builder, and serializes the result.
     */
    public static String generateJavaSetter() {
        MessageAPI api = MessageAPI.getDefault();
        StringBuilder sb = new StringBuilder();
        sb.append("package "+PROTOBUF_PACKAGE+";\n");
        sb.append("import java.io.ByteArrayOutputStream;\n");
        sb.append("import java.io.IOException;\n");
        sb.append("import java.util.Date;\n");
        sb.append("import java.text.SimpleDateFormat;\n");
        sb.append("import com.google.protobuf.ByteString;\n");
        sb.append("import com.ralnoro.finance.fraud.transaction.Segment;\n");
        sb.append("import com.ralnoro.finance.fraud.transaction.SegmentType;\n");
        sb.append("import com.ralnoro.finance.fraud.transaction.Transaction;\n");
        sb.append("import com.ralnoro.finance.fraud.transaction.field.Field;\n");
        sb.append("import "+PROTOBUF_PACKAGE+ ".TransactionProtos.*;\n");
        sb.append("public class ProtobufJavaSetter {\n");
        sb.append("private "+
        PROTOBUF_PACKAGE+"."+PROTOBUF_CLASS+".Transaction.Builder transBuilder = "+
        PROTOBUF_PACKAGE+"."+PROTOBUF_CLASS+".Transaction.newBuilder();\n");

        // This filter matches ProtobufSegmentVisitor, so a Builder is declared exactly for those
        // segments that have a message in the schema.
        Segment.Visitor declareBuilders = new Segment.Visitor() {
            public void visitSegment(Segment segment, Transaction txn) {
                Boolean foundV = false;
                if (segment.type.isVariableLength) {
                    if ( (segment.type.name().startsWith("I"))
                            || (segment.type.name().startsWith("Z"))
                            || (segment.type.name().startsWith("O"))) {
                        foundV = true;
                    } else if (!segment.type.name().startsWith("V"))
                        return;
                }
                sb.append("private "+segment.type+".Builder "+segment.type+"Builder = "+segment.type+".newBuilder();\n");
            }};

        api.visitSegments(declareBuilders, null);
        sb.append(" \n");
        // SimpleDateFormat and the builders are per-instance mutable state, which is why the
        // generated setProtobufVals is synchronized.
        sb.append("private final SimpleDateFormat sdf = new SimpleDateFormat(\"yyyyMMdd\");\n");
        sb.append("private long sasEpochTime;\n");
        sb.append("private final long millsecDay = (long)1000*60*60*24;\n");
        sb.append(" \n");
        sb.append("public ProtobufJavaSetter() {\n");
        sb.append("    try {\n");
        // The epoch and the dates are parsed in UTC, the zone the date codecs use, and every date
        // field is a whole day count from it.
        sb.append("       sdf.setTimeZone(java.util.TimeZone.getTimeZone(\"UTC\"));\n");
        sb.append("       Date sasEpoch = sdf.parse(\"19600101\");\n");
        sb.append("       sasEpochTime = sasEpoch.getTime();\n");
        sb.append("    } catch  (Exception e) { e.printStackTrace(); }\n");
        sb.append("}\n");
        sb.append(" \n");
        sb.append("public synchronized byte[] setProtobufVals(Transaction txn) throws IOException{\n");
        // The builders are fields reused across calls, so both the Transaction builder and each
        // segment builder are cleared to keep a previous transaction's values from carrying over.
        sb.append("transBuilder.clear();\n");
        sb.append("Segment segment;\n");
        sb.append("final StringBuilder sb = new StringBuilder();\n");
        ProtobufSetterSegmentVisitor visitor = new ProtobufSetterSegmentVisitor(sb);
        api.visitSegments(visitor, null);
        sb.append("ByteArrayOutputStream bos = new ByteArrayOutputStream();\n");
        sb.append("transBuilder.build().writeTo(bos);\n");
        sb.append("return bos.toByteArray();\n");
        sb.append("}\n");
        sb.append("}\n");
        return sb.toString();
    }
    /**
     * Emits, for each schema segment, a guarded block that copies present fields into that
     * segment's builder, attaches variable data where applicable, and sets the builder on
     * transBuilder.
     */
    static class ProtobufSetterSegmentVisitor implements Segment.Visitor  {
        StringBuilder sb;
        int count = 0;
        public ProtobufSetterSegmentVisitor(StringBuilder sb) { this.sb = sb;}
        public void visitSegment(Segment segment, Transaction txn) {
            Boolean foundV = false;
            if (segment.type.isVariableLength) {
                if ( (segment.type.name().startsWith("I"))
                        || (segment.type.name().startsWith("Z")) 
                        || (segment.type.name().startsWith("O"))) {
                    foundV = true; 
                } else if (!segment.type.name().startsWith("V"))
                    return;
            }
            sb.append("if (null != txn.getSegment(SegmentType."+segment.type+")) {\n");
            sb.append(INDENT);
            sb.append("segment = txn.messageApiEncoding.api.getSegment(SegmentType."+segment.type+");\n");
            sb.append(INDENT);
            sb.append(segment.type+"Builder.clear();\n");
            sb.append(INDENT);
            sb.append("final Field.Visitor "+segment.type+"setter = new Field.Visitor() {\n");
            sb.append(INDENT);
            sb.append("public void visitField(Field field, Transaction txn) { \n");
            sb.append(INDENT);
            // A missing field leaves its protobuf field unset, which the getter's has-check later
            // skips.
            sb.append("if (field.isMissing(txn)) return;\n");
            sb.append(INDENT);
            sb.append("Date date;\n");
            sb.append(INDENT);
            sb.append("sb.setLength(0);\n");
            sb.append(INDENT);
            sb.append("switch (field.name) {\n");
            segment.visitFields(new ProtobufSetterFieldVisitor(sb), txn);
            sb.append(INDENT);
            sb.append("}\n");
            sb.append(INDENT);
            sb.append("}\n");
            sb.append(INDENT);
            sb.append("};\n");
            sb.append(INDENT);
            sb.append("segment.visitFields("+segment.type+"setter, txn);\n");
            // As in the getter, this is true for variable-length segments not starting with O, so
            // O segments get a schema slot for variable data that this setter never fills.
            if (segment.type.isVariableLength && ((segment.type.name().startsWith("I")) || (segment.type.name().startsWith("Z")) || (!segment.type.name().startsWith("O")))) {
                sb.append(INDENT+"int vl = 0;\n");
                sb.append(INDENT+"Field f = segment.getVariableLengthField();\n");
                sb.append(INDENT+"if (f != null && txn.hasSegment(SegmentType."+segment.type+"))\n");
                sb.append(INDENT+INDENT+"vl = f.decodeInt(txn);\n");
                // The variable-length field's decoded value gives the byte count; the bytes taken
                // start right after the invariant header, at offset hl.
                sb.append(INDENT+"if (vl > 0) {\n");
                sb.append(INDENT+INDENT+"int hl = segment.getInvariantLength();\n");
                sb.append(INDENT+INDENT+"byte[] buf = txn.getSegment(SegmentType."+segment.type+");\n");
                sb.append(INDENT+INDENT+"ByteString bs=ByteString.copyFrom(buf, hl, vl); \n");
                sb.append(INDENT+INDENT+segment.type+"Builder.set"+segment.type+"VariableData(bs);\n");
                sb.append(INDENT+"}\n");
            }
            sb.append(INDENT);
            // The setter name is built from the lower-cased segment name with its first letter
            // capitalized, so RRR gives transBuilder.setRrr, matching the getter's getRrr.
            String sName = segment.type.name().toLowerCase();
            sName = sName.substring(0,1).toUpperCase()+sName.substring(1);
            sb.append("transBuilder.set"+sName+"("+segment.type+"Builder);\n");
            sb.append("}\n");
        }
    }

    /**
     * Emits one switch case per field that decodes the Transaction value and passes it to the
     * segment builder's setter, converted by codec type.
     */
    static class ProtobufSetterFieldVisitor implements Field.Visitor {
        StringBuilder sb;
        ProtobufSetterFieldVisitor(StringBuilder sb) {this.sb = sb;}
        public void visitField(Field field, Transaction txn) {
            if(field.name.endsWith("seg_id_version")) return;

            sb.append(INDENT);
            sb.append(INDENT);
            sb.append("case \""+field.name+"\":\n");
            sb.append(INDENT+INDENT+INDENT);
            if(field.codec.type == FieldCodec.Type.Text) {
                sb.append(getFieldSetter(field.segmentType,field.name)+"field.decodeTrim(txn));\n");
            } else if(field.codec.type == FieldCodec.Type.Bits) {
                // The array length comes from the field definition at generation time and is fixed
                // into the emitted code.
                sb.append("{ byte[] bytes = new byte["+field.getLength()+"];\n");
                sb.append(INDENT);
                sb.append(INDENT);
                sb.append(INDENT);
                sb.append("field.getByteArray(txn, bytes, 0);\n");
                sb.append(INDENT);
                sb.append(INDENT);
                sb.append(INDENT);
                sb.append(getFieldSetter(field.segmentType,field.name)+" com.google.protobuf.ByteString.copyFrom(bytes)); }\n");
            } else if(field.codec.type == FieldCodec.Type.Time) {
                // Milliseconds are divided by 1000 into seconds, and the getter multiplies back by
                // 1000.
                sb.append(getFieldSetter(field.segmentType,field.name)+"field.decodeMilliTime(txn)/1000);\n");
            } else if(field.codec.type == FieldCodec.Type.Date) {
                sb.append("try {\n");
                sb.append(INDENT+INDENT+INDENT+INDENT);
                sb.append("sb.append(field.decodeTrim(txn));\n");
                sb.append(INDENT+INDENT+INDENT+INDENT);
                // A six-character value is treated as year and month and padded to the first day,
                // so 196003 becomes 19600301.
                sb.append("if (sb.length()== 6)\n");
                sb.append(INDENT+INDENT+INDENT+INDENT+INDENT);
                sb.append("sb.append(\"01\");\n");
                sb.append(INDENT+INDENT+INDENT+INDENT);
                sb.append("date = sdf.parse(sb.toString());\n");
                sb.append(INDENT+INDENT+INDENT+INDENT);
                // Days since the epoch, as a double: 19600301 parses to 31 + 29 = 60 days after
                // 1960-01-01, giving 60.0.
                sb.append(getFieldSetter(field.segmentType, field.name) + "(double)(date.getTime()-sasEpochTime)/millsecDay);\n");
                sb.append(INDENT+INDENT+INDENT);
                // On a parse failure the stack trace is printed and the date field stays unset in
                // the builder.
                sb.append("} catch  (Exception e) { e.printStackTrace(); }\n");
            } else {
                sb.append(getFieldSetter(field.segmentType,field.name)+"field.decodeDouble(txn));\n");
            }
            sb.append(INDENT);
            sb.append(INDENT);
            sb.append(INDENT);
            sb.append("break;\n");
        }
        /**
         * Uses the same name mangling as fieldGetter, but with a segment builder prefix and an
         * open parenthesis; callers append the argument and the closing parenthesis. For example,
         * txn_amt in RRR gives RRRBuilder.setTxnAmt(.
         */
        private String getFieldSetter(SegmentType st, String fieldName) {
          final String[] fieldParts = fieldName.split("_");
          final StringBuilder sb = new StringBuilder();
          sb.append(st+"Builder.set");
          for (String fieldPart : fieldParts) {
              int index = 0;
              while (Character.isDigit(fieldPart.charAt(index))) {
                  index++;
                  if (index >= fieldPart.length()) break;
              }
              if (index > 0) {
                  sb.append(fieldPart.substring(0,index));
              }
              if (index < fieldPart.length()) {
                  sb.append(fieldPart.substring(index, index + 1).toUpperCase());
                  if (fieldPart.length() > index + 1)
                      sb.append(fieldPart.substring(index + 1));
              }
          }
          sb.append("(");
          return sb.toString();
      }
    }

    /**
     * Writes only the schema, to the first argument or to msgapi.proto in the working directory;
     * getBytes uses the platform default charset.
     */
    public static void main(String[] args) {
        try {
            System.out.print("Starting ProtobufGenerator");
            Files.write(Paths.get(args.length > 0 ? args[0] : "msgapi.proto"), generateProtobufFile().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.print("Finished ProtobufGenerator");
    }
    /**
     * Segment messages are appended first, as the visitor runs, and the Transaction message that
     * references them comes last.
     */
    public static String generateProtobufFile() {
        MessageAPI api = MessageAPI.getDefault();
        StringBuilder sb = new StringBuilder();
        sb.append("syntax = \"proto2\";\n");
        sb.append("package msgapi;\n");
        sb.append("option java_package=\""+PROTOBUF_PACKAGE+"\";\n");
        sb.append("option java_outer_classname=\""+PROTOBUF_CLASS+"\";\n");
        ProtobufSegmentVisitor visitor = new ProtobufSegmentVisitor(sb);
        api.visitSegments(visitor, null);
        sb.append("message Transaction {\n");
        // Tag numbers follow segment visit order from 1, so inserting or reordering segments in
        // the API renumbers tags and breaks reading of bytes written earlier.
        int count = 1;
        for (String segment : visitor.segments) {
            sb.append(INDENT);
            sb.append("optional ");
            sb.append(segment);
            sb.append(" ");
            sb.append(segment.toLowerCase());
            sb.append(" = "+count++ +";\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Variable-length segments are left out unless their name starts with I, Z, O or V; each kept
     * segment's name is recorded for the Transaction message.
     */
    static class ProtobufSegmentVisitor implements Segment.Visitor  {
        StringBuilder sb;
        final ArrayList<String> segments = new ArrayList<>();
        public ProtobufSegmentVisitor(StringBuilder sb) { this.sb = sb;}
        public void visitSegment(Segment segment, Transaction txn) {
            if (segment.type.isVariableLength && 
                  !(segment.type.name().startsWith("I")) && 
                  !(segment.type.name().startsWith("Z")) && 
                  !(segment.type.name().startsWith("O")) &&
                  !(segment.type.name().startsWith("V"))
               ) return;
            segments.add(segment.type.toString());
            sb.append("message "+segment.type+" {\n");
            ProtobufFieldVisitor pfv = new ProtobufFieldVisitor(sb);
            segment.visitFields(pfv, txn);
            if (segment.type.isVariableLength) {
                Field f = segment.getVariableLengthField();
                if (null != f) {
                    sb.append(INDENT);
                    // pfv.count is the next number after the last field tag, so the variable data
                    // always takes the first free tag of the message.
                    sb.append("optional bytes  " + segment.type.name().toLowerCase() + "_variable_data  = " + pfv.count + ";\n");
                }
            }
            sb.append("}\n");
        }
    }
    /**
     * Maps codec types to proto types: Text becomes string, Bits becomes bytes, and every other
     * type, including Time and Date, becomes double.
     */
    static class ProtobufFieldVisitor implements Field.Visitor {
        StringBuilder sb;
        /**
         * Skipped fields return before incrementing, so tags stay consecutive from 1 in field
         * visit order.
         */
        private int count = 1;
        public ProtobufFieldVisitor(StringBuilder sb) {this.sb = sb;}
        public void visitField(Field field, Transaction txn) {
            if(field.name.endsWith("seg_id_version")) return;

            sb.append(INDENT);
            sb.append("optional ");
            if(field.codec.type == FieldCodec.Type.Text) {
                sb.append("string ");
            } else if(field.codec.type == FieldCodec.Type.Bits) {
                sb.append("bytes ");
            } else {
                sb.append("double ");
                sb.append(field.name);
                // A NaN default means an unset double reads as NaN rather than 0.
                sb.append(" = "+count++ +" [default = nan] ;\n");
                return;
            }

            sb.append(field.name);
            sb.append(" = "+count++ +";\n");
        }
    }
}
