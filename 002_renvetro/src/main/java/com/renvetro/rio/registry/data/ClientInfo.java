/*
 * Holds one client's registration details (type, region, asset class, flow type, owner contact
 * data, transport and payload settings, an optional additional-owner list and an optional client
 * configuration) and binds them to XML through JAXB. Instances come from three routes: JAXB
 * through the no-argument constructor, the nested Builder given explicit values, or the Builder
 * given a map such as toMap produces. toMap flattens the object into a map keyed by the KEY_
 * constants, and buildClientInfoFromMap reads those same keys back, so both sides must use the
 * same constant for each field. Both Builder routes end in the same check, which rejects a null or
 * empty value in any of the twelve required string fields.
 */
package com.renvetro.rio.registry.data;

import com.renvetro.rio.registry.RegistryServiceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB read and write the private fields directly, so the getters and setters
 * play no part in XML binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "client")
public class ClientInfo implements Serializable {
	
	/**
	 * These keys are shared by toMap and Builder.buildClientInfoFromMap, so one constant names
	 * both the written and the read entry; a map built with a different key string reads back as
	 * null for that field.
	 */
	public static final String KEY_PRIMARY_REGION = "primaryRegion";
	public static final String KEY_FLOW_TYPE = "flowType";
	public static final String KEY_CLIENT_TYPE = "clientType";
	public static final String KEY_CLIENT_TRANSPORT_TYPE = "clientTransportType";
	public static final String KEY_CLIENT_PAYLOAD_TYPE = "clientPayloadType";
	public static final String KEY_CLIENT_PAYLOAD = "clientPayload";
	public static final String KEY_CLIENT_OWNER_TELEPHONE_NUMBER = "clientOwnerTelephoneNumber";
	public static final String KEY_CLIENT_OWNER_SOE_ID = "clientOwnerSOEId";
	public static final String KEY_CLIENT_OWNER_NAME = "clientOwnerName";
	public static final String KEY_CLIENT_OWNER_EMAIL_ADDRESS = "clientOwnerEmailAddress";
	public static final String KEY_CLIENT_CONFIGURATION = "clientConfiguration";
	public static final String KEY_CLIENT_CLASS_NAME = "clientClassName";
	public static final String KEY_ASSET_CLASS = "assetClass";
	public static final String KEY_ADDITIONAL_OWNER_LIST = "additionalOwnerList";
	
    /**
     * JAXB writes each field under the element name given here rather than the Java field name, so
     * the XML uses names such as type and owner-soeid.
     */
    @XmlElement(name="type")
    private String clientType;

    /**
     * This and the other strings marked required=false are still rejected by Builder.build when
     * null or empty, so only objects filled by JAXB or by the setters can lack them.
     */
    @XmlElement(name="primary-region",required=false)
    private String primaryRegion;
    
    @XmlElement(name="asset-class",required=false)
    private String assetClass;
    
    @XmlElement(name="flow-type",required=false)
    private String flowType;
    
    @XmlElement(name="owner-name")
    private String clientOwnerName;
    
    @XmlElement(name="owner-soeid")
    private String clientOwnerSOEId;
    
    @XmlElement(name="owner-telephone-number")
    private String clientOwnerTelephoneNumber;
    
    @XmlElement(name="owner-email-address")
    private String clientOwnerEmailAddress;
    
    /**
     * May be null; isAdditionalOwnerPresent, toString and toMap each test for that before touching
     * it.
     */
    @XmlElement(name="additional-owner-list",required=false)
    private AdditonalOwnerList additionalOwnerList;
    
    @XmlElement(name="transport-type")
    private String clientTransportType;
    
    @XmlElement(name="payload")
    private String clientPayload;
    
    @XmlElement(name="payload-type")
    private String clientPayloadType;

    @XmlElement(name="class-name")
    private String clientClassName;
    
    @XmlElement(name="client-configuration",required=false)
    private ClientConfiguration clientConfiguration;

