/*
 * Represents one organisation's multi-org settings: identity (id, key, name), build number,
 * version, a champion/challenger pair with a challenge percentage, a split field and a
 * one-character flag. Instances come either from the constructor or from fromCSV, which reads
 * fixed comma-separated columns and then applies the optional settings through the setters. The
 * split field is kept twice, as a name string and as a resolved FieldDefinition;
 * updateQuickRefValues fills in the resolved definition by looking the name up in
 * TransactionMetadata. isSorOrg compares the id with the root id, so it only has meaning once
 * setRootId has been called.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.util.concurrent.atomic.AtomicReference;

public class MultiOrgDefinition
    extends com.ralnoro.finserv.creditfraud.ose.metadata.BaseDefinition
{
    /**
     * Columns are read by position: 0 id, 1 key, 2 name, 3 build number, 4 version, 5 champion, 6
     * challenger, 7 percentage, 8 split field, 9 flag. Columns after 9 are ignored, and missing
     * trailing columns keep their defaults. For example, "12,K1,Main,B7,2,CH,CL,25,acct_no,1"
     * gives id 12, percentage 25 and flag "1". String.split drops trailing empty columns, so
     * "5,K,N,,," yields only three parts.
     */
    public static MultiOrgDefinition fromCSV(OseErrorContextInterface context,
                                      String csv)
    {
        int id = 0;
        String key = "";
        String name = "";
        String buildnum = "";
        String version = "";
        String champ = null;
        String chall = null;
        int pct = 0;
        String spfld = null;
        String hassordef = null;

        String[] parts = csv.split(",");
        String cur = null;
        for (int i=0; i<parts.length; i++)
        {
            cur = parts[i];
            if (cur != null)
            {
                cur = cur.trim();
                // The id is parsed only when StringUtil.isDigit accepts the trimmed text;
                // otherwise it stays 0. If parseInt still rejects the text, for example a value
                // beyond int range, the NumberFormatException (an IllegalArgumentException) is
                // logged and the id stays 0.
                if (i == 0 && StringUtil.isDigit(cur))
                {
                    try
                    {
                        id = Integer.parseInt(cur);
                    }
                    catch (IllegalArgumentException e)
                    {
                        LogHelper.ignoreIllegalArgException(log, e);
                    }
                }
                else if (i == 1)
                {
                    key = cur;
                }
                else if (i == 2)
                {
                    name = cur;
                }
                else if (i == 3)
                {
                    buildnum = cur;
                }
                else if (i == 4)
                {
                    version = cur;
                }
                else if (i == 5)
                {
                    champ = cur;
                }
                else if (i == 6)
                {
                    chall = cur;
                }
                else if (i == 7 && StringUtil.isDigit(cur))
                {
                    try
                    {
                        pct = Integer.parseInt(cur);
                    }
                    catch (IllegalArgumentException e)
                    {
                        LogHelper.ignoreIllegalArgException(log, e);
                    }
                }
                else if (i == 8)
                {
                    spfld = cur;
                }
                else if (i == 9)
                {
                    hassordef = cur;
                }
            }
        }

        // The constructor takes only the id, key, name and build number. The version is written
        // straight to the field instead of going through setOrgVersion.
        MultiOrgDefinition def = new MultiOrgDefinition(context, id, key, name,
                                                        buildnum);
        def._orgversion = version;

        // A setting overrides its field default only if its column was present. "1,K,N" therefore
        // keeps champion and challenger at "", percentage 0, split field "" and flag null.
        if (champ != null)
        {
            def.setChampion(champ);
        }
        if (chall != null)
        {
            def.setChallenger(chall);
        }
        // A percentage of 0 and an absent percentage look the same here; both leave the default 0.
        if (pct > 0)
        {
            def.setChallengePct(pct);
        }
        if (spfld != null)
        {
            def.setSplitField(spfld);
        }
        if (hassordef != null)
        {
            def._hassordef = hassordef;
        }
        return def;
    }

    private final int _id;
    private final String _name;
    private final String _key;

    private String _buildnum = "";
    private String _orgversion = "";

    /**
     * The root values are never set from CSV. With the default root id of 0, isSorOrg is true for
     * any org whose id is also 0, for example when column 0 was not numeric.
     */
    private String _rootkey = "";
    private int _rootid = 0;

    // Attributes used for multi-org.
    private String _champion = "";
    private String _challenger = "";
    private int _challengePct = 0;
    private String _splitfield = "";
    /**
     * Null means no flag column was given; hasSorOrgDef and getSorOrgDef then both return false.
     */
    private String _hassordef = null;
    
    /**
     * Holds the FieldDefinition resolved for the split field name. It stays empty until
     * setSplitFieldDef receives a definition that has a name.
     */
    public final AtomicReference<FieldDefinition> splitfield = new AtomicReference<FieldDefinition>(); 

    public MultiOrgDefinition(OseErrorContextInterface context, int id,
                              String key, String name,
                              String buildnum)
    {
        super(context);
        _id = id;
        _name = name;
        _buildnum = buildnum;
        _key = key;
    }

    /**
     * Sets the challenger and the split field name to null, not "". The resolved definition in
     * splitfield is left as it was, so getSplitFieldDef can still return an earlier result.
     */
    public void clearChallenger()
    {
        _challengePct = 0;
        _challenger = null;
        _splitfield = null;
    }

    public String getBuildNum()
    {
        return _buildnum;
    }

    /**
     * Joins the key and the build number with no separator and skips either one if it is null. Key
     * "ORG1" and build "42" give "ORG142"; if both are null the result is "".
     */
    public String getOseKey()
    {
        StringBuffer sb = new StringBuffer();
        String org = getKey();
        if (org != null)
        {
            sb.append(org);
        }
        String num = getBuildNum();
        if (num != null)
        {
            sb.append(num);
        }
        return sb.toString();
    }

    public String getChampion()
    {
        return _champion;
    }

    public String getChallenger()
    {
        return _challenger;
    }

    public int getChallengePct()
    {
        return _challengePct;
    }

    public int getId()
    {
        return _id;
    }

    public String getKey()
    {
        return _key;
    }

    public String getOrgVersion()
    {
        return _orgversion;
    }

    public String getRootKey()
    {
        return _rootkey;
    }

    public String getName()
    {
        return _name;
    }

    public boolean hasSplitField()
    {
        return !StringUtil.isEmpty(_splitfield);
    }

    /**
     * True only when the trimmed flag is exactly "1" or "0". " 1 " counts as valid, while "10",
     * "Y" or "" do not.
     */
    public boolean hasSorOrgDef()
    {
        if (_hassordef != null)
        {
            String flag = _hassordef;
            flag = flag.trim();
            if (flag.length() != 1)
            {
                return false;
            }
            else if (flag.equals("1") || flag.equals("0"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only for "1". Both "0" and a missing or invalid flag return false, so
     * hasSorOrgDef is what separates an explicit "0" from no usable flag.
     */
    public boolean getSorOrgDef()
    {
        if (_hassordef != null)
        {
            String flag = _hassordef;
            flag = flag.trim();
            if (flag.length() != 1)
            {
                return false;
            }
            else if (flag.equals("1"))
            {
                return true;
            }
            else if (flag.equals("0"))
            {
                return false;
            }
        }

        return false;
    }

    public boolean isSorOrg()
    {
        return _id == _rootid;
    }

    public String getSplitField()
    {
        return _splitfield;
    }

    public void setSplitField(String splitField)
    {
        _splitfield = splitField;
    }

    public FieldDefinition getSplitFieldDef()
    {        
        return splitfield.get();
    }

    /**
     * Does nothing when the definition or its name is null, and the earlier values stay. Otherwise
     * it stores the definition and then overwrites the split field name with that definition's
     * name, so the two stay in step.
     */
    public void setSplitFieldDef(FieldDefinition n)
    {
        if (n != null)
        {
            String name = n.getName();
            if (name != null)
            {
                splitfield.set(n);
                setSplitField(name);
            }
        }
    }

    public void setOrgVersion(String orgVersion)
    {
        _orgversion = orgVersion;
    }

    public void setChampion(String val)
    {
        _champion = val;
    }

    public void setChallenger(String val)
    {
        _challenger = val;
    }

    public void setChallengePct(int val)
    {
        _challengePct = val;
    }

    public void setRootKey(String rootKey)
    {
        _rootkey = rootKey;
    }

    public int getRootId()
    {
        return _rootid;
    }

    public void setRootId(int rootId)
    {
        _rootid = rootId;
    }

    /**
     * Overloads rather than overrides Object.equals, so calls through an Object reference or from
     * collections do not reach it. It stops at the first difference and does not compare the flag,
     * the root key, the root id or the resolved split field definition.
     */
    public boolean equals(MultiOrgDefinition other)
    {
        if (!compareInts("orgid", _id, other._id))
        {
            return false;
        }
        if (!compareStrings("orgkey", _key, other._key))
        {
            return false;
        }
        if (!compareStrings("name", _name, other._name))
        {
            return false;
        }
        if (!compareStrings("bldnum", _buildnum, other._buildnum))
        {
            return false;
        }
        if (!compareStrings("orgver", _orgversion, other._orgversion))
        {
            return false;
        }
        if (!compareStrings("champ", _champion, other._champion))
        {
            return false;
        }
        if (!compareStrings("champ", _challenger, other._challenger))
        {
            return false;
        }
        if (!compareInts("challpct", _challengePct, other._challengePct))
        {
            return false;
        }
        if (!compareStrings("splitfld", _splitfield, other._splitfield))
        {
            return false;
        }
        return true;
    }

    /**
     * Lists the flag and the root values as well as the fields that equals compares. Id, key,
     * name, percentage and root id go through toStringNameVal; the rest go through
     * toStringNameValOptional.
     */
    @Override
    public String toString(boolean sn)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(toStringNameVal("orgid", _id, sn));
        sb.append(toStringNameVal("orgkey", _key, sn));
        sb.append(toStringNameVal("name", _name, sn));
        sb.append(toStringNameValOptional("bldnum", _buildnum, sn));
        sb.append(toStringNameValOptional("orgver", _orgversion, sn));
        sb.append(toStringNameValOptional("champ", _champion, sn));
        sb.append(toStringNameValOptional("chall", _challenger, sn));
        sb.append(toStringNameVal("challpct", _challengePct, sn));
        sb.append(toStringNameValOptional("splitfld", _splitfield, sn));
        sb.append(toStringNameValOptional("issorflg", _hassordef, sn));
        sb.append(toStringNameValOptional("rootkey", _rootkey, sn));
        sb.append(toStringNameVal("rootid", _rootid, sn));
        return sb.toString();
    }

    /**
     * @param buildNum the _buildnum to set
     */
    public void setBuildNum(String buildNum)
    {
        _buildnum = buildNum;
    }
    
    /**
     * Synchronized, and runs the base-class update first. The split field name is trimmed and
     * looked up only when it is longer than three characters: "acct" is looked up, "abc" is not.
     * If no field is found, any earlier resolved definition is kept.
     */
    @Override
    public synchronized void updateQuickRefValues(TransactionMetadata m)
    {
        super.updateQuickRefValues(m);
        
        String f = getSplitField();
        if (f != null)
        {
            f = f.trim();
        }
        if (!StringUtil.isEmpty(f) && f.length() > 3)
        {
            FieldDefinition def = m.findField(f); 
            if (def != null)
            {
                setSplitFieldDef(def);
            }               
        }
    }
}
