/*
 * Binds a registry XML element to two fields through JAXB field access: an optional
 * registry-version number and a client-key string, both read back through getters.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "registry")
public class RegistryInfo implements Serializable
{

    /**
     * Left at 0 when the element is absent.
     */
    @XmlElement(name = "registry-version", required = false)
    private int version;

    @XmlElement(name = "client-key")
    private String clientKey;


    public RegistryInfo(String clientKey)
    {
        this.clientKey = clientKey;
    }

    /**
     * No-argument constructor for JAXB unmarshalling.
     */
    private RegistryInfo()
    {
    }

    public String getClientKey()
    {
        return clientKey;
    }

    public int getVersion()
    {
        return version;
    }
}
