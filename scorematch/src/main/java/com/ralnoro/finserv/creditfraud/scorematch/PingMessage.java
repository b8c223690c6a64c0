/*
 * Checks that the remote service answers by sending one command transaction and checking the
 * reply. The transaction has an SMH segment of type CMD that asks for a response, and an SCC
 * segment with command code 0. The reply is read as a two-byte length followed by that many bytes.
 * Its first eight characters, decoded in the same encoding, must equal "00000004", or an
 * IOException is thrown.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.comptype.TranType;
import com.ralnoro.finserv.client.messaging.segments.SCCSegment;
import com.ralnoro.finserv.client.messaging.segments.SMHSegment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PingMessage{

	public static final void send(DataOutputStream out, DataInputStream in, Encoding encoding) throws IOException{
		byte[] pingTransaction = getPingTransaction(encoding);
		out.write(pingTransaction);
		out.flush();
		// readShort reads a signed big-endian length, and readFully blocks until that many bytes
		// arrive, throwing EOFException if the stream ends first.
		short responseLength = in.readShort();
		byte[] responseBuffer = new byte[responseLength];
		in.readFully(responseBuffer);
		// The reply must be at least eight bytes long, or this decode throws an index exception
		// before the check.
		String idVersion = new String(responseBuffer, 0, 8, encoding.getCharsetName());
		if( !"00000004".equals(idVersion) ){
			throw new IOException("OSE did not respond to a ping");
		}
	}
	
	/**
	 * The encoding passed here is the same one used to decode the reply in send.
	 */
	static final byte[] getPingTransaction(Encoding encoding){
		Transaction trans = new Transaction(encoding);
		SMHSegment smh = new SMHSegment();
		smh.setTranType(TranType.CMD);
		smh.setRespReq("1");
		trans.setSMHSegment(smh);
		SCCSegment scc = new SCCSegment();
		scc.setCmdCode(0L);
		trans.setSCCSegment(scc);
		byte[] buffer = trans.getBytes();
		return buffer;
	}
}