    /**
     * True only when clientType equals PUBLISHER exactly; the comparison is case-sensitive, so
     * publisher or a null type gives false.
     */
    public boolean isPublisher(){
    	if ( this.clientType != null && this.clientType.equals("PUBLISHER"))
    		return true;
    	return false;
    }
    
    /**
     * JAXB fills the fields directly after this constructor runs, and no validation happens, so
     * any field may stay null.
     */
    public ClientInfo(){
    	
    }
    
    /**
     * Copies every Builder field as is, sharing the same nested object references; the null and
     * empty checks live in Builder.build, so calling this constructor directly skips them.
     */
    public ClientInfo(Builder builder){
    	this.clientType=builder.clientType;
    	this.primaryRegion=builder.primaryRegion;
    	this.assetClass=builder.assetClass;
    	this.flowType=builder.flowType;
    	this.clientOwnerName=builder.clientOwnerName;
    	this.clientOwnerSOEId=builder.clientOwnerSOEId;
    	this.clientOwnerTelephoneNumber=builder.clientOwnerTelephoneNumber;
    	this.clientOwnerEmailAddress=builder.clientOwnerEmailAddress;
    	this.additionalOwnerList=builder.additionalOwnerList;
    	this.clientTransportType=builder.clientTransportType;
    	this.clientPayload=builder.clientPayload;
    	this.clientPayloadType=builder.clientPayloadType;
    	this.clientClassName=builder.clientClassName;
    	this.clientConfiguration=builder.clientConfiguration;
    }

	@Override
	public String toString() {
		// Builds a multi-line dump with one field per line; the nested objects print through their
		// own toString, or as the literal null when absent.
		final StringBuilder sb = new StringBuilder();
		sb.append("Client Info : ").append("\n")
		.append("{ ")
		.append("clientType = ").append(clientType)
		.append(" \n, primaryRegion = ").append(primaryRegion)
		.append(" \n, assetClass = ").append(assetClass)
		.append(" \n, flowType = ").append(flowType)
		.append(" \n, clientOwnerName = ").append(clientOwnerName)
		.append(" \n, clientOwnerSOEId = ").append(clientOwnerSOEId)
		.append(" \n, clientOwnerTelephoneNumber = ").append(clientOwnerTelephoneNumber)
		.append(" \n, clientOwnerEmailAddress = ").append(clientOwnerEmailAddress)
		.append(" \n, additionalOwnerList = ").append(
				(this.additionalOwnerList!=null) ? additionalOwnerList.toString(): "null")
		.append(" \n, clientTransportType = ").append(clientTransportType)
		.append(" \n, clientPayload = ").append(clientPayload)
		.append(" \n, clientPayloadType = ").append(clientPayloadType)
		.append(" \n, clientClassName = ").append(clientClassName)
		.append(" \n, clientConfiguration = ").append(
				(this.clientConfiguration!=null) ? clientConfiguration.toString(): "null")
		.append(" }\n");
		return sb.toString();
	}
	
	/**
	 * @return the clientType
	 */
	public String getClientType() {
		return clientType;
	}

	/**
	 * @return the clientOwnerName
	 */
	public String getClientOwnerName() {
		return clientOwnerName;
	}

	/**
	 * @return the clientOwnerSOEId
	 */
	public String getClientOwnerSOEId() {
		return clientOwnerSOEId;
	}
	/**
	 * @return the clientOwnerTelephoneNumber
	 */
	public String getClientOwnerTelephoneNumber() {
		return clientOwnerTelephoneNumber;
	}

	/**
	 * @return the clientOwnerEmailAddress
	 */
	public String getClientOwnerEmailAddress() {
		return clientOwnerEmailAddress;
	}

	/**
	 * @return the clientTransportType
	 */
	public String getClientTransportType() {
		return clientTransportType;
	}

	/**
	 * @return the clientPayload
	 */
	public String getClientPayload() {
		return clientPayload;
	}
	
