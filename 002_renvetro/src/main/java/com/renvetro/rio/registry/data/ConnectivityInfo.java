/*
 * Carries the connection details for one target (environment, host name, user name, release date,
 * expected volume, workflow status and transport configuration text), bound to XML through JAXB
 * field access. Apart from workflowStatus, values are set only through the full constructor or by
 * JAXB. The enabled flag is kept out of the XML.
 */
package com.renvetro.rio.registry.data;

import com.renvetro.rio.registry.infra.Environment;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "connectivity")
public class ConnectivityInfo implements Serializable{
    @XmlElement(name="target-environment")
    private Environment environment;

    @XmlElement(name="target-hostname")
    private String hostName;

    @XmlElement(name="target-username")
    private String userName;

    @XmlElement(name="release-date")
    private String releaseDate;

    @XmlElement(name="expected-volume")
    private String expectedVolume;

    /**
     * Optional in the XML; when it is absent the field stays null, and getWorkflowStatus turns
     * that into an empty string.
     */
    @XmlElement(name="workflow-status", required=false)
    private String workflowStatus;

    @XmlElement(name="transport-configuration")
    private String transportConfiguration;

    /**
     * Excluded from XML by XmlTransient, so an instance created by JAXB always has enabled false;
     * only the full constructor can set it.
     */
    @XmlTransient
    private boolean enabled;

    /**
     * Used by JAXB, which fills the fields afterwards; until then every reference field is null
     * and enabled is false.
     */
    public ConnectivityInfo() {
    	
    }
    
    /**
     * Assigns each argument as is, without checks, so null values pass straight through to the
     * getters.
     */
    public ConnectivityInfo(
            final Environment environment,
            final String hostName,
            final String userName,
            final String releaseDate,
            final String expectedVolume,
            final String workflowStatus,
            final String transportConfiguration,
            final boolean enabled){
        this.environment = environment;
        this.hostName = hostName;
        this.userName = userName;
        this.releaseDate = releaseDate;
        this.expectedVolume = expectedVolume;
        this.workflowStatus = workflowStatus ;
        this.transportConfiguration = transportConfiguration;
        this.enabled = enabled;
    }

    /**
     * @return the environment
     */
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the releaseDate
     */
    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * @return the expectedVolume
     */
    public String getExpectedVolume() {
        return expectedVolume;
    }

    /**
     * @return the transportConfiguration
     */
    public String getTransportConfiguration() {
        return transportConfiguration;
    }

    /**
     * @return the enabled
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * @return the workflowStatus
     */
    public String getWorkflowStatus() {
        // Maps a missing workflow status to the empty string so callers can compare or print it
        // without a null check; the field itself still holds null.
        if (workflowStatus != null) {
            return workflowStatus;
        } else {
            return "";    
        }
    }

    /**
     * The only setter here, so workflow status is the one field that can change after
     * construction.
     */
    public void setWorkflowStatus(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

}
