/*
 * Describes one deployment package: its key, name, id, last deployment time, and three lists of
 * rule entries that were added, updated or deactivated. The counts, the changed flag, the change
 * summary and the decorated name are all computed from the sizes of those three lists. None of
 * them copes with a list that was never set, so all three lists must be assigned, even if empty,
 * before any derived method is called.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;
import java.util.List;

public class DeploymentPackage
{
    Date lastDeploymentTimestamp;
 String key;
 String name;
 /**
  * The list is stored by reference, so later changes the caller makes to it show up in the counts
  * and descriptions.
  */
 List<RuleItemListEntry> additions;
 List<RuleItemListEntry> updates;
 List<RuleItemListEntry> deactivated;
 Integer id;  
 
 public DeploymentPackage()
 {

 }
 
 public void setAdditions(List<RuleItemListEntry> additions)
 {
     this.additions = additions ;
 }
 
 public List<RuleItemListEntry> getAdditions()
 {
     return additions;
 }
 
 public void setUpdates(List<RuleItemListEntry> updates)
 {
     this.updates = updates ;
 }
 
 public List<RuleItemListEntry> getUpdates()
 {
     return updates;
 }
 
 public void setDeactivated(List<RuleItemListEntry> deactivated)
 {
     this.deactivated = deactivated ;
 }
 
 public List<RuleItemListEntry> getDeactivated()
 {
     return deactivated;
 }


    public Date getLastDeploymentTimestamp() 
    {
        return lastDeploymentTimestamp;
    }
    
    public void setLastDeploymentTimestamp(Date t) 
    {
         lastDeploymentTimestamp = t;
    }
    
 public int getDeactivatedCount()
 {
     // Throws NullPointerException if setDeactivated was never called; the other two counts have
     // the same precondition.
     return deactivated.size();
 }
 
 public int getAdditionCount()
 {
     return additions.size();
 }
 
 public int getUpdateCount()
 {
     return updates.size();
 }
 
 public String getKey()
 {
     return key;
 }
 
 public void setKey(String key)
 {
   this.key= key;
 }
 
 public String getName()
 {
     return name;
 }
 
 public void setName(String name)
 {
   this.name= name;
 }
 
 
 public boolean isChangedFromPreviousBuild()
 {
     // True when at least one of the three lists is non-empty, for example 0 added, 1 updated and
     // 0 deactivated.
     return deactivated.size()+updates.size()+additions.size() > 0;
 }

 public String getDescriptionOfChanges()
 {
     StringBuffer description = new StringBuffer();
     // Empty until the first part is written, so the text never starts with a comma. With 2 added,
     // 0 updated and 1 deactivated, the result is "2 added, 1 deactivated".
     String seperator = "";
     if (isChangedFromPreviousBuild() == false)
     {
      description.append("no changes");
      return description.toString();
      }
      
      if (additions.size() > 0)
      {
       description.append(additions.size()+" added");
       seperator = ", ";
       }
       
       if (updates.size() > 0)
       {
           description.append(seperator+updates.size()+" updated");
           seperator = ", ";
           }
           
           if (deactivated.size() > 0)
           {
            description.append(seperator+deactivated.size()+" deactivated");
            }
    

    return description.toString();
 }
 
 public String getDecoratedName()
 {
     // Trims the name and the key, so both must be non-null. A name of "Pkg " with a key of " K1"
     // gives "Pkg (K1)*" when the package has changes, and "Pkg (K1)" when it has none.
     if (isChangedFromPreviousBuild() == true)
         return name.trim() + " ("+key.trim() +")*";
     else return name.trim() + " ("+key.trim() +")";
 }

public void setId(Integer id) {
	this.id=id;
}

public Integer getId() {
	return id;
}
 
 
}