	/**
	 * @return the clientPayloadType
	 */
	public String getClientPayloadType() {
		return clientPayloadType;
	}

	/**
	 * @return the clientClassName
	 */
	public String getClientClassName() {
		return clientClassName;
	}

	/**
	 * @return the clientConfiguration
	 */
	public ClientConfiguration getClientConfiguration() {
		return clientConfiguration;
	}
	
	/**
	 * Lets callers test for the optional client configuration before using getClientConfiguration,
	 * which returns null when it is absent.
	 */
	public boolean isClientConfigurationPresent() {
		if(this.clientConfiguration != null)
			return true;
		return false;
	}

	/**
	 * @return the primaryRegion
	 */
	public String getPrimaryRegion() {
		return primaryRegion;
	}

	/**
	 * @return the assetClass
	 */
	public String getAssetClass() {
		return assetClass;
	}

	/**
	 * @return the flowType
	 */
	public String getFlowType() {
		return flowType;
	}
	
	/**
	 * Lets callers test for the optional additional-owner list before using
	 * getAdditionalOwnerList, which returns null when it is absent.
	 */
	public boolean isAdditionalOwnerPresent(){
		if(this.additionalOwnerList!=null)
			return true;
		return false;
	}
	
	/**
	 * @return the additionalOwnerList
	 */
	public AdditonalOwnerList getAdditionalOwnerList() {
		return additionalOwnerList;
	}

	/**
	 * @param clientType the clientType to set
	 */
	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	/**
	 * @param primaryRegion the primaryRegion to set
	 */
	public void setPrimaryRegion(String primaryRegion) {
		this.primaryRegion = primaryRegion;
	}

	/**
	 * @param assetClass the assetClass to set
	 */
	public void setAssetClass(String assetClass) {
		this.assetClass = assetClass;
	}

	/**
	 * @param flowType the flowType to set
	 */
	public void setFlowType(String flowType) {
		this.flowType = flowType;
	}

	/**
	 * @param clientOwnerName the clientOwnerName to set
	 */
	public void setClientOwnerName(String clientOwnerName) {
		this.clientOwnerName = clientOwnerName;
	}

	/**
	 * @param clientOwnerSOEId the clientOwnerSOEId to set
	 */
	public void setClientOwnerSOEId(String clientOwnerSOEId) {
		this.clientOwnerSOEId = clientOwnerSOEId;
	}

	/**
	 * @param clientOwnerTelephoneNumber the clientOwnerTelephoneNumber to set
	 */
	public void setClientOwnerTelephoneNumber(String clientOwnerTelephoneNumber) {
		this.clientOwnerTelephoneNumber = clientOwnerTelephoneNumber;
	}

	/**
	 * @param clientOwnerEmailAddress the clientOwnerEmailAddress to set
	 */
	public void setClientOwnerEmailAddress(String clientOwnerEmailAddress) {
		this.clientOwnerEmailAddress = clientOwnerEmailAddress;
	}

	/**
	 * @param additionalOwnerList the additionalOwnerList to set
	 */
	public void setAdditionalOwnerList(AdditonalOwnerList additionalOwnerList) {
		this.additionalOwnerList = additionalOwnerList;
	}

	/**
	 * @param clientTransportType the clientTransportType to set
	 */
	public void setClientTransportType(String clientTransportType) {
		this.clientTransportType = clientTransportType;
	}

	/**
	 * @param clientPayload the clientPayload to set
	 */
	public void setClientPayload(String clientPayload) {
		this.clientPayload = clientPayload;
	}

	/**
	 * @param clientPayloadType the clientPayloadType to set
	 */
	public void setClientPayloadType(String clientPayloadType) {
		this.clientPayloadType = clientPayloadType;
	}

	/**
	 * @param clientClassName the clientClassName to set
	 */
	public void setClientClassName(String clientClassName) {
		this.clientClassName = clientClassName;
	}

	/**
	 * @param clientConfiguration the clientConfiguration to set
	 */
	public void setClientConfiguration(ClientConfiguration clientConfiguration) {
		this.clientConfiguration = clientConfiguration;
	}

