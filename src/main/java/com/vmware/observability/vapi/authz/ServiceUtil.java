package com.vmware.observability.vapi.authz;

import com.vmware.af.VmAfClient;
import com.vmware.provider.VecsLoadStoreParameter;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.lookup.client.tool.util.Version;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration.SslConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig.HolderOfKeyConfig;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceUtil {
   private static Log mLogger = LogFactory.getLog(ServiceUtil.class);

   private static final String HTTPS = "https";
   private static final String LOOKUPSERVICE_ENDPOINT = "/lookupservice/sdk";
   private static final String VECS_STORE = "VKS";


   public static long now() {
      return System.currentTimeMillis();
   }

   /**
    * Returns the milliseconds elapsed since the given start time.
    *
    * @param startTime the start time in milliseconds
    * @return the elapsed time in milliseconds
    */
   public static long timeTakenForOp(long startTime) {
      // Based on wall-clock time, so the result can be negative if the system clock is moved back.
      return now() - startTime;
   }

   /**
    * Creates vmomi client for lookup service.
    *
    * @return the vmomi client
    *
    * @throws Exception the exception
    */
   public static Client getLookupVmomiClient() throws Exception {
      // Get Lookup Service URL via VMAFD
      VmAfClient vmAfClient = new VmAfClient("localhost");
      // The lookup service location comes from the local VMAFD. The returned client is owned by
      // the caller, who must shut it down.
      URI lsUri = new URI(vmAfClient.getLSLocation());
      KeyStore trustedStore = loadKeyStore("TRUSTED_ROOTS");

      // Configure HTTP client.
      HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
      // Server certificates are checked against the VECS TRUSTED_ROOTS store.
      config.getHttpConfiguration().setTrustStore(trustedStore);

      // Create vmomi client
      Client vmomi =
            LookupUtil.createVmomiClient(lsUri, config, true, Version.Version2_0);
      return vmomi;
   }


   /**
    * Lists the service registrations matching the filter. The vmomi client is shut down afterwards.
    *
    * @param vmomi  the Vmomi client
    * @param filter the Filter
    *
    * @return Service infos
    *
    * @throws Exception the exception
    */
   public static ServiceRegistration.Info[] getServiceInfos (Client vmomi, ServiceRegistration.Filter filter)
         throws Exception {
      ServiceRegistration.Info[] svcInfos;
      try {
         // Get reference to the ServiceRegistration class.
         ServiceRegistration lsClient =
               (ServiceRegistration) LookupUtil.createStub(vmomi,
                     ServiceRegistration.class, "ServiceRegistration");
         svcInfos = lsClient.list(filter);
      } finally {
         if (vmomi != null) {
            // The client is shut down here even though the caller passed it in, so it cannot be
            // reused after this call. Callers that also shut it down in their own finally call
            // shutdown on it a second time.
            vmomi.shutdown();
         }
      }
      if (svcInfos != null && mLogger.isDebugEnabled()) {
         mLogger.debug("Completed listing from lookup service " + svcInfos.length);
      }
      return svcInfos;
   }

   /**
    * Gets all endpoints based on filter. No filtering based on protocol or type is performed.
    *
    * @param vmomi  the Vmomi client
    * @param filter the Filter
    *
    * @return All the end points returned by filter
    *
    * @throws Exception the exception
    */
   private static Endpoint[] getAllEndpoints(Client vmomi, Filter filter) throws Exception {
      ServiceRegistration.Info[] services = getServiceInfos(vmomi, filter);
      // An empty listing is an error here, so callers never receive an empty endpoint array from
      // this method.
      if (services.length == 0) {
         throw new Exception("No valid service end points found.");
      }
      // Only the first registration is used; endpoints of any further matching registrations are
      // ignored.
      ServiceRegistration.Info svcInfo = services[0];
      ServiceRegistration.Endpoint[] endpoints;
      endpoints = svcInfo.getServiceEndpoints();
      if (endpoints == null) {
         throw new Exception("No valid service end points found.");
      }
      return endpoints;
   }

   /**
    * Method filters the endpoints for given type. Given a list of type the filtering happens based on OR
    *
    * @param vmomi         the Vmomi client
    * @param filter        the Filter
    * @param endpointTypes the EndpointTypes To be filtered
    * @param protocol      the Protocol To filter
    *
    * @return the filtered end points
    *
    * @throws Exception the exception
    */
   public static Endpoint[] getFilteredEndPoints (Client vmomi, Filter filter,
                                                  String[] endpointTypes, String protocol)
         throws Exception {

      long startTime = now();
      int counter = 0;
      Endpoint[] allEndpoints = getAllEndpoints(vmomi, filter);
      // Sized to all endpoints, so unmatched slots stay null and matches are packed at the front.
      // Callers must skip nulls, and with no match every slot is null rather than the array being
      // empty.
      Endpoint[] filteredEndpoints = new Endpoint[allEndpoints.length];
      for (Endpoint endpoint : allEndpoints) {
         if (endpoint != null) {

            boolean protocolFilterPassed = false;
            if (StringUtils.isNotBlank(protocol)) {
               if (endpoint.getEndpointType() != null
                   && endpoint.getEndpointType().getProtocol() != null
                   && endpoint.getEndpointType().getProtocol().equals(protocol)) {
                  protocolFilterPassed = true;
               }
            } else {
               protocolFilterPassed = true;
            }

            boolean typeFilterPassed = false;
            // A null or empty endpointTypes lets no endpoint pass, unlike a blank protocol, which
            // accepts any protocol. So callers must always name at least one type.
            if (ArrayUtils.isNotEmpty(endpointTypes)
                && endpoint.getEndpointType() != null
                && endpoint.getEndpointType().getType() != null) {
               // Check if the type matches. Logical OR for multiple types.
               for (int i = 0; i < endpointTypes.length; i++) {
                  boolean typeFilterPassedFlag = endpoint.getEndpointType().getType().equals(endpointTypes[i]);
                  if (mLogger.isDebugEnabled()) {
                     mLogger.debug(typeFilterPassedFlag
                           ? ("Type match for: "
                         + endpointTypes[i]) : ("Type mismatch for: " + endpointTypes[i]));
                  }
                  if (typeFilterPassedFlag) {
                     typeFilterPassed = true;
                     break;
                  }
               }
            }
            if (protocolFilterPassed && typeFilterPassed) {
               filteredEndpoints[counter] = endpoint;
               ++counter;
            }
         }
      }
      // Only a warning; the null-filled array is still returned.
      if (counter == 0) {
         mLogger.warn("No endpoints found for provided filter criteria.");
      }

      // Logged in milliseconds.
      mLogger.info("getting sso endpoints took " + timeTakenForOp(startTime));
      return filteredEndpoints;
   }

   /**
    * Returns the IS endpoint.
    *
    * @return Infrastructure  endpoint
    *
    * @throws Exception the exception
    */
   public static Endpoint getISEndpoint() throws Exception {
      Client vmomi = null;
      Endpoint ISEndPoint;
      try {
         vmomi = getLookupVmomiClient();

         // Filter for getting only endpoints with type as IS.
         ServiceRegistration.Filter filter = LookupUtil.typeFilter(ServiceTypes.IS);
         // Filter for endpoint type as infrstructure and protocol as http.
         ServiceRegistration.Endpoint[] endpoints = getFilteredEndPoints(vmomi, filter,
               new String[]{"com.vmware.cis.inventory"}, "http");

         // With no match the first slot is null, which is how the missing endpoint is detected
         // below.
         ISEndPoint = endpoints[0];
         if (ISEndPoint == null) {
            throw new Exception("Could not get IS endpoint.");
         }
      } finally {
         if (vmomi != null) {
            vmomi.shutdown();
         }
      }

      // Runs after the lookup client is shut down, since it only rewrites the returned endpoint.
      applyLocalUrl(ISEndPoint);
      return ISEndPoint;
   }

   /**
    * Replaces the endpoint URL with its advertised local URL, if any.
    *
    * @param ep Endpoint
    */
   public static void applyLocalUrl(Endpoint ep) {
      Attribute[] data = ep.getEndpointAttributes();
      if (data != null) {
         for (ServiceRegistration.Attribute datum : data) {
            // If several local URL attributes are present, the last one wins because the loop does
            // not stop at the first match.
            if ("cis.common.ep.localurl".equals(datum.getKey())) {
               ep.setUrl(URI.create(datum.getValue()));
               EndpointType type = ep.getEndpointType();
               if ("vapi.json.https".equals(type.getProtocol())) {
                  type.setProtocol("vapi.json.http");
               }
            }
         }
      }
   }

   /**
    * Creates a sso admin client using remote endpoint.
    *
    * @param ssoUri              the Uri
    * @param clientConfiguration the ClientConfiguration
    *
    * @return Admin client
    *
    * @throws Exception the exception
    */
   public static AdminClient getSsoAdmin(URI ssoUri, ClientConfiguration clientConfiguration) throws Exception {
      VmomiClientConfiguration.Builder adminClientConfigBuilder = new VmomiClientConfiguration.Builder(ssoUri,
            VmomiClientConfiguration.Version.Version2);
      // Validate the server certificate against the trusted roots.
      adminClientConfigBuilder.setSslConfiguration(new SslConfiguration(
            null,
            loadKeyStore("TRUSTED_ROOTS"), null));
      VmomiClientConfiguration adminClientConfig = adminClientConfigBuilder
            .createConfig();
      AdminClientFactory adminClientFactory = VmomiClientFactory
            .createAdminClientFactory(adminClientConfig);
      AdminClient adminClient;
      // A null configuration falls back to the factory's default admin client.
      if (clientConfiguration != null) {
         adminClient = adminClientFactory.createAdminClient(clientConfiguration);
      } else {
         adminClient = adminClientFactory.createAdminClient();
      }
      return adminClient;
   }

   /**
    * Gets certs from a given store.
    *
    * @param storeName the store name
    * @return Certs in an array form
    * @throws Exception the exception
    */
   public static X509Certificate[] getCertsFromStore(String storeName) throws Exception {
      if (mLogger.isDebugEnabled()) {
         mLogger.debug("Getting certs from store: " + storeName);
      }
      List<X509Certificate> certs = new ArrayList<X509Certificate>();
      KeyStore trustStore = loadKeyStore(storeName);
      KeyStore.ProtectionParameter pass;
      // TRUSTED_ROOTS entries are read with no protection parameter. Every other store is read
      // with a password protection.
      if (storeName.equals("TRUSTED_ROOTS")) {
         pass = null;
      } else {
         pass = new KeyStore.PasswordProtection("".toCharArray());
      }

      X509Certificate cert;
      Enumeration<String> aliases = trustStore.aliases();
      while (aliases.hasMoreElements()) {
         String alias = aliases.nextElement();
         KeyStore.Entry entry = trustStore.getEntry(alias, pass);
         if (entry instanceof KeyStore.TrustedCertificateEntry) {
            cert = (X509Certificate) ((KeyStore.TrustedCertificateEntry) entry)
                  .getTrustedCertificate();
         } else if (entry instanceof KeyStore.PrivateKeyEntry) {
            cert = (X509Certificate) ((KeyStore.PrivateKeyEntry) entry).getCertificate();
         } else {
            throw new Exception("Entry is neither TrustedCertificate not PrivateKey. It is: "
                                + entry.getClass());
         }

         // ArrayList.add always returns true, so every certificate retrieved is logged.
         if (certs.add(cert)) {
            if (mLogger.isDebugEnabled()) {
               mLogger.debug("Retrieved certificate " + alias + " from store " + storeName);
            }
         }
      }

      return certs.toArray(new X509Certificate[certs.size()]);
   }

   /**
    * Gets the key store.
    *
    * @throws Exception EXCEPTION
    */
   public static KeyStore loadKeyStore(String storeName) throws Exception {
      try {
         // "VKS" is the keystore type served by the VECS provider. The store is chosen by the load
         // parameter, not by a file.
         KeyStore keyStore = KeyStore.getInstance(VECS_STORE);

         keyStore.load(new VecsLoadStoreParameter(storeName));
         return keyStore;
      } catch (Exception e) {
         // Logged and rethrown unchanged, so callers still receive the original exception.
         mLogger.error("Error loading the keystore from VECS", e);
         throw e;
      }
   }


   /**
    * creates the security token service object.
    *
    * @param sso    the Sso
    * @param sts    the Sts
    * @param hokCfg the HokConfiguration
    *
    * @return the Security token service
    *
    * @throws Exception the exception
    */
   public static SecurityTokenService getSecurityTokenService(Endpoint sso, Endpoint sts,
                                                   HolderOfKeyConfig hokCfg)
         throws Exception {
      // Get the certificates for sts from the root certs.
      X509Certificate[] trustedStsCerts = getCertsFromStore("TRUSTED_ROOTS");

          /*
            * Create the configuration for an HTTP Connection to the STS endpoint.
            */
      SecurityTokenServiceConfig.ConnectionConfig stsConnConfig =
            new SecurityTokenServiceConfig.ConnectionConfig(sts.getUrl().toURL(),
                  trustedStsCerts, null);

          /*
            * Create the configuration for the SecurityTokenService.
            */
      SecurityTokenServiceConfig stsConfig =
            new SecurityTokenServiceConfig(stsConnConfig, null, Executors.newSingleThreadExecutor(), hokCfg);

          /* Return the SecurityTokenService object */
      return DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);
   }

   /**
    * Gets the private key.
    *
    * @param storeName - the store name.
    *
    * @return PrivateKey
    *
    * @throws Exception the EXCEPTION
    */
   public static PrivateKey getPrivateKey(String storeName) throws Exception {
      long startTime = now();
      final KeyStore store = loadKeyStore(storeName);
      KeyStore.PrivateKeyEntry pk;
      KeyStore.ProtectionParameter pass;
      pass = new KeyStore.PasswordProtection("".toCharArray());
      // The private key is looked up under an alias equal to the store name. A missing entry
      // leaves pk null, and an entry of another kind fails the cast.
      pk = (KeyStore.PrivateKeyEntry) store.getEntry(storeName, pass);
      if (mLogger.isDebugEnabled()) {
         mLogger.debug("Getting private key took " + timeTakenForOp(startTime));
      }
      return pk.getPrivateKey();
   }

   /**
    * Returns SSO and STS endpoint.
    *
    * @return Endpoints for SSO and STS
    *
    * @throws Exception the EXCEPTION
    */
   public static Endpoint[] getSsoAndStsEndPoint() throws Exception {
      Client vmomi = null;
      try {
         vmomi = getLookupVmomiClient();
                /* Get a filter for getting only endpoints with type as SSO. */
         ServiceRegistration.Filter filter = LookupUtil.typeFilter(ServiceTypes.SSO);

                /* Get filtered end points from service registration */
         ServiceRegistration.Endpoint[] endpoints = getFilteredEndPoints(vmomi, filter,
               new String[]
                     {EndpointTypes.SSO_ADMIN.getType(),
                      EndpointTypes.SSO_STS.getType()}, null);
         Endpoint ssoEndpoint = null;
         Endpoint stsEndpoint = null;
         for (int i = 0; i < endpoints.length; i++) {
            if (endpoints[i] != null) {
               // An endpoint may match both types. When several endpoints match a type, the last
               // one seen wins.
               if (endpoints[i].getEndpointType().getType().equals(
                     EndpointTypes.SSO_ADMIN.getType())) {
                  ssoEndpoint = endpoints[i];
                  mLogger.info("Found SSO Endpoint.");
               }
               if (endpoints[i].getEndpointType().getType().equals(
                     EndpointTypes.SSO_STS.getType())) {
                  stsEndpoint = endpoints[i];
                  mLogger.info("Found STS Endpoint.");
               }
            }
         }
         // Always two slots, SSO admin first and STS second, and either may be null when not
         // registered.
         return new Endpoint[]{ssoEndpoint, stsEndpoint};
      } finally {
         if (vmomi != null) {
            vmomi.shutdown();
         }
      }
   }



}
