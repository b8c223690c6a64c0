/*
 * Exposes the fraud engine's management operations over JMX by delegating each call to the wrapped
 * OSE instance, its stats or its metadata service. Statistics operations build a Stat.Visitor and
 * pass it to ose.accept, which applies it to the engine's stats. Reload requests are turned into a
 * list of ReloadType values for the metadata service.
 */
package com.ralnoro.finance.fraud.engine.jmx;

import com.ralnoro.finance.fraud.engine.MetadataService.ReloadType;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.Reload;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.jmx.StringStat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public
class OSEMXBeanImpl implements OSEMXBean {
	private final OSE ose;

	public
	OSEMXBeanImpl(OSE ose) {
		this.ose = ose;
	}

	@Override
	public
	long getStartTime() {
		return ose.stats.lastDeployMilliTime;
	}

	@Override
	public
	long getUpTime() {
		return ose.stats.createMilliTime;
	}

	@Override
	public
	OSEStats getStats() {
		return ose.stats.getClientStats();
	}

	@Override
	public
	void resetStats() {
		ose.accept(new Stat.Reset());
	}

	@Override
	public
	void collectStats(final boolean enabled) {
		// Enabling a stat also resets it, so its values count from the moment collection is
		// switched on; disabling leaves the values as they were.
		Stat.Visitor v = new Stat.Visitor() {
			@Override
			public void visit(Stat stat) {
				stat.setEnabled(enabled);
				if (enabled)
					stat.reset();
			}
		};
		ose.accept(v);
	}

	/**
	 * Records whether at least one visited stat is enabled; found is never cleared, so a single
	 * enabled stat makes the result true.
	 */
	private static
	class IsStatsEnabled implements Stat.Visitor {
		boolean found = false;
		@Override
		public void visit(Stat stat) {
			if (stat.isEnabled())
				found = true;
		}
	}

	@Override
	public
	boolean isCollectStats() {
		IsStatsEnabled v = new IsStatsEnabled();
		ose.accept(v);
		return v.found;
	}

	/**
	 * @see #reloadDeployment()
	 */
	@Override
	@Deprecated
	public boolean restart() {
		return reloadDeployment();
	}

	@Override
	public
	void shutdown() {
		ose.shutdown();
	}

	@Override
	public
	void clearCache() {
		ose.clearCache();
	}

	@Override
	public
	void reload(Reload reload) {
		// Several flags can map to one type: queueInfo and resultInfo both add AlertQueues, so
		// with both set and buildId 0 the metadata service gets a single reload of [AlertQueues].
		ArrayList<ReloadType> types = new ArrayList<ReloadType>();
		if (reload.alertedEntities)
			types.add(ReloadType.AlertedEntities);
		if (reload.alertTypes)
			types.add(ReloadType.AlertTypes);
		if (reload.multiOrgs)
			types.add(ReloadType.MultiOrgs);
		if (reload.queueInfo || reload.resultInfo)
			types.add(ReloadType.AlertQueues);
		if (reload.xamsTemplate)
			types.add(ReloadType.XamsTemplate);
		// The metadata reload runs only when some type was chosen, and it runs before any rule
		// build load requested by a positive buildId.
		if (!types.isEmpty())
			ose.metadataService.reload(types.
					toArray(new ReloadType[types.size()]));
		if (reload.buildId > 0)
			ose.metadataService.loadRuleBuild(reload.buildId);
	}

	@Override
	public
	void exportMEHData(String directory) {
		ose.exportMEHData(directory);
	}

	@Override
	public
	void importMEHData(String directory) {
		ose.importMEHData(directory);
	}

	@Override
	public
	int purgeMEH(String arguments) {
		return ose.purgeMEH(arguments);
	}

	@Override
	public
	void enableStats(final String regex, final boolean enabled) {
		Stat.Visitor v = new Stat.Visitor() {
			// The pattern is compiled once per call, when the visitor is created, so an invalid
			// regex throws PatternSyntaxException before any stat is visited; matches() needs the
			// whole stat name to match.
			final Pattern p = Pattern.compile(regex);
			@Override
			public void visit(Stat stat) {
				Matcher m = p.matcher(stat.name);
				if (m.matches())
					stat.setEnabled(enabled);
			}
		};
		ose.accept(v);
	}

	/**
	 * Collects the stats whose names match the pattern when include is true, or those that don't
	 * match when it is false, each converted to a StringStat.
	 */
	private static
	class GetStats implements Stat.Visitor {
		final Pattern pattern;
		final boolean include;
		final HashSet<StringStat> stats = new HashSet<StringStat>();
		final StringBuilder sb = new StringBuilder();
		final Stat.PrintContext ctx = new Stat.PrintContext();

		GetStats(String regex, boolean include) {
			this.pattern = Pattern.compile(regex);
			this.include = include;
		}

		private
		StringStat toStringStat(Stat stat) {
			if (stat instanceof StringStat)
				return (StringStat)stat;
			// The builder and print context are reused across visited stats, so the builder is
			// emptied before each value is printed.
			sb.setLength(0);
			stat.printValue(sb, ctx);
			return new StringStat(stat.name, stat.description, sb.toString());
		}

		@Override
		public
		void visit(Stat stat) {
			Matcher m = pattern.matcher(stat.name);
			if (m.matches()) {
				if (include)
					stats.add(toStringStat(stat));
			} else {
				if (!include)
					stats.add(toStringStat(stat));
			}
		}
	}

	@Override
	public
	StringStat[] getStats(final String regex, final boolean include) {
		GetStats v = new GetStats(regex, include);
		ose.accept(v);
		// The stats come from a HashSet, so the array has no set order.
		return v.stats.toArray(new StringStat[v.stats.size()]);
	}

	@Override
	public
	void reloadAlertedEntities() {
		ose.metadataService.reload(ReloadType.AlertedEntities);
	}

	@Override
	public
	void reloadAlertQueues() {
		ose.metadataService.reload(ReloadType.AlertQueues);
	}

	@Override
	public
	void reloadAlertTypes() {
		ose.metadataService.reload(ReloadType.AlertTypes);
	}

	@Override
	public
	void reloadMultiOrgs() {
		ose.metadataService.reload(ReloadType.MultiOrgs);
	}

	@Override
	public
	void reloadTransactionDefinitions() {
		ose.metadataService.reload(ReloadType.TransactionDefinitions);
	}

	@Override
	public
	void reloadXamsTemplate() {
		ose.metadataService.reload(ReloadType.XamsTemplate);
	}

	@Override
	public
	boolean reloadDeployment() {
		return ose.redeploySAS();
	}

	@Override
	public
	void loadRuleBuild(long ruleBuildId) {
		ose.metadataService.loadRuleBuild(ruleBuildId);
	}

	@Override
	public
	void reload(com.ralnoro.finance.fraud.engine.client.jmx.Reload reload) {
		// The cast picks the engine overload above; it throws ClassCastException if the argument
		// is not an engine Reload.
		reload((Reload)reload);
	}

	@Override
	public
	boolean reloadLookupList(String lookupListName) {
		return ose.reloadLookupList(lookupListName);
	}

	@Override
	public
	boolean updateLookupList(String lookupListName,
			String contentIdVersion, boolean delete, byte[] bytes) {
		return ose.updateLookupList(lookupListName, contentIdVersion,
				delete, bytes);
	}

	@Override
	public
	boolean exportDiagnosticAnalystLookupList(String lookupListName) {
		return ose.exportDiagnosticAnalystLookupList(lookupListName);
	}
}
