package com.elnetro.vectonepassportscanner;

import org.junit.rules.ExternalResource;

import stubs.server.StandInServer;

/** The stand-in server for one test, fresh from its data file, with the named hosts pointed at it. */
public class StandIn extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
