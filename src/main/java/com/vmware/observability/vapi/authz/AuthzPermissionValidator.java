/*
 * Decides whether a user may invoke a vAPI operation by asking the authorization service about
 * global privileges. validate flattens the privileges of every requested resource into one list,
 * takes the operation id for logging, and checks each privilege separately, granting access as
 * soon as one is held. The authorization client is fetched lazily from the injected
 * AuthzServiceUtil on the first call and cached; a failure to obtain or use it denies access. A
 * shutdown hook registered at construction closes the util once a client has been fetched.
 */
package com.vmware.observability.vapi.authz;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.observability.vapi.MessageConstants;
import com.vmware.vapi.authz.PermissionValidator;
import com.vmware.vapi.authz.ResourceIdentifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthzPermissionValidator implements PermissionValidator {
    private static final Log mLogger = LogFactory.getLog(AuthzPermissionValidator.class);

    private AuthzServiceUtil moAuthzServiceUtil;
    private volatile AuthorizationServiceClient moAuthzClient;


    public AuthzPermissionValidator() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                mLogger.info(MessageConstants.gsShutdownAuthzClient);
                try {
                    // The close is skipped when no client was ever fetched through this validator.
                    if (moAuthzClient != null) {
                        moAuthzServiceUtil.close();
                    }
                } catch (Exception e) {
                    mLogger.error(MessageConstants.gsFailedShutdownAuthzClient,e);
                }
            }
        });
    }

    public void setAuthzServiceUtil(AuthzServiceUtil authzUtil) {
        this.moAuthzServiceUtil = authzUtil;
    }

    @Override
    public boolean validate(String userName,
            Set<String> groups,
            Map<ResourceIdentifier, Set<String>> map) {
        String operation = "";

        List<String> privs = new ArrayList<>();
        for (Map.Entry<ResourceIdentifier, Set<String>> entry : map.entrySet()) {
            privs.addAll(entry.getValue());

            ResourceIdentifier id = entry.getKey();
            // When several keys are operations, the last one in the map's iteration order wins; an
            // empty map leaves both the operation and the privilege list empty, so validate
            // returns false.
            if (id.isOperation()) {
                operation = id.getId(); // capture the operation id
            }
        }
        mLogger.info(String.format(MessageConstants.gsInvokeApi, userName, operation));

        // Concurrent first calls may both fetch, but the util hands them the same cached client; a
        // failed fetch leaves the field null, so the next call tries again.
        if (moAuthzClient == null) {
            try {
                moAuthzClient = moAuthzServiceUtil.getAuthzClient();
            } catch (Exception e) {
                mLogger.error("Unable to reach Authz Service to validate permissions", e);
                return false;
            }
        }

        try {
            // Each privilege is checked on its own.
            Set<String> privSet = null;
            for (String priv: privs) {
                privSet = new HashSet<>();
                privSet.add(priv);
                if (moAuthzClient.hasGlobalPrivileges(userName, groups, privSet)) {
                    // return true if any of the permission matches
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug(String.format("User %s  privileges %s to invoke API %s",
                                                    userName, String.join(", ", privSet), operation));
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            mLogger.error("Unable to reach Authz Service to validate permissions", e);
            return false;
        }

        return false;
    }
}
