package com.ralnoro.finserv.common.analysis.data.model.order;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum for selecting whether to sort results in ascending or descending order.
 */
public enum OrderDirection
{
	ASCENDING, DESCENDING;
	
	/** Default order direction **/
	public static final OrderDirection DEFAULT = DESCENDING;
	
	/**
	 * Lowercase JSON form; fromString matches case-insensitively, so "ascending" round-trips.
	 */
	@Override
	@JsonValue
	public String toString()
	{
		return name().toLowerCase();
	}

	/**
	 * Creates an order direction enum from a string.
	 * 
	 * @param jsonString The JSON string used to create the order direction.
	 * @return The matching order direction.
	 * @throws IllegalArgumentException if the name could not be mapped to 
	 *          a valid order direction.
	 */
	@JsonCreator public static OrderDirection fromString(String jsonString)
	{
		for (OrderDirection direction : OrderDirection.values())
		{
			if (direction.name().equalsIgnoreCase(jsonString))
			{
				return direction;
			}
		}
		// A null or unknown string throws; the message is only the list of valid names,
		// "ascending, descending".
		throw new IllegalArgumentException(OrderDirection.toString(OrderDirection.values()));
	}
	
	private static String toString(OrderDirection[] values)
	{
		StringBuilder builder = new StringBuilder();
		for(OrderDirection direction : values)
		{
			builder.append(direction.toString());
			builder.append(", ");
		}
		return builder.substring(0, builder.length() -2); //remove ", "
	}
}
