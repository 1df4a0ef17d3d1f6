/*
 * Boots the vAPI service. main loads the Spring configuration from the classpath, fetches the bean
 * named "service", and starts the server that Spring injected through setServer. start and
 * shutdownServer each time the server call and log the elapsed milliseconds.
 */
package com.vmware.observability.vapi.service;

import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Class to init the Observability API VAPI service.
 * It loads the service configuration file and starts
 * the VLSI server.
 *
 */
public class ObservabilitySvc implements ApplicationContextAware {
    private Server moVlsiServer;
    private ApplicationContext moContext = null;
    private static Log moLogger = LogFactory.getLog(ObservabilitySvc.class);


    public static void main(String[] args) throws Exception {
        // The XML must define a bean named "service" of this type with its server set. Otherwise
        // getService fails on the cast, or start fails on a null server.
        ObservabilitySvc observabilitySvc = getService(new String[] { "spring/observability-vlsi.xml" });
        observabilitySvc.start();
    }

    public void start() throws Exception {
        long time = System.currentTimeMillis();
        moVlsiServer.start();
        time = System.currentTimeMillis() - time;
        moLogger.info("Observability server started in " + time + " ms");
    }

    public void shutdownServer() throws Exception {
        long time = System.currentTimeMillis();
        moVlsiServer.stop();
        time = System.currentTimeMillis() - time;
        moLogger.debug("Observability server stopped in " + time + " ms");
    }

    public static ObservabilitySvc getService(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(args);
        return (ObservabilitySvc)context.getBean("service");
    }

    /**
     * Maps a flag to the server endpoint mode: true gives non-blocking NIO and false gives
     * blocking.
     */
    public static Endpoint.EndpointType getEndpointType(boolean nio) {
        if (nio) {
            return Endpoint.EndpointType.NON_BLOCKING_NIO;
        }

        return Endpoint.EndpointType.BLOCKING;
    }

    public Server getServer() {
        return moVlsiServer;
    }

    public void setServer(Server server) {
        moVlsiServer = server;
    }

    /**
     * Spring calls this as part of ApplicationContextAware while wiring the bean.
     */
    public void setApplicationContext(ApplicationContext context) {
        moContext = context;
    }
}
