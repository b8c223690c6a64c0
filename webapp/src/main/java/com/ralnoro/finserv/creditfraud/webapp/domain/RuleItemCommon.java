package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.util.Date;

/**
 * Represents a rule item or a folder in a rule items tree
 */
public interface RuleItemCommon
{
   /**
    * Returns the unique identifier of this object in the rule items tree
    * 
    * @return Integer unique identifier of this object in the rule items tree
    */
   Integer getId();

   /**
    * Returns the rule item or folder name
    * 
    * @return String rule item or folder name
    */
   String getName();

   /**
    * Returns the workflow state
    */
   String getWorkflowState();

   /**
    * Sets the workflow state
    */
   void setWorkflowState( String workflowState );

   /**
    * Returns the version of the rule or rule subdef
    */
   int getVersion();

   /**
    * Sets the version of the rule or rule subdef
    */
   void setVersion( int version );

   /**
    * Returns the creation date timestamp
    */
   Date getCreateTimestamp();

   /**
    * Returns the creation date timestamp in milliseconds in UTC
    */
   long getCreateTimestampUtcMillis();

   /**
    * Sets the creation date timestamp
    */
   void setCreateTimestamp( Date createTimestamp );

   /**
    * Get user who created object
    */
   String getCreateUser();

   /**
    * Set user who created object
    */
   void setCreateUser( String createUser );

   /**
    * Returns the object description
    */
   String getDescription();

   /**
    * Sets the object description
    */
   void setDescription( String description );

   /**
    * Sets the unique identifier of this object in the rule items tree
    * 
    * @param id Integer unique identifier of this object in the rule items tree
    */
   void setId( Integer id );

   /**
    * Returns the date and time of the most recent update to this object
    * 
    * @return Date date and time of the most recent update to this object
    */
   Date getLastUpdateTimestamp();

   /**
    * Returns the date and time of the most recent update to this object in
    * milliseconds in UTC
    * 
    * @return long date and time of the most recent update to this object in
    *         milliseconds in UTC
    */
   long getLastUpdateTimestampUtcMillis();

   /**
    * Sets the date and time of the most recent update to this object
    * 
    * @param lastUpdateTimestamp date and time of the most recent update to this
    *        object
    */
   void setLastUpdateTimestamp( Date lastUpdateTimestamp );

   /**
    * Returns the username of the user who performed the most recent update to
    * this object
    * 
    * @return String username of the user who performed the most recent update
    *         to this object
    */
   String getLastUpdateUser();

   /**
    * Sets the username of the user who performed the most recent update to this
    * object
    * 
    * @param lastUpdateUser username of the user who performed the most recent
    *        update to this object
    */
   void setLastUpdateUser( String lastUpdateUser );

   /**
    * Sets the rule item or folder name
    * 
    * @param name String rule item or folder name
    */
   void setName( String name );

   /**
    * Returns the lock version
    *
    * @return the lock version
    */
   Short getLockVersion();

   /**
    * Sets the lock version
    *
    * @param lockVersion
    */
   void setLockVersion( Short lockVersion );
   
    /**
     * Returns the keywords used for the clause
     * 
     * @return String a string of keywords for the clause
     */
    String getKeywords();
    
    /**
     * Sets the keywords for a clause.
     *
     * @param keywords
     */
    void setKeywords( String keywords );
}
