/*
 * Launcher of the Registry server stand-in (StubRegistryService) and, when a broker port is
 * given, of an ActiveMQ broker (not persistent) at tcp://localhost:<brokerPort> beside it.
 *
 *   StubRegistryServer <port> <folder> [<brokerPort>]
 */
package com.renvetro.rio.registry.stub;

import java.io.File;

import javax.xml.ws.Endpoint;

import org.apache.activemq.broker.BrokerService;

public final class StubRegistryServer {

    private final Endpoint endpoint;
    private final BrokerService broker;

    public StubRegistryServer(final int port, final File folder, final Integer brokerPort) throws Exception {
        if (brokerPort != null) {
            broker = new BrokerService();
            broker.setBrokerName("stub-broker-" + brokerPort);
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.addConnector("tcp://localhost:" + brokerPort);
            broker.start();
            broker.waitUntilStarted();
        } else {
            broker = null;
        }
        endpoint = Endpoint.publish("http://localhost:" + port + "/ws/registry", new StubRegistryService(folder));
    }

    public void stop() throws Exception {
        endpoint.stop();
        if (broker != null) {
            broker.stop();
            broker.waitUntilStopped();
        }
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StubRegistryServer <port> <folder> [<brokerPort>]");
            System.exit(1);
        }
        final Integer brokerPort = args.length > 2 ? Integer.valueOf(args[2]) : null;
        new StubRegistryServer(Integer.parseInt(args[0]), new File(args[1]), brokerPort);
        System.out.println("Registry stand-in at http://localhost:" + args[0] + "/ws/registry, folder " + args[1]
                + (brokerPort != null ? ", broker at tcp://localhost:" + brokerPort : ""));
    }
}
