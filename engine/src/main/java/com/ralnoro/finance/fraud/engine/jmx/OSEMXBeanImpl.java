/*
 * Exposes a managed online scoring engine over JMX, forwarding most operations to the engine, its
 * metadata service or its Python runtime. Statistics use visitors: each stats operation builds a
 * Stat.Visitor and passes it to ose.accept, which applies it to the engine's Stat objects.
 * Enabling, resetting, querying and filtering therefore share one traversal path. The reload
 * methods turn requested reload flags into MetadataService.ReloadType values for the metadata
 * service, and restart is an alias of reloadDeployment.
 */
package com.ralnoro.finance.fraud.engine.jmx;

import com.ralnoro.finance.fraud.engine.MetadataService;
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

/**
 * MXBean interface to the Online Scoring Engine.
 */
public class OSEMXBeanImpl implements OSEMXBean {

    private final OSE ose;

    /**
     * Create a new OSEMXBean implementation to manage this online scoring engine.
     * @param ose the online scoring engine that is being managed
     */
    public OSEMXBeanImpl(OSE ose) {
        this.ose = ose;
    }

    @Override
    public long getStartTime() {
        return ose.stats.lastDeployMilliTime;
    }

    @Override
    public long getUpTime() {
        return ose.stats.createMilliTime;
    }

    @Override
    public OSEStats getStats() {
        return ose.stats.getClientStats();
    }

    @Override
    public void resetStats() {
        // Resetting is done by handing a Stat.Reset visitor to the same traversal that the other
        // stats operations use.
        ose.accept(new Stat.Reset());
    }

    @Override
    public void collectStats(final boolean enabled) {
        // Enabling also resets each stat, so counts start from zero when collection begins;
        // disabling leaves the current values in place.
        Stat.Visitor v = new Stat.Visitor() {
            @Override
            public void visit(Stat stat) {
                stat.setEnabled(enabled);
                if (enabled) {
                    stat.reset();
                }
            }
        };
        ose.accept(v);
    }

    /**
     * Records whether any visited stat is enabled; once the flag turns true it stays true for the
     * rest of the traversal.
     */
    private static class IsStatsEnabled implements Stat.Visitor {
        boolean enabled = false;
        @Override
        public void visit(Stat stat) {
            if (stat.isEnabled()) {
                enabled = true;
            }
        }
    }

    @Override
    public boolean isCollectStats() {
        IsStatsEnabled v = new IsStatsEnabled();
        ose.accept(v);
        // True if at least one visited stat is enabled; false if none are, including when the
        // traversal visits no stats.
        return v.enabled;
    }

    @Override
    @Deprecated
    public boolean restart() {
        // Returns the result of redeploySAS through reloadDeployment.
        return reloadDeployment();
    }

    @Override
    public void shutdown() {
        ose.shutdown();
    }

    @Override
    public void clearCache() {
        ose.clearCache();
    }

    @Override
    public void reload(Reload reload) {
        // Gathers every requested type so the metadata service reloads them all in a single call.
        ArrayList<MetadataService.ReloadType> types
            = new ArrayList<>();

        if (reload.alertedEntities) {
            types.add(MetadataService.ReloadType.AlertedEntities);
        }
        if (reload.alertTypes) {
            types.add(MetadataService.ReloadType.AlertTypes);
        }
        if (reload.multiOrgs) {
            types.add(MetadataService.ReloadType.MultiOrgs);
        }
        // Queue info and result info both map to AlertQueues, so either flag, or both, adds it
        // exactly once.
        if (reload.queueInfo || reload.resultInfo) {
            types.add(MetadataService.ReloadType.AlertQueues);
        }
        if (reload.xamsTemplate) {
            types.add(MetadataService.ReloadType.XamsTemplate);
        }

        // With no flags set the metadata service is not called at all.
        if (!types.isEmpty()) {
            ose.metadataService.reload(types.toArray(new MetadataService.ReloadType[types.size()]));
        }

        // A build id of zero or less means no rule build is loaded.
        if (reload.buildId > 0) {
            ose.metadataService.loadRuleBuild(reload.buildId);
        }
    }

    @Override
    public void exportMEHData(String directory) {
        ose.exportMEHData(directory);
    }

    @Override
    public void importMEHData(String directory) {
        ose.importMEHData(directory);
    }

    @Override
    public int purgeMEH(String arguments) {
        return ose.purgeMEH(arguments);
    }

    /**
     * Collects stats whose whole name matches the regex when include is true, or does not match
     * when include is false, converting each one to a StringStat.
     */
    private static class GetStats implements Stat.Visitor {

