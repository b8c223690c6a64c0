/*
 * Holds one fulfillment record, tying an alert id and version to a strategy, a queue, a
 * fulfillment type and an optional action id, for JiBX marshalling into the auto-fulfillment
 * response. Plain getters and setters serve application code, while the JiBX load accessors below
 * read the fields directly; marshal looks up the marshaller by the class name that JiBX_getName
 * also returns.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;

public class IVRFulfillment implements IMarshallable {

	private long _alertID;
	private int _alertVersion;
	private long _strategyID;
	private long _queueID;
	private String _fulfillmentType;
	/**
	 * Boxed Long, so it stays null when unset, unlike the primitive ids that default to 0.
	 */
	private Long _actionID;
	
	public long getAlertID() {
		return _alertID;
	}

	public void setAlertID(long alertID) {
		_alertID = alertID;
	}

	public int getAlertVersion() {
		return _alertVersion;
	}

	public void setAlertVersion(int alertVersion) {
		_alertVersion = alertVersion;
	}

	public long getStrategyID() {
		return _strategyID;
	}

	public void setStrategyID(long strategyID) {
		_strategyID = strategyID;
	}

	public long getQueueID() {
		return _queueID;
	}

	public void setQueueID(long queueID) {
		_queueID = queueID;
	}

	public String getFulfillmentType() {
		return _fulfillmentType;
	}

	public void setFulfillmentType(String fulfillmentType) {
		_fulfillmentType = fulfillmentType;
	}
	
	public void setActionID(Long actionID) {
		_actionID = actionID;
	}
	
	public Long getActionID() {
		return _actionID;
	}
	
	//
	// Methods for the generated JiBX marshaller are below
	//

	public long JiBX_access_load__alertID_1_0() {return _alertID;}
	/**
	 * These load accessors cover alert id, alert version, strategy id, queue id and fulfillment
	 * type; none of them reads the action id.
	 */
	public int JiBX_access_load__alertVersion_1_0() {return _alertVersion;}
	public long JiBX_access_load__strategyID_1_0() {return _strategyID;}
	public long JiBX_access_load__queueID_1_0() {return _queueID;}
	public String JiBX_access_load__fulfillmentType_1_0() {return _fulfillmentType;}
	
	/**
	 * JiBX bindings for {@link IVRFulfillment}.
	 */
	public static final String JiBX_bindingList = "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_sendAutoFulfillmentsResponseFactory|";


	/* (non-Javadoc)
	 * @see org.jibx.runtime.IMarshallable#marshal(org.jibx.runtime.IMarshallingContext)
	 */
	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		ctx.getMarshaller("com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment").marshal(this,ctx);
	}

	/* (non-Javadoc)
	 * @see org.jibx.runtime.IMarshallable#JiBX_getName()
	 */
	public String JiBX_getName() {
		return "com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment";
	}
}
