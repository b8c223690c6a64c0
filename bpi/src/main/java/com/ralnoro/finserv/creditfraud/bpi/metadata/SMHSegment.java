/*
 * Holds a fixed-layout header segment as a byte array, with the ID-version in bytes 0-7, the
 * message version in bytes 8-15, the transaction type in bytes 16-18 and a one-byte response flag
 * at byte 48; the getters and setters read and write those slices of the array in place.
 */
package com.ralnoro.finserv.creditfraud.bpi.metadata;

import java.util.Arrays;

public class SMHSegment
  implements Segment
{
  public static final int SEGMENT_LENGTH = 118;
  public static final String SEG_ID_VERSION = "00000004";
  public static final int MSG_VERSION_OFFSET = 8;
  public static final int MSG_VERSION_LENGTH = 8;
  public static final int TRAN_TYPE_OFFSET = 16;
  public static final int TRAN_TYPE_LENGTH = 3;
  public static final int RESP_REQ_OFFSET = 48;
  public static final int RESP_REQ_LENGTH = 1;
  private byte[] buffer;
  public static final String SYSTEM_TRANSACTION = "CMD";
  
  public SMHSegment()
  {
    buffer = new byte[118];
    // Byte 32 is an ASCII space, so every field starts blank before "00000004" is written into the
    // first eight bytes.
    Arrays.fill(buffer, (byte)32);
    System.arraycopy("00000004".getBytes(), 0, buffer, 0, "00000004"
      .length());
  }
  
  public SMHSegment(byte[] buffer)
  {
    this.buffer = new byte[buffer.length];
    // Copies the caller's array, so later edits to it do not reach this segment; the length is not
    // checked, and getRespReq needs at least 49 bytes.
    System.arraycopy(buffer, 0, this.buffer, 0, buffer.length);
  }
  
  public byte[] getBytes()
  {
    return buffer;
  }
  
  public int getLength()
  {
    return 118;
  }
  
  public boolean isSMH()
  {
    return true;
  }
  
  public String getMsgVersion()
  {
    return new String(buffer, 8, 8);
  }
  
  public void setMsgVersion(String msgVersion)
  {
    // Copies exactly eight bytes, so a value that encodes to fewer than eight bytes throws
    // IndexOutOfBoundsException, and longer values are cut to eight.
    System.arraycopy(msgVersion.getBytes(), 0, buffer, 8, 8);
  }
  
  public String getTranType()
  {
    return new String(buffer, 16, 3);
  }
  
  public void setTranType(String tranType)
  {
    System.arraycopy(tranType.getBytes(), 0, buffer, 16, 3);
  }
  
  public String getRespReq()
  {
    return new String(buffer, 48, 1);
  }
  
  public void setRespReq(String value)
  {
    buffer[48] = ((byte)value.charAt(0));
  }
}
