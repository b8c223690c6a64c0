package com.ralnoro.finserv.common.analysis.data.model.order;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enumeration for ordering direction.
 *
 */

public enum OrderDirection
{
  ASCENDING,
  DESCENDING;

  public static final OrderDirection DEFAULT = OrderDirection.DESCENDING;

  @Override
  @JsonValue
  public String toString()
  {
    // Jackson writes this lowercase form, for example "descending"; fromString ignores case, so
    // the value reads back in.
    return name().toLowerCase();
  }

  @JsonCreator
  public static OrderDirection fromString(String jsonString)
  {
    for(OrderDirection direction : OrderDirection.values()) {
      if(direction.name().equalsIgnoreCase(jsonString)) {
        return direction;
      }
    }
    // A null or unknown name matches nothing and ends here, with the valid names as the message.
    throw new IllegalArgumentException(toString(OrderDirection.values()));
  }

  /**
   * Returns a printable list of all possible {@link OrderDirection}s
   *
   * @param values Array of all possible OrderDirections
   * @return Printable list of all possible OrderDirections
   */
  private static String toString(OrderDirection[] values)
  {
    StringBuilder builder = new StringBuilder();
    for(OrderDirection direction : values) {
      builder.append(direction.toString());
      builder.append(", ");
    }
    // Cuts the trailing ", " left after the last name, giving "ascending, descending".
    return builder.substring(0, builder.length() - 2);
  }
}
