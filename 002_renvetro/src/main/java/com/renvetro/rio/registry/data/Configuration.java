/*
 * Groups the registry, application, client and connectivity sections of one setup under a single
 * JAXB root element named configuration. The public constructor takes all four parts, and the
 * private no-argument constructor serves JAXB, which fills the fields directly during
 * unmarshalling.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "configuration")
public class Configuration implements Serializable{

    @XmlElement(name="registry")
    private RegistryInfo registryInfo;

    @XmlElement(name="application")
    private ApplicationInfo applicationInfo;

    @XmlElement(name="client")
    private ClientInfo clientInfo;

    @XmlElement(name="connectivity")
    private ConnectivityInfo connectivityInfo;

    /**
     * Stores the four references without null checks or copying, so any part may be null and each
     * getter returns the same object that was passed in.
     */
    public Configuration(final RegistryInfo registryInfo, final ApplicationInfo applicationInfo, final ClientInfo clientInfo, final ConnectivityInfo connectivityInfo){
        this.registryInfo = registryInfo;
        this.applicationInfo = applicationInfo;
        this.clientInfo = clientInfo;
        this.connectivityInfo = connectivityInfo;
    }

    private Configuration(){

    }

    public RegistryInfo getRegistryInfo(){
        return registryInfo;
    }

    public ApplicationInfo getApplicationInfo(){
        return applicationInfo;
    }

    public ClientInfo getClientInfo(){
        return clientInfo;
    }

    public ConnectivityInfo getConnectivityInfo(){
        return connectivityInfo;
    }
}
