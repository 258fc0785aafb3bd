/*
 * Wraps a list of AdditionalOwner for XML binding, where each owner becomes a repeated
 * additional-owner element. It also converts to and from a map that holds, under one key, a list
 * of per-owner maps built by AdditionalOwner.toMap. The nested Builder reverses toMap by passing
 * each inner map to AdditionalOwner.Builder. A null list survives neither conversion: toMap writes
 * an empty list and the Builder always produces a non-null list, so a round trip turns null into
 * empty.
 */
package com.renvetro.rio.registry.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "additional-owners-list")
public class AdditonalOwnerList implements Serializable
{
	private static final String KEY_ADDITIONAL_OWNER_LIST = "additionalOwnerList";

	@XmlElement(name = "additional-owner")
	private List<AdditionalOwner> additionalOwnerList;

	public AdditonalOwnerList()
	{

	}

	public AdditonalOwnerList(List<AdditionalOwner> additionalOwnerList)
	{

		this.additionalOwnerList = additionalOwnerList;
	}

	/**
	 * Returns a read-only view over the stored list, so callers cannot add or remove owners, or
	 * null when no list was set.
	 */
	public final List<AdditionalOwner> getAdditionalOwnerList()
	{
		if (null != additionalOwnerList)
			return Collections.unmodifiableList(additionalOwnerList);
		return null;
	}

	public Map<String, Object> toMap()
	{
		Map<String, Object> dataMap = new HashMap<>();

		// When no list is set, an empty list is stored under the key.
		if (additionalOwnerList != null)
		{
			List<Map<String, Object>> transformedAdditionalOwnerList = new ArrayList<>();

			for (AdditionalOwner additionalOwner : additionalOwnerList)
				transformedAdditionalOwnerList.add(additionalOwner.toMap());

			dataMap.put(KEY_ADDITIONAL_OWNER_LIST, transformedAdditionalOwnerList);
		} else
			dataMap.put(KEY_ADDITIONAL_OWNER_LIST, new ArrayList<>());
		return dataMap;
	}

	/*************************************************************************************************/
	/*                                                                                               */
	/* Method Name: toString */
	/*                                                                       */
	/* Description : Convert additional owner list to single-line string */
	/*                                                                       */
	/*************************************************************************************************/
	@Override
	public String toString()
	{
		// Each owner is prefixed and followed by " , ", the last one included; a null or empty
		// list gives an empty string.
		StringBuilder sb = new StringBuilder();

		if (null != additionalOwnerList && !additionalOwnerList.isEmpty())
			for (AdditionalOwner owner : additionalOwnerList)
				sb.append("Additional Owner: ").append(owner.toString()).append(" , ");

		return sb.toString();
	}

	public static class Builder
	{

		private Map<String, Object> dataMap = null;

		public Builder(Map<String, Object> additionalOwnerList)
		{
			this.dataMap = additionalOwnerList;
		}

		public AdditonalOwnerList build()
		{
			// Starting from an empty list means the result is never null, even when the key is
			// absent.
			List<AdditionalOwner> additionalOwnerList = new ArrayList<AdditionalOwner>();

			if (null != dataMap.get(KEY_ADDITIONAL_OWNER_LIST))
			{
				// This is an unchecked cast: the value must be a list of maps, as toMap produces.
				// Any other type fails with ClassCastException, at the latest when the loop reads
				// an element.
				List<Map<String, Object>> additionalOwnerListDataMap = (List<Map<String, Object>>) dataMap
						.get(KEY_ADDITIONAL_OWNER_LIST);
				for (Map<String, Object> map : additionalOwnerListDataMap)
				{
					AdditionalOwner additionalOwner = new AdditionalOwner.Builder(map).build();
					additionalOwnerList.add(additionalOwner);
				}

			}

			return new AdditonalOwnerList(additionalOwnerList);
		}
	}

}