	/**
	 * Flattens this object into a new HashMap in the form that Builder(Map) reads back. Nested
	 * objects become their own maps through their toMap methods, while plain string fields are
	 * stored even when null, so every key is present in the result.
	 */
	public Map<String, Object> toMap(){
		Map<String, Object> dataMap = new HashMap<String, Object>();
		
		// A missing additional-owner list is stored as an empty map rather than null, so this key
		// always maps to a Map in the result.
		if (this.additionalOwnerList==null)
			dataMap.put(ClientInfo.KEY_ADDITIONAL_OWNER_LIST, new HashMap<String,Object>());
		else dataMap.put(ClientInfo.KEY_ADDITIONAL_OWNER_LIST, this.additionalOwnerList.toMap());
		
		dataMap.put(ClientInfo.KEY_ASSET_CLASS, this.assetClass);
		
		dataMap.put(ClientInfo.KEY_CLIENT_CLASS_NAME, this.clientClassName);
		
		// As with the owner list, an absent client configuration becomes an empty map, so the key
		// always holds a Map.
		if (this.clientConfiguration==null)
			dataMap.put(ClientInfo.KEY_CLIENT_CONFIGURATION, new HashMap<String,Object>());
		else dataMap.put(ClientInfo.KEY_CLIENT_CONFIGURATION, this.clientConfiguration.toMap());
		
		dataMap.put(ClientInfo.KEY_CLIENT_OWNER_EMAIL_ADDRESS, this.clientOwnerEmailAddress);
		
		dataMap.put(ClientInfo.KEY_CLIENT_OWNER_NAME, this.clientOwnerName);
		
		dataMap.put(ClientInfo.KEY_CLIENT_OWNER_SOE_ID, this.clientOwnerSOEId);
		
		dataMap.put(ClientInfo.KEY_CLIENT_OWNER_TELEPHONE_NUMBER, this.clientOwnerTelephoneNumber);
		
		dataMap.put(ClientInfo.KEY_CLIENT_PAYLOAD, this.clientPayload);
		
		dataMap.put(ClientInfo.KEY_CLIENT_PAYLOAD_TYPE, this.clientPayloadType);
		
		dataMap.put(ClientInfo.KEY_CLIENT_TRANSPORT_TYPE, this.clientTransportType);
		
		dataMap.put(ClientInfo.KEY_CLIENT_TYPE, this.clientType);
		
		dataMap.put(ClientInfo.KEY_FLOW_TYPE, this.flowType);
		
		dataMap.put(ClientInfo.KEY_PRIMARY_REGION, this.primaryRegion);
		
		return dataMap;
	}
    
    /**
     * Collects values through chained setters and creates a ClientInfo in build; once a map has
     * been supplied, build ignores the chained values and rebuilds from the map instead.
     */
    public static class Builder {
    	
    	private String clientType=null;

		private String primaryRegion=null;
		    
		private String assetClass=null;
		    
		private String flowType=null;
		    
		private String clientOwnerName=null;
		    
		private String clientOwnerSOEId=null;
		    
		private String clientOwnerTelephoneNumber=null;
		    
		private String clientOwnerEmailAddress=null;
		    
		private AdditonalOwnerList additionalOwnerList=null;
		    
		private String clientTransportType=null;
		    
		private String clientPayload=null;
		    
		private String clientPayloadType=null;

		private String clientClassName=null;
		    
		private ClientConfiguration clientConfiguration=null;
		
		/**
		 * Set only by the map constructor; when it is non-null, build takes the map route and
		 * values given to the chained setters are not used.
		 */
		private Map<String,Object> dataMap=null;
		
		public Builder(){
			
		}
		
		/**
		 * Keeps a reference to the caller's map without copying it; the map is read only when
		 * build runs, so changes made to it before that call are seen.
		 */
		public Builder(Map<String,Object> clientInfoDataMap){
			this.dataMap = clientInfoDataMap;
		}
		
