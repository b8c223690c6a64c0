package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;

import java.lang.reflect.Field;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Base for coded blocks. Each subclass supplies getType, which is used with the code to look up
 * the label.
 */
public abstract class Block
{
private String _code;

private String _label;

private Date _creationDateTime;
private Date _expirationDateTime;

protected EntityService entityService() {return (EntityService) AppRegistryFactory.getAppRegistry().getBean("entityService");}
public abstract String getType();

/**
 * Returns true if this block has a non-blank code.
 */
public boolean hasCode()
   {
   // A null, empty or whitespace-only code counts as having no code.
   return StringUtils.isNotBlank(_code);
   }

/**
 * Gets the block code.
 * @return  the block code
 */
public String getCode()
   {
   return _code;
   }

/**
 * Sets the block code.
 * @param code  the block code
 */
public void setCode(String code)
   {
   _code = code;
   }

/**
 * Gets the block code label.
 * @return  the block code label
 * @throws ServiceException
 */
public String getLabel()
throws ServiceException
   {
   // The label is fetched once and then cached. setCode does not clear it, so a label loaded
   // earlier stays after the code changes.
   if (_label == null)
      {
      _label = entityService().getBlockCodeLabel(_code, getType());
      }
   return _label;
   }

/**
 * Sets the block code label
 * @param label  the block code label
 */
public void setLabel(String label)
   {
   _label = label;
   }

/**
 * Gets the creation date/time.
 * @return  the creation date/time
 */
public Date getCreationDateTime()
   {
   return _creationDateTime;
   }

/**
 * Sets the creation date/time.
 * @param creationDateTime  the creation date/time
 */
public void setCreationDateTime(Date creationDateTime)
   {
   _creationDateTime = creationDateTime;
   }

/**
 * Gets the expiration date/time.
 * @return  the expiration date/time
 */
public Date getExpirationDateTime()
   {
   return _expirationDateTime;
   }

/**
 * Sets the expiration date/time.
 * @param expirationDateTime  the expiration date/time
 */
public void setExpirationDateTime(Date expirationDateTime)
   {
   _expirationDateTime = expirationDateTime;
   }

/**
 * Sets the creation date as GMT.
 * @param creationDate  the date
 * @see #setCreationTime
 */
public void setCreationDate(Date creationDate)
   {
   // The date setter and the time setter both write into the same creation timestamp, so calling
   // both builds a single value.
   _creationDateTime = DateUtil.setDateOnTimestamp(_creationDateTime, creationDate, DateUtil.GMT_TIMEZONE);
   }

/**
 * Returns the creation date value as GMT.
 * @return  the date
 * @see #getCreationTime
 */
public Date getCreationDate()
   {
   // Returns the full timestamp, the same value as getCreationTime and getCreationDateTime.
   return getCreationDateTime();
   }

/**
 * Sets the creation time as GMT.
 * @param creationTime  the time
 * @see #setCreationDate
 */
public void setCreationTime(Date creationTime)
   {
   _creationDateTime = DateUtil.setTimeOnTimestamp(_creationDateTime, creationTime, DateUtil.GMT_TIMEZONE);
   }

/**
 * Returns the creation time value as GMT.
 * @return  the date
 * @see #getCreationDate
 */
public Date getCreationTime()
   {
   return getCreationDateTime();
   }

/**
 * Sets the expiration date as GMT.
 * @param expirationDate  the date
 * @see #setExpirationTime
 */
public void setExpirationDate(Date expirationDate)
   {
   // Writes into the same expiration timestamp that setExpirationTime uses.
   _expirationDateTime = DateUtil.setDateOnTimestamp(_expirationDateTime, expirationDate, DateUtil.GMT_TIMEZONE);
   }

/**
 * Returns the expiration date value as GMT.
 * @return  the date
 * @see #getExpirationTime
 */
public Date getExpirationDate()
   {
   return getExpirationDateTime();
   }

/**
 * Sets the expiration time as GMT.
 * @param expirationTime  the time
 * @see #setExpirationDate
 */
public void setExpirationTime(Date expirationTime)
   {
   _expirationDateTime = DateUtil.setTimeOnTimestamp(_expirationDateTime, expirationTime, DateUtil.GMT_TIMEZONE);
   }

/**
 * Returns the expiration time value as GMT.
 * @return  the date
 * @see #getExpirationDate
 */
public Date getExpirationTime()
   {
   return getExpirationDateTime();
   }

/**
 * Returns whether this block is expired.
 * @return  whether this block is expired
 */
public boolean isExpired()
   {
   // A block with no expiration never expires. Otherwise the expiration is compared with the
   // current clock time.
   return (_expirationDateTime != null) && _expirationDateTime.before(new Date());
   }

/**
 * Returns a string listing the declared fields of this block and their values.
 * @return String representing the Block object
 */
@Override
public String toString()
   {
   StringBuffer sb = new StringBuffer(3000);
   // The runtime class is always a subclass, so only the subclass's own fields are listed. Block's
   // code, label and dates are not included.
   Field[] fields = this.getClass().getDeclaredFields();

   sb.append("\nBlock -------------------------------------------------\r\n");
   for ( int i = 0; i < fields.length; i++ ) {
          try {
            // If reading a field fails, the stack trace is printed, that field is left out, and
            // the rest of the string is still built.
            sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
         }
      catch (IllegalArgumentException e)
         {
         e.printStackTrace();
         }
      catch (IllegalAccessException e)
         {
         e.printStackTrace();
         }

    }
      return sb.toString();
   }
}
