/*
 * Identifies one running engine by service name and optional instance name. It builds from these a
 * display label, a file name and a text form. The service label is not stored: it is looked up in
 * the creditfraud message bundle each time it is requested. The instance label is whatever was
 * passed to the constructor, trimmed.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;

import org.apache.struts.util.MessageResources;

public class EngineInstance 
{
    private String instanceName;
    private String serviceName;
    private String instanceLabel;
    /**
     * The bundle is fetched by name when each instance is created and is used only for service
     * labels.
     */
    private MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    public EngineInstance(String serviceName, String instanceName, String instanceLabel)
    {
        this.serviceName = serviceName;
        this.instanceName = instanceName;
        this.instanceLabel = instanceLabel;
    }
    
    public String getInstanceName() {
        return instanceName;
    }
    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }
    public String getServiceName() {
        return serviceName;
    }
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    
	public String getServiceLabelEscQuotes() {
		return StringUtils.getJavascriptSafeString(getServiceLabel());
	}
	public String getServiceLabel() 
    {
	    // The key is built from the lowercased service name, so serviceName must be non-null. For
	    // example, "Scorer" gives the key console.monitor.pipeline.service.scorer.txt.
	    String key="console.monitor.pipeline.service." + getServiceName().toLowerCase()+".txt";
        return msgs.getMessage(key).trim();
    }
    public String getInstanceLabelEscQuotes() {
    	return StringUtils.getJavascriptSafeString(getInstanceLabel());
	}
	public String getInstanceLabel() 
    {
        // A null label becomes "", and the EscQuotes variant always receives a string.
        return instanceLabel == null ? "" :  instanceLabel.trim();
    }
    public void setInstanceLabel(String instanceLabel) {
        this.instanceLabel = instanceLabel;
    }

    
	public String getFileName() 
	{
		String fileName;
		// A null instance name means a single-instance service, so the file name is just the
		// service name. Otherwise, "svc" with "inst" gives "svc_inst".
		if (instanceName == null)
			fileName = serviceName;
		else fileName = 	serviceName+"_" + instanceName;

		return fileName;
	}

    
    public String toString()
    {
        // Follows the same rule as getFileName but joins the two names with a space instead of an
        // underscore.
        if (instanceName == null) return serviceName;
        else return serviceName + " " +instanceName;
    }
    
}
