/*
 * Holds the four string details of one additional owner and converts them between three forms: XML
 * elements that JAXB binds through the fields, a flat map keyed by the public KEY_ constants, and
 * a single line of text. toMap and the nested Builder use the same four keys, so a map produced by
 * toMap rebuilds an owner with the same field values. There are no setters, so after construction
 * the fields change only through JAXB unmarshalling, which writes the fields directly.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "additional-owner")
public class AdditionalOwner implements Serializable
{

	/**
	 * These keys are shared by toMap, toString and Builder, so changing a value changes the map
	 * format that Builder reads back.
	 */
	public static final String KEY_ADDITIONAL_OWNER_PHONE = "additionalOwnerPhone";
	public static final String KEY_ADDITIONAL_OWNER_NAME = "additionalOwnerName";
	public static final String KEY_ADDITIONAL_OWNER_EMAIL = "additionalOwnerEmail";
	public static final String KEY_ADDITIONAL_OWNER_SOEID = "additionalOwnerSOEID";

	@XmlElement(name = "additional-owner-soeid")
	private String additionalOwnerSOEID;

	@XmlElement(name = "additional-owner-name")
	private String additionalOwnerName;

	@XmlElement(name = "additional-owner-phone")
	private String additionalOwnerPhone;

	@XmlElement(name = "additional-owner-email")
	private String additionalOwnerEmail;

	/**
	 * JAXB needs this no-argument constructor to create an instance before it fills the fields; it
	 * leaves every field null.
	 */
	public AdditionalOwner()
	{

	}

	public AdditionalOwner(String additionalOwnerSOEID, String additionalOwnerName, String additionalOwnerPhone,
			String additionalOwnerEmail)
	{
		super();
		this.additionalOwnerSOEID = additionalOwnerSOEID;
		this.additionalOwnerName = additionalOwnerName;
		this.additionalOwnerPhone = additionalOwnerPhone;
		this.additionalOwnerEmail = additionalOwnerEmail;
	}

	public String getAdditionalOwnerSOEID()
	{
		return additionalOwnerSOEID;
	}

	public String getAdditionalOwnerName()
	{
		return additionalOwnerName;
	}

	public String getAdditionalOwnerPhone()
	{
		return additionalOwnerPhone;
	}

	public String getAdditionalOwnerEmail()
	{
		return additionalOwnerEmail;
	}

	/**
	 * Every key is put even when its field is null, so the map always holds exactly four entries.
	 */
	public Map<String, Object> toMap()
	{
		Map<String, Object> dataMap = new HashMap<>();

		dataMap.put(KEY_ADDITIONAL_OWNER_EMAIL, additionalOwnerEmail);
		dataMap.put(KEY_ADDITIONAL_OWNER_NAME, additionalOwnerName);
		dataMap.put(KEY_ADDITIONAL_OWNER_PHONE, additionalOwnerPhone);
		dataMap.put(KEY_ADDITIONAL_OWNER_SOEID, additionalOwnerSOEID);

		return dataMap;
	}

	/*************************************************************************************************/
	/*                                                                                               */
	/* Method Name: toString */
	/*                                                                       */
	/* Description : Convert AdditionalOwner object to single-line string */
	/*                                                                       */
	/*************************************************************************************************/
	@Override
	public String toString()
	{
		// Each pair ends with a comma, the last one included, and a null field prints as the text
		// null; e.g. values a, b, c, d give
		// additionalOwnerSOEID=a,additionalOwnerName=b,additionalOwnerPhone=c,additionalOwnerEmail=d,
		StringBuilder sb = new StringBuilder();

		sb.append(KEY_ADDITIONAL_OWNER_SOEID).append("=").append(additionalOwnerSOEID).append(",");
		sb.append(KEY_ADDITIONAL_OWNER_NAME).append("=").append(additionalOwnerName).append(",");
		sb.append(KEY_ADDITIONAL_OWNER_PHONE).append("=").append(additionalOwnerPhone).append(",");
		sb.append(KEY_ADDITIONAL_OWNER_EMAIL).append("=").append(additionalOwnerEmail).append(",");

		return sb.toString();
	}

	public static class Builder
	{

		private Map<String, Object> dataMap = null;

		public Builder(Map<String, Object> map)
		{
			dataMap = map;
		}

		/**
		 * A missing key yields a null field, and a value that is not a String makes its cast throw
		 * ClassCastException. A null map passed to the constructor makes this throw
		 * NullPointerException.
		 */
		public AdditionalOwner build()
		{
			return new AdditionalOwner((String) dataMap.get(KEY_ADDITIONAL_OWNER_SOEID),
					(String) dataMap.get(KEY_ADDITIONAL_OWNER_NAME), (String) dataMap.get(KEY_ADDITIONAL_OWNER_PHONE),
					(String) dataMap.get(KEY_ADDITIONAL_OWNER_EMAIL));
		}
	}
}
