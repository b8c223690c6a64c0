/*
 * Base for SAS implementations that, on start, installs the SAS metadata's message API encoding on
 * the server context and precomputes the encoded respReq byte for every SASAction type. Cluster
 * role changes and stat visits are ignored.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;

abstract public class AbstractSAS implements SAS {
	/** encoded respReq value for each {@link SASAction.Type}, indexed by ordinal */
	protected byte[]				encodedRespReq;

	AbstractSAS() {
		encodedRespReq = new byte[SASAction.Type.values().length];
	}

	/** Shares the encoded respReq table of the given instance */
	AbstractSAS(final AbstractSAS sas) {
		// Both instances hold the same array, so bytes written by either start are seen by both.
		this.encodedRespReq = sas.encodedRespReq;
	}

	@Override
	public void clusterRoleChanged(Cluster.Role role, Cluster.Member leader) {
	}

	@Override
	public void start(final ServerContext ctx) throws Exception {
		final MessageAPIEncoding apie = getSASMetadata().apie;

		ctx.setMessageApiEncoding(apie);

		// Indexed by ordinal; the constructor sized the array so every type has a slot.
		for (SASAction.Type t : SASAction.Type.values()) {
			encodedRespReq[t.ordinal()] = apie.encoding.encode1(t.respReq);
		}
	}

	@Override
	public void accept(Stat.Visitor visitor) {
	}

}
