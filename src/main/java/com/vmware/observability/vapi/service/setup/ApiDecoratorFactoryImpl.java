/*
 * Wraps an API provider in authorization and then authentication filters, using collaborators
 * injected through the four setters. Those setters must run before createDecorators, since the
 * filters take whatever values the fields hold at that moment.
 */
package com.vmware.observability.vapi.service.setup;

import com.vmware.vapi.authz.PermissionValidator;
import com.vmware.vapi.authz.PrivilegeProvider;
import com.vmware.vapi.authz.impl.AuthorizationFilter;
import com.vmware.vapi.config.ApiDecoratorFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.security.AuthenticationConfig;
import com.vmware.vapi.security.AuthenticationFilter;
import com.vmware.vapi.security.AuthenticationHandler;

import java.util.Collections;
import java.util.List;

/**
 * User-defined implementation of ApiDecoratorFactory.
 *
 */
public class ApiDecoratorFactoryImpl implements ApiDecoratorFactory {
    private AuthenticationConfig authnConfig;
    private List<AuthenticationHandler> authnHandlers;
    private PrivilegeProvider privilegeProvider;
    private PermissionValidator permissionValidator;

    /**
     * Injection setter; the config is passed unchanged to the authentication filter.
     */
    public void setAuthnConfig(AuthenticationConfig authnConfig) {
        this.authnConfig = authnConfig;
    }

    public void setAuthnHandlers(List<AuthenticationHandler> authnHandlers) {
        this.authnHandlers = authnHandlers;
    }

    public void setPrivilegeProvider(PrivilegeProvider privilegeProvider) {
        this.privilegeProvider = privilegeProvider;
    }

    public void setPermissionValidator(PermissionValidator permissionValidator) {
        this.permissionValidator = permissionValidator;
    }

    /**
     * Create decorators and decorate the provider provided as argument.
     * In this case, it creates an AuthorizationFilter and an AuthenticationFilter.
     *
     * @param apiProvider
     * @return ApiProvider
     */
    public ApiProvider createDecorators(ApiProvider apiProvider) {
        // Authorization wraps the raw provider first, so it sits inside authentication. An empty
        // set is passed as the filter's last argument.
        ApiProvider authorizaitonEnabledProvider = new AuthorizationFilter(apiProvider,
            privilegeProvider,
            permissionValidator,
            Collections.emptySet());
        // Authentication is the outer layer, so an incoming call is authenticated before it
        // reaches the authorization check and then the provider.
        ApiProvider authenticatedAuthorizationEnabledApiProvider = new AuthenticationFilter(authorizaitonEnabledProvider,
            authnConfig,
            authnHandlers);

        return authenticatedAuthorizationEnabledApiProvider;
    }
}
