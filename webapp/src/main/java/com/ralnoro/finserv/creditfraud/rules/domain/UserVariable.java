/*
 * Describes a variable defined by a user, adding build state, segment layout, masking and
 * data-population settings to what the superclass holds. The constructor stamps the creating and
 * last-updating user from the registry's authorization manager, and uses the JVM's user.name
 * property if an AuthorizationException occurs. Segment key data comes from a SegmentKeys object
 * built on first request from the inherited segment id and segmentMultiOrgId, so the multi-org id
 * should be set before any key getter runs. isMehPersistedVariable reports whether that key object
 * has any fields.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

import java.util.List;

public class UserVariable extends SystemVariable implements ListableVariable {
	private String initialValue;
	private int buildId;
	private boolean hasBeenBuilt;
	/**
	 * Null until getSegmentKeys or setSegmentKeys fills it; once built, it is not rebuilt when the
	 * segment id or multi-org id changes.
	 */
	private SegmentKeys segmentKeys;
	private Integer segmentLength;
	private String segmentPrefixChar;
	private Integer segmentMultiOrgId;
	private String segmentMultiOrgKey;
	private String maskingType;
	private String dataPopValue;
	private Boolean binary;

	
	/**
	 * Same user lookup and fallback as UserSegment's init. Only AuthorizationException is caught,
	 * so unchecked failures reach the caller.
	 */
	public UserVariable() throws AuthorizationException {
		String userName;
		try {
			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
			AuthorizationManager authMgr = (AuthorizationManager) appRegistry.getBean("authorizationManager");
			userName = authMgr.getUsername();
		} catch (AuthorizationException aex) {
			// Fall back to the operating system user
			userName = System.getProperty("user.name");
		}
		setCreateUser(userName);
		setLstUpdtUser(userName);
	}

	/**
	 * Prints the segmentKeys field directly, not through getSegmentKeys, so printing never builds
	 * the key object and shows null when none exists yet.
	 */
	public String toString() {
		return super.toString()+
		", initialValue="+initialValue+
		", buildId="+buildId+
		", hasBeenBuilt="+hasBeenBuilt+
		" segmentPrefixChar="+segmentPrefixChar+
		" segmentMultiOrgId="+segmentMultiOrgId+
		" segmentKeys="+segmentKeys+
		" segmentLength="+segmentLength+
        " maskingType="+maskingType+
        " dataPopValue="+dataPopValue;
	}

	public int getBuildId() {
		return buildId;
	}

	public void setBuildId(int buildId) {
		this.buildId = buildId;
	}


	public boolean getHasBeenBuilt() {
		return hasBeenBuilt;
	}

	public void setHasBeenBuilt(boolean hasBeenBuilt) {
		this.hasBeenBuilt = hasBeenBuilt;
	}
	
	/**
	 * Null is mapped to empty both here and in the setter, so callers never see null.
	 */
	public String getInitialValue() {
		return (this.initialValue == null) ? "" : this.initialValue;
	}
	public void setInitialValue(String initialValue) {
		this.initialValue = (initialValue == null) ? "" : initialValue;
	}

	public Integer getSegmentLength() {
		return segmentLength;
	}

	public void setSegmentLength(Integer segmentLength) {
		this.segmentLength = segmentLength;
	}

	/**
	 * The id comes from the inherited getSegmentId; the result is cached, so later id changes are
	 * not reflected.
	 */
	public SegmentKeys getSegmentKeys() {
		if (segmentKeys == null) {
			this.segmentKeys = new SegmentKeys(getSegmentId(), this.segmentMultiOrgId);
		}
		return segmentKeys;
	}

	public void setSegmentKeys(SegmentKeys segmentKeys) {
		this.segmentKeys = segmentKeys;
	}

	public List<String> getSegmentKeyFieldNames() {
		return getSegmentKeys().getFieldNames();
	}
	public List<String> getSegmentKeyFieldNames(boolean useBusinessNamesForRuas) {
		return getSegmentKeys().getFieldNames(useBusinessNamesForRuas);
	}
	public String getSegmentKeyFieldNames(String dlm) {
		return getSegmentKeys().getFieldNames(dlm);
	}
	public String getSegmentKeyFieldNames(String dlm, boolean useBusinessNamesForRuas) {
		return getSegmentKeys().getFieldNames(dlm, useBusinessNamesForRuas);
	}
	public List<Integer> getSegmentKeySegmentIds() {		
		return getSegmentKeys().getSegmentIds();
	}
	public String getSegmentKeySegmentIds(String dlm) {
		return getSegmentKeys().getSegmentIds(dlm);
	}
	/**
	 * Upper-cases the inherited variable type and checks its first letter: "character" or "Char"
	 * give "char", and anything else, such as "Numeric", gives "int". getJavaVariableType applies
	 * the identical rule. The type must not be null.
	 */
	public String getCcVariableType() {
		if (getVariableType().toUpperCase().startsWith("C")) {
			return "char";
		} else {
			return "int";
		}
	
	}

	public String getJavaVariableType() {
		if (getVariableType().toUpperCase().startsWith("C")) {
			return "char";
		} else {
			return "int";
		}
	}
	public String getSegmentPrefixChar() {
		return segmentPrefixChar;
	}
	public void setSegmentPrefixChar(String segmentPrefixChar) {
		this.segmentPrefixChar = segmentPrefixChar;
	}
	public Integer getSegmentMultiOrgId() {
		return segmentMultiOrgId;
	}

	public void setSegmentMultiOrgId(Integer segmentMultiOrgId) {
		this.segmentMultiOrgId = segmentMultiOrgId;
	}
	public void setSegmentMultiOrgKey(String segmentMultiOrgKey) {
		this.segmentMultiOrgKey = segmentMultiOrgKey;
	}
	public String getSegmentMultiOrgKey() {
		return segmentMultiOrgKey;
	}
	/**
	 * Always false for this class.
	 */
	public boolean isSystemVariable() {
		return false;
	}
	public String getMaskingType() {
            return this.maskingType;
    }
    public void setMaskingType(String maskingType) {
            this.maskingType = maskingType;
    }
	public String getDataPopValue() {
	    return dataPopValue;
    }
	public void setDataPopValue( String dataPopValue ) {
	    this.dataPopValue = dataPopValue;
    }
	public boolean isMehPersistedVariable() {
		// Goes through getSegmentKeys(), so keys not yet set are built here and the result does
		// not depend on earlier calls.
		if (getSegmentKeys() == null)  {
			return false;
		}
		// Reads the field directly, which the call above has just filled: zero key fields give
		// false, and one or more give true.
		if (segmentKeys.getKeyFieldCount() == 0) {
			return false;
		}
		return true;
	}
	/**
	 * Boxed, so it is null until setBinary is called.
	 */
	public Boolean getBinary() {
		return binary;
	}

	public void setBinary(Boolean binary) {
		this.binary = binary;
	}

	private String sasFormat;

	public String getSasFormat() {
		return sasFormat;
	}

	public void setSasFormat(String sasFormat) {
		this.sasFormat = sasFormat;
	}
}
