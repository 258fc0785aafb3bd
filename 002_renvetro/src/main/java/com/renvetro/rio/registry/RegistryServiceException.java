/*
 * Unchecked exception that JAX-WS maps to a SOAP fault, carrying a RegistryServiceExceptionInfo
 * fault bean read through getFaultInfo. Constructors either take that bean directly or build one
 * from a message.
 */
package com.renvetro.rio.registry;

import javax.xml.ws.WebFault;

@WebFault(name = "RegistryServiceExceptionInfo")
public class RegistryServiceException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    private final RegistryServiceExceptionInfo faultInfo;
    
    public RegistryServiceException(String message, RegistryServiceExceptionInfo faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }
    
    public RegistryServiceException(String message, RegistryServiceExceptionInfo faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }
    
    /**
     * Leaves faultInfo null, so getFaultInfo returns null for an instance made this way.
     */
    public RegistryServiceException() {
        this.faultInfo = null;
    }
    
    public RegistryServiceException(String message) {
        super(message);
        this.faultInfo = new RegistryServiceExceptionInfo(message);
    }

    /**
     * Builds the fault info from the cause's message, so cause must not be null here.
     */
    public RegistryServiceException(Throwable cause) {
        super(cause);
        this.faultInfo = new RegistryServiceExceptionInfo(cause.getMessage());
    }

    public RegistryServiceException(String message, Throwable cause) {
        super(message, cause);
        this.faultInfo = new RegistryServiceExceptionInfo(message);
    }
    
    public RegistryServiceExceptionInfo getFaultInfo() {
        return faultInfo;
    }


}
