/*
 * Declares the audit and identity getters that a rule repository item shares with RuleItemCommon,
 * plus a shortened description and UTC-millisecond forms of the create and last-update timestamps;
 * it holds no state of its own.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.RuleItemCommon;

public interface RuleRepositoryItem extends RuleItemCommon

{


   @Override
   public abstract Integer getId();


   @Override
   public abstract String getName();


   public String getShortDescription();

   @Override
   public abstract String getDescription();


   @Override
   public abstract void setDescription(String s);


   @Override
   public abstract void setName(String s);


   @Override
   public abstract String getCreateUser();


   @Override
   public abstract java.util.Date getCreateTimestamp();

   @Override
   public long getCreateTimestampUtcMillis();

   @Override
   public abstract String getLastUpdateUser();


   @Override
   public abstract java.util.Date getLastUpdateTimestamp();

   @Override
   public long getLastUpdateTimestampUtcMillis();
}
