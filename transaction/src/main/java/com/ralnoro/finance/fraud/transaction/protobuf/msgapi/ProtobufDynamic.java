package com.ralnoro.finance.fraud.transaction.protobuf.msgapi;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.DynamicMessage.Builder;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class ProtobufDynamic {

    public static final Logger logger = Logger.getLogger(ProtobufDynamic.class);

    // filename where the generated .desc is stored
    private static final String MSGAPI_DESC_FILE_NAME = "msgapi.desc";

    private static Descriptors.FileDescriptor filedesc = null;
    private static boolean success = false;
    // segments of the Transaction message
    private static List<FieldDescriptor> segmentList = null;
    // fields descriptor within the segment
    private static List<FieldDescriptor>[] segmentFieldList = null;
    // dynamic message builders
    private static ArrayList<Builder> segmentBuilders = null;
    // segments of the Transaction message that are also present in TransactionFromPy
    private static List<FieldDescriptor> segmentListFromPy = null;
    // fields descriptor within each segment of segmentListFromPy
    private static List<FieldDescriptor>[] segmentFieldListFromPy = null;

    // pass the directory for the generated descriptors
    public ProtobufDynamic(String dir) {
        FileInputStream fin = null;
        FileDescriptorSet filedescset = null;
        try {
            fin = new FileInputStream(dir + MSGAPI_DESC_FILE_NAME);
            filedescset = FileDescriptorSet.parseFrom(fin);
            // only the first descriptor file of the set is used
            filedesc = FileDescriptor.buildFrom(filedescset.getFile(0),
                    new FileDescriptor[] {});
        } catch (Exception e) {
            logger.warn(e.toString() + " static protobuf will be used ");
            return;
        }
        // the message descriptor defining segments name and types for a
        // transaction
        Descriptor trxDesc = filedesc.findMessageTypeByName("Transaction");
        segmentList = trxDesc.getFields();
        int segCount = segmentList.size();
        // list of lists of fields
        segmentFieldList = new List[segCount];
        segmentBuilders = new ArrayList<Builder>();

        // segment index
        int i = 0;
        for (FieldDescriptor seg : segmentList) {
            Descriptor segdesc;
            String s = seg.getName();
            segdesc = filedesc.findMessageTypeByName(s.toUpperCase());
            Builder segBuilder = DynamicMessage.newBuilder(segdesc);
            List<FieldDescriptor> fieldList = segdesc.getFields();
            segmentFieldList[i] = fieldList;
            segmentBuilders.add(segBuilder);
            i++;
        }

        // repeat the process to get the segments that are also present in
        // TransactionFromPy
        trxDesc = filedesc.findMessageTypeByName("TransactionFromPy");

        ListIterator<FieldDescriptor> iter = segmentList.listIterator();
        segmentListFromPy = new ArrayList<FieldDescriptor>();
        while (iter.hasNext()) {
            FieldDescriptor seg = iter.next();
            String s = seg.getName();
            FieldDescriptor pySeg = null;
            pySeg = trxDesc.findFieldByName(s);
            if (pySeg != null) {
                segmentListFromPy.add(seg);
            }
        }

        segCount = segmentListFromPy.size();
        // list of lists of fields
        segmentFieldListFromPy = new List[segCount];
        // segment index
        i = 0;
        for (FieldDescriptor seg : segmentListFromPy) {
            Descriptor segdesc;
            String s = seg.getName();
            segdesc = filedesc.findMessageTypeByName(s.toUpperCase());
            List<FieldDescriptor> fieldList = segdesc.getFields();
            segmentFieldListFromPy[i] = fieldList;
            i++;
        }
        success = true;
    }

    // get the segments of the Transaction message
    public List<FieldDescriptor> getSegmentList() {
        return segmentList;
    }

    // get the segments that are also present in TransactionFromPy
    public List<FieldDescriptor> getSegmentListFromPy() {
        return segmentListFromPy;
    }

    // get the builders for each segments
    public ArrayList<Builder> getSegmentBuilders() {
        return segmentBuilders;
    }

    // get the fields for each segments
    public List<FieldDescriptor>[] getSegmentFieldList() {
        return segmentFieldList;
    }

    // get the fields for each segments in segmentListFromPy
    public List<FieldDescriptor>[] getSegmentFieldListFromPy() {
        return segmentFieldListFromPy;
    }

    public Descriptor getTrxDesc(String trx) {
        return filedesc.findMessageTypeByName(trx);
    }

    public boolean getSuccess() {
        return success;
    }
}
