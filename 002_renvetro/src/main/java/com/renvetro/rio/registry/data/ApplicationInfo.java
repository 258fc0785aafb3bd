/*
 * Describes one application by nine string fields and moves them between XML elements bound by
 * JAXB, a flat map keyed by the public KEY_ constants, and multi-line text. Instances come from
 * the nested Builder, which is filled either through its chained setters or from a map. build
 * requires all nine fields to be non-null and non-empty. The map path copies the values into a
 * fresh setter-style Builder and calls its build, so both paths share that check. toMap writes
 * every field, so its output rebuilds an equal-valued instance when all nine values are non-empty.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "application")
public class ApplicationInfo implements Serializable
{
	/**
	 * These are the map keys shared by toMap and Builder.build. They differ from the XML element
	 * names below, so the map and XML forms do not match by name.
	 */
	public static final String KEY_APPLICATION_SUPPORT_DL = "applicationSupportDL";
	public static final String KEY_APPLICATION_OWNER_TELEPHONE_NUMBER = "applicationOwnerTelephoneNumber";
	public static final String KEY_APPLICATION_OWNER_SOE_ID = "applicationOwnerSOEId";
	public static final String KEY_APPLICATION_NAME = "applicationName";
	public static final String KEY_APPLICATION_OWNER_NAME = "applicationOwnerName";
	public static final String KEY_APPLICATION_OWNER_EMAIL_ADDRESS = "applicationOwnerEmailAddress";
	public static final String KEY_APPLICATION_LOCATION = "applicationLocation";
	public static final String KEY_APPLICATION_DEVELOPMENT_DL = "applicationDevelopmentDL";
	public static final String KEY_APPLICATION_CSI_ID = "applicationCSIId";

	/**
	 * A fixed version id for Java serialization of this class.
	 */
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "name")
	private String applicationName;

	@XmlElement(name = "csiid")
	private String applicationCSIId;

	@XmlElement(name = "owner-name")
	private String applicationOwnerName;

	@XmlElement(name = "owner-soeid")
	private String applicationOwnerSOEId;

	@XmlElement(name = "owner-telephone-number")
	private String applicationOwnerTelephoneNumber;

	@XmlElement(name = "owner-email-address")
	private String applicationOwnerEmailAddress;

	@XmlElement(name = "location")
	private String applicationLocation;

	@XmlElement(name = "development-dl")
	private String applicationDevelopmentDL;

	@XmlElement(name = "support-dl")
	private String applicationSupportDL;

	/**
	 * JAXB needs this no-argument constructor; it leaves every field null.
	 */
	public ApplicationInfo()
	{

	}

	/**
	 * Copies the builder's fields without checking them. Builder.build runs the checks before
	 * calling this, but a direct call accepts null or empty values.
	 */
	public ApplicationInfo(Builder builder)
	{
		this.applicationName = builder.applicationName;
		this.applicationCSIId = builder.applicationCSIId;
		this.applicationOwnerName = builder.applicationOwnerName;
		this.applicationOwnerSOEId = builder.applicationOwnerSOEId;
		this.applicationOwnerTelephoneNumber = builder.applicationOwnerTelephoneNumber;
		this.applicationOwnerEmailAddress = builder.applicationOwnerEmailAddress;
		this.applicationLocation = builder.applicationLocation;
		this.applicationDevelopmentDL = builder.applicationDevelopmentDL;
		this.applicationSupportDL = builder.applicationSupportDL;
	}

	/**
	 * The getters return the fields as stored. ApplicationInfo has no setters, so after build the
	 * values change only through JAXB unmarshalling.
	 */
	public String getApplicationName()
	{
		return applicationName;
	}

	public String getApplicationCSIId()
	{
		return applicationCSIId;
	}

	public String getApplicationOwnerName()
	{
		return applicationOwnerName;
	}

	public String getApplicationOwnerSOEId()
	{
		return applicationOwnerSOEId;
	}

	public String getApplicationOwnerTelephoneNumber()
	{
		return applicationOwnerTelephoneNumber;
	}

	public String getApplicationOwnerEmailAddress()
	{
		return applicationOwnerEmailAddress;
	}

	public String getApplicationLocation()
	{
		return applicationLocation;
	}

	public String getApplicationDevelopmentDL()
	{
		return applicationDevelopmentDL;
	}

	public String getApplicationSupportDL()
	{
		return applicationSupportDL;
	}

	/**
	 * All nine keys are always present, and null values are kept for unset fields, such as those
	 * of an instance unmarshalled from XML with missing elements.
	 */
	public Map<String, Object> toMap()
	{
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put(KEY_APPLICATION_CSI_ID, this.applicationCSIId);
		dataMap.put(KEY_APPLICATION_DEVELOPMENT_DL, this.applicationDevelopmentDL);
		dataMap.put(KEY_APPLICATION_LOCATION, this.applicationLocation);
		dataMap.put(KEY_APPLICATION_OWNER_EMAIL_ADDRESS, this.applicationOwnerEmailAddress);
		dataMap.put(KEY_APPLICATION_OWNER_NAME, this.applicationOwnerName);
		dataMap.put(KEY_APPLICATION_NAME, this.applicationName);
		dataMap.put(KEY_APPLICATION_OWNER_SOE_ID, this.applicationOwnerSOEId);
		dataMap.put(KEY_APPLICATION_OWNER_TELEPHONE_NUMBER, this.applicationOwnerTelephoneNumber);
		dataMap.put(KEY_APPLICATION_SUPPORT_DL, this.applicationSupportDL);

		return dataMap;
	}

	/*************************************************************************************************/
	/*                                                                                               */
	/* Method Name: toString */
	/*                                                                       */
	/* Description : Convert ApplicationInfo object to multi-line string */
	/*                                                                       */
	/*************************************************************************************************/
	@Override
	public String toString()
	{
		// Produces ten lines: a header, then one line per field. The first field line opens with
		// "{ " and the rest with ", ", each ends in a space and a newline, and the last is closed
		// by " }". Null fields print as null.
		StringBuilder sb = new StringBuilder();

		sb.append("Application Info : \n");
		sb.append("{ ").append(KEY_APPLICATION_NAME).append(" = ").append(applicationName).append(" \n");
		sb.append(", ").append(KEY_APPLICATION_CSI_ID).append(" = ").append(applicationCSIId).append(" \n");
		sb.append(", ").append(KEY_APPLICATION_OWNER_NAME).append(" = ").append(applicationOwnerName).append(" \n");
		sb.append(", ").append(KEY_APPLICATION_OWNER_SOE_ID).append(" = ").append(applicationOwnerSOEId).append(" \n");
		sb.append(", ").append(KEY_APPLICATION_OWNER_TELEPHONE_NUMBER).append(" = ").append(applicationOwnerTelephoneNumber)
				.append(" \n");
		sb.append(", ").append(KEY_APPLICATION_OWNER_EMAIL_ADDRESS).append(" = ").append(applicationOwnerEmailAddress).append(" \n");
		sb.append(", ").append(KEY_APPLICATION_LOCATION).append(" = ").append(applicationLocation).append(" \n");
		sb.append(", ").append(KEY_APPLICATION_DEVELOPMENT_DL).append(" = ").append(applicationDevelopmentDL).append(" \n");
		sb.append(", ").append(KEY_APPLICATION_SUPPORT_DL).append(" = ").append(applicationSupportDL).append(" }");
		sb.append("\n");

		return sb.toString();
	}

	public static class Builder
	{

		/**
		 * These fields are filled by the setter path. All start null, so build rejects any field
		 * left unset.
		 */
		private String applicationName = null;
		private String applicationCSIId = null;
		private String applicationOwnerName = null;
		private String applicationOwnerSOEId = null;
		private String applicationOwnerTelephoneNumber = null;
		private String applicationOwnerEmailAddress = null;
		private String applicationLocation = null;
		private String applicationDevelopmentDL = null;
		private String applicationSupportDL = null;

		/**
		 * Non-null only when the map constructor was used. When it is set, build reads every value
		 * from the map and ignores the fields above, so chained setters on such a builder have no
		 * effect.
		 */
		private Map<String, Object> dataMap = null;

		public Builder()
		{

		}

		/**
		 * Presets the two fields that build checks first; the other seven still need their setters
		 * before build succeeds.
		 */
		public Builder(String applicationName, String applicationCSIId)
		{
			this.applicationName = applicationName;
			this.applicationCSIId = applicationCSIId;
		}

		/**
		 * The map reference is kept and read only when build runs, so changes made to it before
		 * build show in the result.
		 */
		public Builder(Map<String, Object> dataMap)
		{
			this.dataMap = dataMap;
		}

		/**
		 * Each setter returns this so that calls can be chained. None of them checks its value;
		 * that is left to build.
		 */
		public Builder applicationName(String applicationName)
		{
			this.applicationName = applicationName;
			return this;
		}

		public Builder applicationCSIId(String applicationCSIId)
		{
			this.applicationCSIId = applicationCSIId;
			return this;
		}

		public Builder applicationOwnerName(String applicationOwnerName)
		{
			this.applicationOwnerName = applicationOwnerName;
			return this;
		}

		public Builder applicationOwnerSOEId(String applicationOwnerSOEId)
		{
			this.applicationOwnerSOEId = applicationOwnerSOEId;
			return this;
		}

		public Builder applicationOwnerTelephoneNumber(String applicationOwnerTelephoneNumber)
		{
			this.applicationOwnerTelephoneNumber = applicationOwnerTelephoneNumber;
			return this;
		}

		public Builder applicationOwnerEmailAddress(String applicationOwnerEmailAddress)
		{
			this.applicationOwnerEmailAddress = applicationOwnerEmailAddress;
			return this;
		}

		public Builder applicationLocation(String applicationLocation)
		{
			this.applicationLocation = applicationLocation;
			return this;
		}

		public Builder applicationDevelopmentDL(String applicationDevelopmentDL)
		{
			this.applicationDevelopmentDL = applicationDevelopmentDL;
			return this;
		}

		public Builder applicationSupportDL(String applicationSupportDL)
		{
			this.applicationSupportDL = applicationSupportDL;
			return this;
		}

		public ApplicationInfo build()
		{
			// The checks run in field order and stop at the first failure, so only one problem is
			// reported. E.g. an applicationName of app with an empty applicationCSIId throws
			// "applicationCSIId is null" without looking at the later fields.
			if (dataMap == null)
			{
				if (this.applicationName == null || this.applicationName.isEmpty())
					throw new RegistryServiceException("applicationName is empty");
				else if (this.applicationCSIId == null || this.applicationCSIId.isEmpty())
					throw new RegistryServiceException("applicationCSIId is null");
				else if (this.applicationOwnerName == null || this.applicationOwnerName.isEmpty())
					throw new RegistryServiceException("applicationOwnerName is null");
				else if (this.applicationOwnerSOEId == null || this.applicationOwnerSOEId.isEmpty())
					throw new RegistryServiceException("applicationOwnerSOEId is null");
				else if (this.applicationOwnerTelephoneNumber == null || this.applicationOwnerTelephoneNumber.isEmpty())
					throw new RegistryServiceException("applicationOwnerTelephoneNumber is null");
				else if (this.applicationOwnerEmailAddress == null || this.applicationOwnerEmailAddress.isEmpty())
					throw new RegistryServiceException("applicationOwnerEmailAddress is null");
				else if (this.applicationLocation == null || this.applicationLocation.isEmpty())
					throw new RegistryServiceException("applicationLocation is null");
				else if (this.applicationDevelopmentDL == null || this.applicationDevelopmentDL.isEmpty())
					throw new RegistryServiceException("applicationDevelopmentDL is null");
				else if (this.applicationSupportDL == null || this.applicationSupportDL.isEmpty())
					throw new RegistryServiceException("applicationSupportDL is null");
				else
					return new ApplicationInfo(this);
			} else
			{
				// Each value is cast to String, so a non-String value throws ClassCastException. A
				// missing key gives null, which the nested build then rejects.
				String applicationCSIId = (String) dataMap.get(KEY_APPLICATION_CSI_ID);
				String applicationDevelopmentDL = (String) dataMap.get(KEY_APPLICATION_DEVELOPMENT_DL);
				String applicationLocation = (String) dataMap.get(KEY_APPLICATION_LOCATION);
				String applicationOwnerEmailAddress = (String) dataMap.get(KEY_APPLICATION_OWNER_EMAIL_ADDRESS);
				String applicationOwnerName = (String) dataMap.get(KEY_APPLICATION_OWNER_NAME);
				String applicationName = (String) dataMap.get(KEY_APPLICATION_NAME);
				String applicationOwnerSOEId = (String) dataMap.get(KEY_APPLICATION_OWNER_SOE_ID);
				String applicationOwnerTelephoneNumber = (String) dataMap.get(KEY_APPLICATION_OWNER_TELEPHONE_NUMBER);
				String applicationSupportDL = (String) dataMap.get(KEY_APPLICATION_SUPPORT_DL);

				// The new builder has no map, so its build takes the checking branch instead of
				// coming back here. Every map-built instance therefore passes the same nine
				// checks.
				return new ApplicationInfo.Builder(applicationName, applicationCSIId)
						.applicationCSIId(applicationCSIId).applicationLocation(applicationLocation)
						.applicationName(applicationName).applicationDevelopmentDL(applicationDevelopmentDL)
						.applicationOwnerEmailAddress(applicationOwnerEmailAddress)
						.applicationOwnerName(applicationOwnerName).applicationOwnerSOEId(applicationOwnerSOEId)
						.applicationOwnerTelephoneNumber(applicationOwnerTelephoneNumber)
						.applicationSupportDL(applicationSupportDL).build();
			}

		}
	}

}
