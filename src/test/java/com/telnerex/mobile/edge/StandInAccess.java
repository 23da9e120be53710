package com.telnerex.mobile.edge;

/** Lets tests in other packages run the server stand-in (StandIn). */
public final class StandInAccess {

    private final StandIn server;

    private StandInAccess(StandIn server) {
        this.server = server;
    }

    public static StandInAccess start() throws Exception {
        return new StandInAccess(new StandIn(3600));
    }

    public String host() {
        return server.host();
    }

    public void stop() {
        server.stop();
    }
}
