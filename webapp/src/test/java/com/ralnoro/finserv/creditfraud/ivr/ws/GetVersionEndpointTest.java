/*
 * Assembles the GetVersion endpoint by hand, without a Spring context. The request is unmarshalled
 * through XPath node mappings loaded from the IVR mappings resource, the response is marshalled by
 * a JiBX marshaller bound to getVersionResponse, and SOAP messages are parsed from literal
 * envelopes by a SAAJ factory. The first test invokes the endpoint and looks for version 1.4 in
 * the written response. The second test builds a WSS4J interceptor whose UsernameToken validator
 * relies on a JAAS callback handler, then checks one correct and one wrong password. request
 * builds the envelopes, with security headers, for that second test.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.junit.Test;
import org.springframework.ws.context.DefaultMessageContext;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.soap.security.wss4j.Wss4jSecurityInterceptor;

import com.ralnoro.finserv.creditfraud.ivr.oxm.EnhancedJibxMarshaller;
import com.ralnoro.finserv.creditfraud.ivr.oxm.XPathUnmarshaller;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.DefaultXPathNodeProcessor;
import com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.mapping.DefaultXPathNodeMappingClient;
import com.ralnoro.finserv.creditfraud.ivr.ws.soap.security.wss4j.CallbackHandlerUsernameTokenValidator;
import com.ralnoro.finserv.creditfraud.ivr.ws.soap.security.wss4j.callback.JaasWsCallbackHandler;
import com.ralnoro.finserv.creditfraud.ivr.ws.server.endpoint.jibx.JibxGetVersionEndpoint;

/**
 * The IVR GetVersion operation as ivr-servlet.xml wires it: the request read through the XPath
 * mappings, the version taken from the IVR schema, the response written by the JiBX binding; the
 * caller's WS-Security user checked by the sign-in service.
 */
public class GetVersionEndpointTest {

    @Test
    public void answersTheSchemaVersion() throws Exception {
        DefaultXPathNodeMappingClient client = new DefaultXPathNodeMappingClient();
        // The mappings path is a classpath resource location, not a file path.
        client.setNodeMappings("com/ralnoro/finserv/creditfraud/ivr/oxm/ivr-mappings.xml");
        DefaultXPathNodeProcessor processor = new DefaultXPathNodeProcessor();
        processor.setClient(client);

        EnhancedJibxMarshaller marshaller = new EnhancedJibxMarshaller();
        marshaller.setTargetClass(RootElementContainer.class);
        marshaller.setBindingName("getVersionResponse");
        // afterPropertiesSet must run after the target class and binding name are set, because it
        // prepares the marshaller from them.
        marshaller.afterPropertiesSet();

        JibxGetVersionEndpoint endpoint = new JibxGetVersionEndpoint();
        endpoint.setMarshaller(marshaller);
        // The XPath unmarshaller reads the request through the processor, which holds the mapping
        // client configured above.
        endpoint.setUnmarshaller(new XPathUnmarshaller(processor));

        SaajSoapMessageFactory factory = new SaajSoapMessageFactory();
        // afterPropertiesSet creates the underlying SAAJ MessageFactory, and
        // createWebServiceMessage needs it to parse the envelope.
        factory.afterPropertiesSet();
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ivr=\"urn:SASFraudManagement:IVR_1_4\"><soapenv:Body><ivr:getVersionRequest/></soapenv:Body></soapenv:Envelope>";
        // The context holds the parsed request and uses the same factory to create the response
        // when it is first asked for.
        MessageContext context = new DefaultMessageContext(
                factory.createWebServiceMessage(new ByteArrayInputStream(envelope.getBytes("UTF-8"))), factory);
        // invoke unmarshals the empty getVersionRequest and writes its answer into the context's
        // response.
        endpoint.invoke(context);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        context.getResponse().writeTo(out);
        String response = out.toString("UTF-8");
        // The expected text includes the default IVR namespace on getVersionResponse. Passing the
        // response as the message shows the whole answer on failure.
        assertTrue(response, response.contains("<getVersionResponse xmlns=\"urn:SASFraudManagement:IVR_1_4\"><version>1.4</version></getVersionResponse>"));
    }

    /**
     * The user and password are inserted as raw text, so they must not contain XML markup
     * characters.
     */
    private static MessageContext request(String user, String password) throws Exception {
        SaajSoapMessageFactory factory = new SaajSoapMessageFactory();
        factory.afterPropertiesSet();
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ivr=\"urn:SASFraudManagement:IVR_1_4\"><soapenv:Header>"
                + "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username>"
                + "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"
                + password + "</wsse:Password></wsse:UsernameToken></wsse:Security>"
                + "</soapenv:Header><soapenv:Body><ivr:getVersionRequest/></soapenv:Body></soapenv:Envelope>";
        // The password is sent with the PasswordText type, so the validator receives it in clear
        // text.
        return new DefaultMessageContext(factory.createWebServiceMessage(new ByteArrayInputStream(envelope.getBytes("UTF-8"))), factory);
    }

    @Test
    public void wsSecurityUserIsCheckedByTheSignInService() throws Exception {
        // Both properties must be set before the first JAAS login reads them. They are relative
        // paths, so the test must run from the webapp module directory.
        System.setProperty("java.security.auth.login.config", "src/main/resources/jaas.config");
        System.setProperty("signin.logins.file", "src/main/resources/logins.properties");
        WSSConfig config = WSSConfig.getNewInstance();
        // The UsernameToken validator is replaced on a fresh WSSConfig, so the default password
        // check is not used.
        config.setValidator(WSSecurityEngine.USERNAME_TOKEN, new CallbackHandlerUsernameTokenValidator());
        Wss4jSecurityInterceptor interceptor = new Wss4jSecurityInterceptor();
        interceptor.setWssConfig(config);
        interceptor.setValidationActions("UsernameToken");
        interceptor.setValidationCallbackHandler(new JaasWsCallbackHandler());
        // Responses are not secured, so only incoming requests are processed.
        interceptor.setSecureResponse(false);
        // afterPropertiesSet must follow the setters, because it checks the configuration given to
        // the interceptor.
        interceptor.afterPropertiesSet();

        // handleRequest returns true when the UsernameToken validates. No endpoint object is
        // needed for that, so null is passed.
        assertTrue(interceptor.handleRequest(request("admin", "admin"), null));
        // When validation fails, the interceptor turns the failure into a SOAP fault and returns
        // false instead of throwing.
        assertFalse("a wrong password is answered with a fault", interceptor.handleRequest(request("admin", "wrong"), null));
    }
}
