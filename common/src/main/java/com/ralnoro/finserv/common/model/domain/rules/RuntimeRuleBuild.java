package com.ralnoro.finserv.common.model.domain.rules;

import com.ralnoro.finserv.common.model.domain.MessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.joda.time.Duration;

/**
 * A map of runtime rules indexed by the slotId.
 * 
 *
 */
public class RuntimeRuleBuild extends MessageType {
	
	private static final long serialVersionUID = -1119466483292715191L;
	
	/**
	 * Keyed by slotId. A null map passed to the constructor becomes an immutable empty map.
	 */
	private Map<Integer, RuntimeRule> rules;
	private long touchedTime;
	
	/**
	 * Leaves rules null and touchedTime at 0, so isValid returns false for any duration shorter
	 * than the time since the epoch.
	 */
	public RuntimeRuleBuild() {
		
	}
	
	public RuntimeRuleBuild(Long id, String name, Map<Integer, RuntimeRule> rules) {
	    super(id, name, null);
	    this.rules = rules == null ? Collections.<Integer, RuntimeRule>emptyMap() : rules;
		setTouchedTime();
	}
	
	public Map<Long, RuntimeRule> getByRuleId() {
	    Map<Long, RuntimeRule> ret = new HashMap<>();
	    for (RuntimeRule rtRule : rules.values()) {
	        // Rules sharing an id across slots collapse to one entry. A new map is built on each
	        // call.
	        ret.put(rtRule.getId(), rtRule);
	    }
	    return ret;
	}
	
	public RuntimeRule getRtRuleBySlotId(int slotId) {
	    return rules.get(slotId);
	}
	
	public Iterator<RuntimeRule> iterator() {
	    return rules.values().iterator();
	}

	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + (int) (getId() ^ (getId() >>> 32));
	    return result;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    if (getClass() != obj.getClass())
		return false;
	    RuntimeRuleBuild other = (RuntimeRuleBuild) obj;
	    if (!Objects.equals(getId(), other.getId()))
		return false;
	    return true;
	}
	
	@Override
	public String toString() {
	    return "RuntimeRuleBuild [rules=\n" + rules + "\n]";
	}
	
	/**
	 * Check to see if this build is valid now.  A build is invalid if it has
	 * been longer than the expiration duration since the build was last
	 * touched.
	 * 
	 * @param expirationDuration the duration from the point the build was set.
	 * @return true if this build is still valid, otherwise false.
	 */
	public boolean isValid(Duration expirationDuration) {
		long currentTime = System.currentTimeMillis();
		// The test is strictly greater, so an age equal to the duration is still valid: with 60000
		// ms, a build touched 60000 ms ago passes and one touched 60001 ms ago fails. It uses
		// wall-clock time, so clock adjustments shift validity.
		if ((currentTime - touchedTime) > expirationDuration.getMillis()) {
			return false;
		}
		
		return true;
	}
	
	public long getTouchedTime() {
		return touchedTime;
	}
	
	public void setTouchedTime() {
		touchedTime = System.currentTimeMillis();
	}
	
}
