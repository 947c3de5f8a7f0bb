package com.peldeza.example;

import com.peldeza.cl.auth.axis2.Axis2CMAuthUtil;
import com.peldeza.cl.auth.user.AuthenticatedUserInfo;
import com.peldeza.cl.dbcp.PeldezaDataSourceManager;
import com.peldeza.cl.service.configuration.ConfigurationManager;
import com.peldeza.cl.util.GeneralConstants;

import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Example Axis2 POJO service over the common libraries.
 */
public class ExampleService {

    /**
     * @return the user that the Axis2 handlers took from the token, and the one that Spring Security holds
     *         (none for an anonymous request)
     */
    public String whoAmI() {
        AuthenticatedUserInfo axis2User = Axis2CMAuthUtil.getAuthenticatedUserInfo();
        Authentication springUser = SecurityContextHolder.getContext().getAuthentication();
        return "axis2: " + (axis2User == null ? "none" : axis2User.getUsername())
                + "; spring: " + (springUser == null || springUser instanceof AnonymousAuthenticationToken ? "none" : springUser.getName());
    }

    /**
     * Named GeneralConstants.REFRESH_CONFIGURATION_METHOD: the security handler lets it through without a token.
     * @return the names of the datasources loaded again
     */
    public String refreshConfiguration() throws Exception {
        ServletContext servletContext = (ServletContext) MessageContext.getCurrentMessageContext()
                .getProperty(HTTPConstants.MC_HTTP_SERVLETCONTEXT);
        WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext)
                .getBean(ConfigurationManager.class).invalidateConfiguration();
        com.peldeza.cl.parameters.ConfigurationManager.getInstance().invalidateConfiguration();
        PeldezaDataSourceManager.getInstance().invalidateConfiguration();
        PeldezaDataSourceManager.getInstance().loadDataSourceConfiguration();
        return GeneralConstants.REFRESH_CONFIGURATION_METHOD + ": "
                + String.join(",", new TreeSet<>(PeldezaDataSourceManager.getInstance().getAllDatasourcesNames()));
    }
}