    	/**
    	 * Each setter stores its value and returns this builder so calls can be chained; nothing
    	 * is checked until build.
    	 */
    	public Builder clientType(String clientType) {
			this.clientType = clientType;
			return (this);
		}

		public Builder primaryRegion(String primaryRegion) {
			this.primaryRegion = primaryRegion;
			return (this);
		}
		
		public Builder assetClass(String assetClass) {
			this.assetClass = assetClass;
			return (this);
		}
		
		public Builder flowType(String flowType) {
			this.flowType = flowType;
			return (this);
		}

		public Builder clientOwnerName(String clientOwnerName) {
			this.clientOwnerName = clientOwnerName;
			return (this);
		}

		public Builder clientOwnerSOEId(String clientOwnerSOEId) {
			this.clientOwnerSOEId = clientOwnerSOEId;
			return (this);
		}
		
		public Builder clientOwnerTelephoneNumber(String clientOwnerTelephoneNumber) {
			this.clientOwnerTelephoneNumber = clientOwnerTelephoneNumber;
			return (this);
		}
		
		public Builder clientOwnerEmailAddress(String clientOwnerEmailAddress) {
			this.clientOwnerEmailAddress = clientOwnerEmailAddress;
			return (this);
		}
		
		public Builder additionalOwnerList(AdditonalOwnerList additionalOwnerList) {
			this.additionalOwnerList = additionalOwnerList;
			return (this);
		}
		
		public Builder clientTransportType(String clientTransportType) {
			this.clientTransportType = clientTransportType;
			return (this);
		}
		
		public Builder clientPayload(String clientPayload) {
			this.clientPayload = clientPayload;
			return (this);
		}
		
		public Builder clientPayloadType(String clientPayloadType) {
			this.clientPayloadType = clientPayloadType;
			return (this);
		}

		public Builder clientClassName(String clientClassName) {
			this.clientClassName = clientClassName;
			return (this);
		}
		
		public Builder clientConfiguration(ClientConfiguration clientConfiguration) {
			this.clientConfiguration = clientConfiguration;
			return (this);
		}
		
		/**
		 * With no map, checks the twelve required strings in a fixed order and throws
		 * RegistryServiceException for the first one that is null or empty. For example, a builder
		 * with every field set except primaryRegion, which is the empty string, fails with
		 * primaryRegion is null. The additional-owner list and the client configuration are
		 * optional and are not checked.
		 */
		public ClientInfo build(){
			if (this.dataMap == null){
				if (this.clientType==null || this.clientType.isEmpty()){
					throw new RegistryServiceException("clientType is empty");
				}
				if (this.primaryRegion==null || this.primaryRegion.isEmpty()){
					throw new RegistryServiceException("primaryRegion is null");
				}
				if (this.assetClass==null || this.assetClass.isEmpty()){
					throw new RegistryServiceException("assetClass is null");
				}
				if (this.flowType==null || this.flowType.isEmpty()){
					throw new RegistryServiceException("flowType is null");
				}
				if (this.clientOwnerName==null || this.clientOwnerName.isEmpty()){
					throw new RegistryServiceException("clientOwnerName is null");
				}
				if (this.clientOwnerSOEId==null || this.clientOwnerSOEId.isEmpty()){
					throw new RegistryServiceException("clientOwnerSOEId is null");
				}
				if (this.clientOwnerTelephoneNumber==null || this.clientOwnerTelephoneNumber.isEmpty()){
					throw new RegistryServiceException("clientOwnerTelephoneNumber is null");
				}
				if (this.clientOwnerEmailAddress==null || this.clientOwnerEmailAddress.isEmpty()){
					throw new RegistryServiceException("clientOwnerEmailAddress is null");
				}
				if (this.clientTransportType==null || this.clientTransportType.isEmpty()){
					throw new RegistryServiceException("clientTransportType is null");
				}
				if (this.clientPayload==null || this.clientPayload.isEmpty()){
					throw new RegistryServiceException("clientPayload is null");
				}
				if (this.clientPayloadType==null || this.clientPayloadType.isEmpty()){
					throw new RegistryServiceException("clientPayloadType is null");
				}
				if (this.clientClassName==null || this.clientClassName.isEmpty()){
					throw new RegistryServiceException("clientClassName is null");
				}
				return new ClientInfo(this);
			}
			else return buildClientInfoFromMap(this.dataMap);
		}
		
