/*
 * Runs the Axis2 transport and security handlers in sequence on a hand-built MessageContext,
 * against a Spring web context holding TokenValidationServiceImpl that reads a settings file from
 * a temporary folder. The one-time setup writes the settings, points the thread-local
 * configuration path at that folder and registers the refreshed context on a shared mock servlet
 * context, which every MessageContext then carries. Each test builds a request through runInFlow
 * and checks what Axis2CMAuthUtil exposes afterwards; only the first test also runs the cleanup
 * handler.
 */
package com.peldeza.cl.auth.axis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldeza.cl.auth.DummyTokenGenerator;
import com.peldeza.cl.auth.TokenValidationServiceImpl;
import com.peldeza.cl.util.GeneralConstants;
import com.peldeza.cl.util.ThreadLocalHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.TransportHeaders;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/** The three handlers on one MessageContext, in the order the phases run them. */
public class Axis2CMTokenHandlersTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static MockServletContext servletContext = new MockServletContext();

    @BeforeClass
    public static void configure() throws Exception {
        // The orgCode 108 written here matches the tokens generated for 108 below; the tests
        // expect a token made for 109 not to validate against it.
        Files.write(new File(folder.getRoot(), "generalSetting.json").toPath(),
                "{\"orgCode\":\"108\",\"debugMode\":true}".getBytes(StandardCharsets.UTF_8));
        // Set before the context is refreshed, so configuration lookups on this thread resolve
        // generalSetting.json from the temporary folder.
        ThreadLocalHandler.<Map<String, String>>register(Map.class, GeneralConstants.LOCAL_THREAD_TESTING, true)
                .set(Collections.singletonMap(GeneralConstants.PATH_TO_CONFIGURATION_KEY, folder.getRoot().getPath()));
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.setServletContext(servletContext);
        context.register(TokenValidationServiceImpl.class);
        context.refresh();
        // Storing the context under the root attribute lets servlet-context lookups such as
        // WebApplicationContextUtils find it through the servlet context set on each
        // MessageContext.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
    }

    private static MessageContext runInFlow(String operation, String token) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer " + token);
        MessageContext messageContext = new MessageContext();
        messageContext.setProperty(MessageContext.TRANSPORT_HEADERS, new TransportHeaders(request));
        messageContext.setProperty(HTTPConstants.MC_HTTP_SERVLETCONTEXT, servletContext);
        // The security handler sees this operation name: refreshConfiguration is let through
        // unvalidated, while whoAmI is validated.
        messageContext.setOperationContext(new OperationContext(new InOutAxisOperation(new QName(operation)), null));
        // The transport handler runs first, then the security handler, and each must answer
        // CONTINUE, so even a rejected token does not stop the flow.
        for (Handler handler : new Handler[] { new Axis2CMTokenTransportHandler(), new Axis2CMTokenSecurityHandler() }) {
            assertEquals(Handler.InvocationResponse.CONTINUE, handler.invoke(messageContext));
        }
        return messageContext;
    }

    @Test
    public void testTokenValidatedAndExposedThenCleared() throws Exception {
        String token = DummyTokenGenerator.generateToken(108, "testuser");
        MessageContext messageContext = runInFlow("whoAmI", token);
        assertEquals(token, Axis2CMAuthUtil.getToken());
        assertEquals("testuser", Axis2CMAuthUtil.getAuthenticatedUserInfo().getUsername());
        assertTrue(Axis2CMAuthUtil.isTokenAuthenticated());

        // After cleanup, both the token and the user read back as null.
        new Axis2CMTokenCleanupHandler().invoke(messageContext);
        assertNull(Axis2CMAuthUtil.getToken());
        assertNull(Axis2CMAuthUtil.getAuthenticatedUserInfo());
    }

    @Test
    public void testRefreshConfigurationIsNotValidated() throws Exception {
        runInFlow(GeneralConstants.REFRESH_CONFIGURATION_METHOD, DummyTokenGenerator.generateToken(108, "testuser"));
        assertTrue(Axis2CMAuthUtil.hasToken());
        // The token is still picked up, but no user is set, because this operation skips
        // validation.
        assertNull(Axis2CMAuthUtil.getAuthenticatedUserInfo());
    }

    @Test
    public void testInvalidTokenLeavesNoUser() throws Exception {
        runInFlow("whoAmI", DummyTokenGenerator.generateToken(109, "intruder"));
        assertTrue(Axis2CMAuthUtil.hasToken());
        assertFalse(Axis2CMAuthUtil.isTokenAuthenticated());
    }
}