        final Pattern pattern;
        final boolean include;
        final HashSet<StringStat> stats = new HashSet<>();
        /**
         * One buffer is reused across visits; toStringStat clears it before printing each value.
         */
        final StringBuilder sb = new StringBuilder();
        final Stat.PrintContext ctx = new Stat.PrintContext();

        @SuppressWarnings("LeakingThisInConstructor")
        GetStats(String regex, boolean include) {
            this.pattern = Pattern.compile(regex);
            this.include = include;
        }

        private StringStat toStringStat(Stat stat) {
            // String stats are kept as they are, and other stats are printed into a new StringStat
            // with the same name and description.
            if (stat instanceof StringStat) {
                return (StringStat) stat;
            } else {
                sb.setLength(0);
                stat.printValue(sb, ctx);
                return new StringStat(stat.name, stat.description, sb.toString());
            }
        }

        @Override
        public void visit(Stat stat) {
            // matches needs the entire name to match, so regex "Cache" does not select a stat
            // named "CacheHits", but "Cache.*" does.
            Matcher m = this.pattern.matcher(stat.name);
            if (m.matches()) {
                if (include) {
                    stats.add(toStringStat(stat));
                }
            } else {
                if (!include) {
                    stats.add(toStringStat(stat));
                }
            }
        }

    }

    @Override
    public StringStat[] getStats(String regex, boolean include) {
        GetStats v = new GetStats(regex, include);
        ose.accept(v);
        // Array order follows HashSet iteration, not the order in which stats were visited.
        return v.stats.toArray(new StringStat[v.stats.size()]);
    }

    @Override
    public void reloadAlertedEntities() {
        ose.metadataService.reload(MetadataService.ReloadType.AlertedEntities);
    }

    @Override
    public void reloadAlertQueues() {
        ose.metadataService.reload(MetadataService.ReloadType.AlertQueues);
    }

    @Override
    public void reloadAlertTypes() {
        ose.metadataService.reload(MetadataService.ReloadType.AlertTypes);
    }

    @Override
    public void reloadMultiOrgs() {
        ose.metadataService.reload(MetadataService.ReloadType.MultiOrgs);
    }

    @Override
    public void reloadTransactionDefinitions() {
        ose.metadataService.reload(MetadataService.ReloadType.TransactionDefinitions);
    }

    @Override
    public void reloadXamsTemplate() {
        ose.metadataService.reload(MetadataService.ReloadType.XamsTemplate);
    }

    @Override
    public boolean reloadDeployment() {
        return ose.redeploySAS();
    }

    @Override
    public void loadRuleBuild(long ruleBuildId) {
        ose.metadataService.loadRuleBuild(ruleBuildId);
    }

    @Override
    public void enableStats(String regex, final boolean enabled) {
        Stat.Visitor v = new Stat.Visitor() {
            // The pattern is compiled once per call; stats whose names do not match are left
            // untouched, and matching ones are not reset.
            final Pattern p = Pattern.compile(regex);
            @Override
            public void visit(Stat stat) {
                Matcher m = this.p.matcher(stat.name);
                if (m.matches()) {
                    stat.setEnabled(enabled);
                }
            }
        };
        ose.accept(v);
    }

    @Override
    public void reload(com.ralnoro.finance.fraud.engine.client.jmx.Reload reload) {
        // The client Reload argument is cast to the engine Reload type and handled by the engine
        // overload.
        reload((Reload) reload);
    }

    @Override
    public String alertCache(String command) {
        return ose.alertCache(command);
    }

    @Override
    public String displayPython() {
        // Returns a fixed message when no Python runtime is configured.
        return ose.python == null ? "Python is not configured" : ose.python.display();
    }

    @Override
    public boolean reloadLookupList(String lookupListName) {
        return ose.reloadLookupList(lookupListName);
    }

    @Override
    public boolean updateLookupList(String lookupListName, String contentIdVersion, boolean delete, byte[] bytes) {
        return ose.updateLookupList(lookupListName, contentIdVersion, delete, bytes);
    }

    @Override
    public boolean updateLookupList(String lookupListName, String contentIdVersion, boolean delete, String[] values, Integer[] fieldLengths) {
        return ose.updateLookupList(lookupListName, contentIdVersion, delete, values, fieldLengths);
    }

    @Override
    public boolean exportDiagnosticAnalystLookupList(String lookupListName) {
        return ose.exportDiagnosticAnalystLookupList(lookupListName);
    }

    @Override
    public void updateRulesStatus(int tenantMultiOrgId) {
        ose.updateRulesStatus(tenantMultiOrgId);
    }

    @Override
    public long getBuildId(int tenantMultiOrgId) {
        return ose.getBuildId(tenantMultiOrgId);
    }
}