		/**
		 * Reads every key that toMap writes, rebuilds the nested objects through their own
		 * map-based builders, and passes all values to a fresh Builder that has no map. Because
		 * that Builder has no map, its build runs the same required-field checks, so a map
		 * without, for example, clientType fails just as the chained route would.
		 */
		@SuppressWarnings("unchecked")
		private ClientInfo buildClientInfoFromMap(Map<String,Object> dataMap){
			// Unchecked cast: the value under this key must be a Map, as toMap writes it, or the
			// cast throws ClassCastException; a missing key passes null to the nested builder.
			Map<String, Object> sub_dataMap = (Map<String, Object>)dataMap.get(ClientInfo.KEY_ADDITIONAL_OWNER_LIST);
			AdditonalOwnerList additionalOwnerList = new AdditonalOwnerList.Builder(sub_dataMap).build();
			
			sub_dataMap = (Map<String, Object>)dataMap.get(ClientInfo.KEY_CLIENT_CONFIGURATION);
			ClientConfiguration clientConfiguration = new ClientConfiguration.Builder(sub_dataMap).build();
			
			// Each string is cast directly, so a non-String value under a key throws
			// ClassCastException, and a missing key yields null, which the final build rejects for
			// required fields.
			String assetClass = (String)dataMap.get(ClientInfo.KEY_ASSET_CLASS);
			
			String clientClassName = (String)dataMap.get(ClientInfo.KEY_CLIENT_CLASS_NAME);
			
			String clientOwnerEmailAddress = (String)dataMap.get(ClientInfo.KEY_CLIENT_OWNER_EMAIL_ADDRESS);
			
			String clientOwnerName = (String)dataMap.get(ClientInfo.KEY_CLIENT_OWNER_NAME);
			
			String clientOwnerSOEId = (String)dataMap.get(ClientInfo.KEY_CLIENT_OWNER_SOE_ID);
			
			String clientOwnerTelephoneNumber = (String)dataMap.get(ClientInfo.KEY_CLIENT_OWNER_TELEPHONE_NUMBER);
			
			String clientPayload = (String)dataMap.get(ClientInfo.KEY_CLIENT_PAYLOAD);
			
			String clientPayloadType = (String)dataMap.get(ClientInfo.KEY_CLIENT_PAYLOAD_TYPE);
			
			String clientTransportType = (String)dataMap.get(ClientInfo.KEY_CLIENT_TRANSPORT_TYPE);
			
			String clientType = (String)dataMap.get(ClientInfo.KEY_CLIENT_TYPE);
			
			String flowType = (String)dataMap.get(ClientInfo.KEY_FLOW_TYPE);
			
			String primaryRegion = (String)dataMap.get(ClientInfo.KEY_PRIMARY_REGION);
			
			return new Builder()
				.additionalOwnerList(additionalOwnerList)
				.clientConfiguration(clientConfiguration)
				.assetClass(assetClass)
				.clientClassName(clientClassName)
				.clientOwnerName(clientOwnerName)
				.clientOwnerSOEId(clientOwnerSOEId)
				.clientOwnerEmailAddress(clientOwnerEmailAddress)
				.clientOwnerTelephoneNumber(clientOwnerTelephoneNumber)
				.clientPayload(clientPayload)
				.clientTransportType(clientTransportType)
				.clientType(clientType)
				.flowType(flowType)
				.primaryRegion(primaryRegion)
				.clientPayloadType(clientPayloadType)
				.build();
		}
    }
}
