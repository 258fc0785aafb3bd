/*
 * A JAXB-bound holder of one message string. Field access lets JAXB read and write message
 * directly, and the no-argument constructor lets it create an empty instance when unmarshalling.
 */
package com.renvetro.rio.registry;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail of a RegistryServiceException, as sent over SOAP.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegistryServiceExceptionInfo")
public class RegistryServiceExceptionInfo {

    private String message;

    public RegistryServiceExceptionInfo() {
    }

    public RegistryServiceExceptionInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
