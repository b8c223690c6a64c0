package com.ralnoro.finserv.creditfraud.ivr.ws;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.springframework.ws.context.DefaultMessageContext;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;

import com.ralnoro.finserv.creditfraud.ivr.oxm.EnhancedJibxMarshaller;
import com.ralnoro.finserv.creditfraud.ivr.oxm.XPathUnmarshaller;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.DefaultXPathNodeProcessor;
import com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.mapping.DefaultXPathNodeMappingClient;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx.JibxGetVersionEndpoint;

/**
 * The IVR GetVersion operation as ivr-servlet.xml wires it: the request read through the XPath
 * mappings, the version taken from the IVR schema, the response written by the JiBX binding.
 */
public class GetVersionEndpointTest {

    @Test
    public void answersTheSchemaVersion() throws Exception {
        DefaultXPathNodeMappingClient client = new DefaultXPathNodeMappingClient();
        client.setNodeMappings("com/ralnoro/finserv/creditfraud/ivr/oxm/ivr-mappings.xml");
        DefaultXPathNodeProcessor processor = new DefaultXPathNodeProcessor();
        processor.setClient(client);

        EnhancedJibxMarshaller marshaller = new EnhancedJibxMarshaller();
        marshaller.setTargetClass(RootElementContainer.class);
        marshaller.setBindingName("getVersionResponse");
        marshaller.afterPropertiesSet();

        JibxGetVersionEndpoint endpoint = new JibxGetVersionEndpoint();
        endpoint.setMarshaller(marshaller);
        endpoint.setUnmarshaller(new XPathUnmarshaller(processor));

        SaajSoapMessageFactory factory = new SaajSoapMessageFactory();
        factory.afterPropertiesSet();
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ivr=\"urn:SASFraudManagement:IVR_1_4\"><soapenv:Body><ivr:getVersionRequest/></soapenv:Body></soapenv:Envelope>";
        MessageContext context = new DefaultMessageContext(
                factory.createWebServiceMessage(new ByteArrayInputStream(envelope.getBytes("UTF-8"))), factory);
        endpoint.invoke(context);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        context.getResponse().writeTo(out);
        String response = out.toString("UTF-8");
        assertTrue(response, response.contains("<getVersionResponse xmlns=\"urn:SASFraudManagement:IVR_1_4\"><version>1.4</version></getVersionResponse>"));
    }
}
