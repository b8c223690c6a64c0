/*
 * This ApplicationException offers the usual four constructors and also carries four details:
 * variable type, segment acronym, name for message and field length. No constructor fills these
 * details, so they must be set through the setters after construction and before the exception is
 * thrown. Otherwise a catcher reads null for the three strings and 0 for the length.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;

public class VariableTypeNotAvailableException extends ApplicationException
{
   private static final long serialVersionUID = -1492778080435L;
   private String variableType;
   public int getFieldLength() {
      return fieldLength;
   }
   /**
    * Because this is a primitive, it reads 0 rather than null when setFieldLength was never
    * called. A catcher cannot tell an unset length from a real length of zero.
    */
   private int fieldLength;


   public VariableTypeNotAvailableException()
   {
      super();
   }

   public VariableTypeNotAvailableException(String message)
   {
      super(message);
   }

   public VariableTypeNotAvailableException(Throwable throwable)
   {
      super(throwable);
   }

   public VariableTypeNotAvailableException(String message, Throwable throwable)
   {
      super(message);
      // Only the message reaches the superclass; the cause is kept in the inherited _cause field.
      _cause = throwable;
   }
   /**
    * @param fieldLength the fieldLength to set
    */
   public void setFieldLength(int fieldLength)
   {
      this.fieldLength = fieldLength;
   }
   
   /**
    * @return the segmentAcronym
    */
   public String getSegmentAcronym()
   {
      return segmentAcronym;
   }
   
   /**
    * @param segmentAcronym
    *           the segmentAcronym to set
    */
   public void setSegmentAcronym(String segmentAcronym)
   {
      this.segmentAcronym = segmentAcronym;
   }
   
   /**
    * @return the nameForMessage
    */
   public String getNameForMessage()
   {
      return nameForMessage;
   }
   
   /**
    * @param nameForMessage
    *           the nameForMessage to set
    */
   public void setNameForMessage(String nameForMessage)
   {
      this.nameForMessage = nameForMessage;
   }
   private String segmentAcronym;
   private String nameForMessage;

   /**
    * @return the variableType
    */
   public String getVariableType()
   {
      return variableType;
   }
   
   /**
    * @param variableType
    *           the variableType to set
    */
   public void setVariableType(String variableType)
   {
      this.variableType = variableType;
   }
}
