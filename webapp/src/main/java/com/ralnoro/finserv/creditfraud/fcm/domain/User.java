/*
 * Carries a user account's profile, team assignment, version and lock data, and it can clone
 * itself into a new inactive user through the registry-supplied user admin service. doCopy creates
 * the new record, copies this user's properties onto it, and puts back the new record's own id and
 * version. It then sets the new name, username, status and multi-orgs, and saves the record. On
 * failure it deletes the half-made copy before rethrowing. The role, multi-org, business-unit and
 * alert-type lists are transient, so they are not serialized. toString dumps every declared field
 * by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class User implements Serializable
{
    /**
     * Looks the service bean up in the application registry on every call, so the user object
     * holds no service reference and stays serializable.
     */
    private UserAdminService userAdminService()
    {
        return (UserAdminService)AppRegistryFactory.getAppRegistry().getBean("userAdminService");            
    }

	private static final long serialVersionUID = -9215502397268643689L;

    // Constants
    public static final String STATUS_INACTIVE = "INACTIVE";
    public static final String STATUS_ACTIVE = "ACTIVE";
    
    // properties
    private long _id;    
    private boolean _systemUserInd; 
    private String _firstName;
    private String _lastName;
    private String _username;
    private String _status;
    private String _emailAddress;
    private String _phoneNumber;
    /**
     * Transient lists are not serialized, so a deserialized user has null here until they are set
     * again.
     */
    private transient List<Long> _roles;
    private transient List<Integer> _multiOrgs;
    private transient List<Long> _businessUnits;
    private transient List<EntityType> _alertTypes;
    private Long _teamId;
    private Long _oldTeamId;    
    private Integer _teamVersion;
    private Integer _oldTeamVersion;
    private int _version;
    private String _lastUpdateUser;
    // end properties


    public int getVersion() {
        return _version;
    }
    public void setVersion(int ver) {
        _version = ver;
    }

    public String getLastUpdateUser()
    {
    	return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser)
    {
    	_lastUpdateUser = lastUpdateUser;
    }

    public long getId()
    {
        return _id;
    }

    public void setId(long userID)
    {
        _id = userID;
    }

    public String getEmailAddress()
    {
        return _emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        _emailAddress = emailAddress;
    }

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username)
    {
        _username = username;
    }


    public Long getTeamId()
    {
        return _teamId;
    } 
    
    public Long getOldTeamId()
    {
        return _oldTeamId;
    }    
    
    public void setOldTeamId(Long id)
    {
        this._oldTeamId = id;
    }    

    public void setTeamId(Long id)
    {
        this._teamId = id;
    }   
    
    public Integer getTeamVersion()
    {
        return _teamVersion;
    } 
    
    public Integer getOldTeamVersion()
    {
        return _oldTeamVersion;
    }    
    
    public void setOldTeamVersion(Integer teamVersion)
    {
        this._oldTeamVersion = teamVersion;
    }    

    public void setTeamVersion(Integer teamVersion)
    {
        this._teamVersion = teamVersion;
    }    

    public String getStatus()
    {
        return _status;
    }

    public void setStatus(String status)
    {
        _status = status;
    }


    public List<Long> getRoles()
    {
        return _roles;
    }
    public void setRoles(List<Long> roles)
    {
        this._roles = roles;
    }
    
    public String getFirstName()
    {
        return this._firstName;
    }

    public void setFirstName(String firstName)
    {
        this._firstName = firstName;
    }

    public String getLastName()
    {
        return this._lastName;
    }

    public void setLastName(String lastName)
    {
        this._lastName = lastName;
    }

    public String getPhoneNumber()
    {
        return this._phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this._phoneNumber = phoneNumber;
    }

    /**
     * Four service calls in order: create, fetch the source user's multi-orgs, save, and delete on
     * failure. The returned copy is inactive, is named by the two arguments, and has its version
     * advanced by one after a successful save.
     */
    public User doCopy(String copyOfUserName, String copyOfUserId) throws ServiceException
    {
        // The creation name gets the current UTC millisecond count appended, for example "Jane Doe
        // (1700000000000)", which keeps repeated copies of one user apart.
        User copy = userAdminService().createUser(copyOfUserName + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        long id = copy.getId();
        int ver = copy.getVersion(); 
        try
        {
            // The copy can overwrite the new record's id and version with this user's, which is
            // why both were captured first.
            BeanUtils.copyProperties(copy, this);
        }
        catch (Exception e)
        {
            // The created record's id and version are restored so that the delete targets the new
            // user rather than the source, and any delete failure is swallowed so that the copy
            // error is the one reported.
            copy.setId(id);
            copy.setVersion(ver);
            try
            {
                userAdminService().deleteUser(copy);
            }
            catch (ServiceException t)
            {
                
            }
            catch (OptimisticLockException t)
            {
                
            }
            throw new ServiceException(
				new ResourceEntry(
					"fcm.serviceException.user.doCopy.failed.txt"), e);
        }

        // Restored again after a successful copy, before the identifying fields are overridden for
        // the clone.
        copy.setId(id);
        copy.setVersion(ver);
        copy.setUsername(copyOfUserId);
        copy.setLastName(copyOfUserName);
        copy.setStatus(STATUS_INACTIVE);
        // Multi-orgs are read for the source user's id and attached explicitly to the copy.
        List<Integer> mo = userAdminService().getUserMultiOrgs((int)this.getId());
        copy.setMultiOrgs(mo);  
        
        try
        {    
            userAdminService().saveUser(copy);
            // The locally held version is raised to match the save, so a later update on this
            // object carries the expected version.
            copy.setVersion(ver+1);
            return copy;
        }
        catch (Exception e)
        {
            // Any save failure, not only a service error, deletes the created record before a
            // ServiceException wrapping the cause is thrown.
            try
            {
                userAdminService().deleteUser(copy);
            }
            catch (ServiceException t)
            {
                
            }
            catch (OptimisticLockException t)
            {
                
            }
            throw new ServiceException(
				new ResourceEntry(
					"fcm.serviceException.user.doCopy.failed.txt"), e);
        }    
        
    }

    /**
     * Lists every field declared on the runtime class, static ones included, as name and value
     * lines. When an instance of another class blocks reflective access to every field, the output
     * is replaced by a proxy notice.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(3000); 
        Field[] fields =  this.getClass().getDeclaredFields();
        sb.append("\nUser -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for (int i=0; i < fields.length; i++)
		{
		   try
		   {
                String name = fields[i].getName();
                sb.append(name).append(" =\t");
                // Reflection access checks use the runtime class, so private fields of a subclass
                // raise IllegalAccessException here and are counted.
                Object value = fields[i].get(this);
                sb.append(value).append("\r\n");
		   }
		   catch (IllegalArgumentException e)
		   {
		      e.printStackTrace();
		   }
		   catch (IllegalAccessException e)
		   {
		      sb.append("<field not accessible>\r\n");
              nFieldNotAccessible++;
		   }
           
		}
 		// With zero declared fields, 0 equals 0, so that case also gets the proxy notice.
 		if (nFieldNotAccessible == fields.length)
 		    sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
        return sb.toString();
    }
    public List<Integer> getMultiOrgs()
    {
        return _multiOrgs;
    }
    public void setMultiOrgs(List<Integer> multiOrgs)
    {
        this._multiOrgs = multiOrgs;
    }
    
    public List<Long> getBusinessUnits()
    {
        return _businessUnits;
    }
    public void setBusinessUnits(List<Long> businessUnits)
    {
        this._businessUnits = businessUnits;
    }
    
    public List<EntityType> getAlertTypes()
    {
        return _alertTypes;
    }
    public void setAlertTypes(List<EntityType> alertTypes)
    {
        this._alertTypes = alertTypes;
    }
    
    public boolean isSystemUser()
    {
        return this._systemUserInd;
    }
    
    public void setSystemUser(boolean systemUser)
    {
        this._systemUserInd = systemUser;
    }
}
