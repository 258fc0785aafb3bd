/*
 * Stand-in for the Registry server, which cannot be had here. It answers the project's own
 * RegistryService from a folder of files:
 *   <folder>/<ENVIRONMENT>/<clientKey>.xml                              the client's Configuration
 *   <folder>/<ENVIRONMENT>/<clientKey>.subscriber.map.extracter.xml     its XPathConfiguration
 * start, heartbeat, report and stop are printed as they arrive.
 */
package com.renvetro.rio.registry.stub;

import com.renvetro.rio.registry.RegistryService;
import com.renvetro.rio.registry.RegistryServiceException;
import com.renvetro.rio.registry.data.Configuration;
import com.renvetro.rio.registry.data.expansion.XPathConfiguration;
import com.renvetro.rio.registry.infra.Environment;

import java.io.File;

import javax.jws.WebService;
import javax.xml.bind.JAXB;

@WebService(endpointInterface = "com.renvetro.rio.registry.RegistryService", serviceName = "registry",
        targetNamespace = "http://registry.rio.renvetro.com/")
public class StubRegistryService implements RegistryService {

    private final File folder;

    public StubRegistryService(final File folder) {
        this.folder = folder;
    }

    @Override
    public Configuration start(final Environment environment, final String clientKey, final String clientDetails) {
        System.out.println("start " + environment + " " + clientKey + "\n" + clientDetails);
        return read(environment, clientKey, ".xml", Configuration.class);
    }

    @Override
    public Configuration getConfiguration(final Environment environment, final String clientKey) {
        return read(environment, clientKey, ".xml", Configuration.class);
    }

    @Override
    public void heartbeat(final Environment environment, final String clientKey) {
        System.out.println("heartbeat " + environment + " " + clientKey);
    }

    @Override
    public void report(final Environment environment, final String clientKey, final String statistics) {
        System.out.println("report " + environment + " " + clientKey + "\n" + statistics);
    }

    @Override
    public void stop(final Environment environment, final String clientKey) {
        System.out.println("stop " + environment + " " + clientKey);
    }

    @Override
    public XPathConfiguration getSubscriberMapExtracter(final Environment environment, final String clientKey) {
        return read(environment, clientKey, ".subscriber.map.extracter.xml", XPathConfiguration.class);
    }

    private <T> T read(final Environment environment, final String clientKey, final String suffix, final Class<T> type) {
        final File file = new File(new File(folder, String.valueOf(environment)), clientKey + suffix);
        if (!file.isFile()) {
            throw new RegistryServiceException("No configuration is registered for " + environment + "/" + clientKey);
        }
        return JAXB.unmarshal(file, type);
    }
}
