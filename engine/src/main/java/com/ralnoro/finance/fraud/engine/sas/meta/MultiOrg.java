/*
 * Holds one multi-org's identity, tenant root, rule package version, champion and challenger model
 * settings, split field and MEH segments grouped by table. Instances come three ways: Factory
 * builds bare records from fcm_multi_org rows, the CSV constructor parses one metadata line with
 * models and segments left unset, and the copying constructor then resolves model names through
 * SASMetadata and fills the segments. Instances order by name.
 */
package com.ralnoro.finance.fraud.engine.sas.meta;

import com.google.common.collect.TreeMultimap;
import com.ralnoro.finance.fraud.engine.alert.meta.MetadataFactory;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedSet;

import org.apache.log4j.Logger;

public final class MultiOrg implements Comparable<MultiOrg> {

    private static final Logger logger = Logger.getLogger(MultiOrg.class);

    /**
     * Sentinel whose id and tenant id are -1, strings empty, models null and segments the shared
     * empty array.
     */
    public static final MultiOrg NoMultiOrg = new MultiOrg();

    public final int id;
    public final String name, key;
    public final String version;
    /**
     * Not final because SASMetadata copies a parent's champion, challenger, percentage and split
     * settings into a child whose champion name is blank.
     */
    public int challengePercentage;
    public Field splitField;

    public final String _hassordef;
    public final String rulePackageVersionForJDBC;
    public final long rulePackageVersion;

    // the MEHSegments of this MultiOrg, grouped by MEH table
    public final MEHSegment[][] segments;

    /**
     * Id of the tenant's root multi-org; the CSV constructor uses id itself when no tenant id is
     * given.
     */
    public final int tenantMultiOrgId;

    public String splitFieldName;
    public String championModelName;
    public String challengerModelName;
    public Model championModel;
    public Model challengerModel;
    /** The model scored by Python for this multi-org, or null. */
    public Model pythonModel;

    private MultiOrg() {
        id = tenantMultiOrgId = -1;
        name = key = version = "";
        challengePercentage = 0;
        splitField = null;
        _hassordef = "";
        rulePackageVersionForJDBC = "0";
        rulePackageVersion = 0L;
        segments = MEHSegment.EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT;
        splitFieldName = championModelName = challengerModelName = "";
        championModel = challengerModel = null;
    }

    /**
     * Builds a bare record from one database row; versions, models and split settings stay empty
     * and segments is the shared empty array.
     */
    MultiOrg(final String name, final int id, final String key, final int tenantMultiOrgId) {
        this.name = name;
        this.id = id;
        this.tenantMultiOrgId = tenantMultiOrgId;
        this.key = key;
        this.version = "";
        this.challengePercentage = 0;
        this.splitField = null;
        this._hassordef = "";
        this.rulePackageVersion = 0L;
        this.rulePackageVersionForJDBC = "0";
        this.segments = MEHSegment.EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT;
        this.splitFieldName = this.championModelName = this.challengerModelName = "";
        championModel = challengerModel = null;
    }

    @Override
    public String toString() {
        return name + ' ' + id + ' ' + tenantMultiOrgId;
    }

    public MultiOrg(final SASMetadata meta, final String csv) {
        if (logger.isDebugEnabled())
            logger.debug(csv);
        String[] split = csv.split(",", -1);
        // The negative limit keeps trailing empty strings, so a blank final field still has its
        // own index.
        assert split.length == 10 || split.length == 11;
        // Column order is id, key, name, rule package version, version, champion, challenger,
        // challenge percentage, split field name, _hassordef and an optional tenant id. Example:
        // "7,AB,Retail,12,v1,M1,M2,10,,x" gives id 7, key AB, rulePackageVersion 12, no split
        // field and, having ten fields, tenant id 7.
        id = Integer.parseInt(split[0].trim());
        key = split[1].trim();
        name = split[2].trim();
        rulePackageVersionForJDBC = split[3].trim();
        // The version is kept both as text for JDBC and as a number; it is parsed as an int, so
        // text beyond the int range throws even though the field is long.
        rulePackageVersion = Integer.parseInt(rulePackageVersionForJDBC);
        version = split[4].trim();
        championModelName = split[5].trim();
        challengerModelName = split[6].trim();
        challengePercentage = Integer.parseInt(split[7].trim());
        splitFieldName = split[8].trim();
        // A blank name means no split field; otherwise the name is resolved through the metadata's
        // message API, so meta.apie must already be set.
        splitField = splitFieldName.isEmpty() ? null : meta.apie.api.getField(splitFieldName);
        _hassordef = split[9].trim();
        // The check runs after parsing so the ConfigurationException can name both the multi-org
        // and its id; the stated upper bound is 65535.
        if (!Utils.fitsInAChar(id))
            throw new ConfigurationException("The MultiOrg \"" + name + "\" has an id (" + id +
                    ") that is out of range (0-" + (int) Character.MAX_VALUE + ')');
        // With ten fields, or a blank tenant id, the MultiOrg is its own tenant root.
        tenantMultiOrgId = split.length == 10 || split[10].trim().isEmpty() ? id : Integer.parseInt(split[10].trim());
        championModel = challengerModel = null;
        // Left null here; SASMetadata replaces this object through the copying constructor once
        // models and MEH segments are known.
        segments = null;
    }

    /**
     * Copies every parsed field from mo, then resolves champion and challenger names through
     * meta.getModel, which gives null for a blank name and throws ConfigurationException for an
     * unknown one, so meta.models must already be built.
     */
    MultiOrg(final SASMetadata meta, MultiOrg mo, final TreeMultimap<MultiOrg, MEHSegment> segmentsByMultiOrg) {
        this.id = mo.id;
        this.key = mo.key;
        this.name = mo.name;
        this.rulePackageVersionForJDBC = mo.rulePackageVersionForJDBC;
        this.rulePackageVersion = mo.rulePackageVersion;
        this.version = mo.version;
        this.championModelName = mo.championModelName;
        this.challengerModelName = mo.challengerModelName;
        this.challengePercentage = mo.challengePercentage;
        this.splitFieldName = mo.splitFieldName;
        this.splitField = mo.splitField;
        this._hassordef = mo._hassordef;
        this.championModel = meta.getModel(championModelName);
        this.challengerModel = meta.getModel(challengerModelName);
        this.tenantMultiOrgId = mo.tenantMultiOrgId;

        this.segments = constructMEHSegments(meta.database, segmentsByMultiOrg);
    }

    /**
     * The multimap is keyed by multi-org key, so looking up this new object finds the segments
     * filed under mo; groupByTable then arranges them per MEH table.
     */
    private MEHSegment[][] constructMEHSegments(final MEHDatabase db, final TreeMultimap<MultiOrg, MEHSegment> segmentsByMultiOrg) {
        SortedSet<MEHSegment> segs = segmentsByMultiOrg.get(this);
        return MEHSegment.groupByTable(db, segs);
    }

    /**
     * Name order, as used by the Arrays.sort calls in SASMetadata.constructMultiOrgs and
     * Factory.getMultiOrgsByName.
     */
    @Override
    public int compareTo(final MultiOrg o) {
        return this.name.compareTo(o.name);
    }

    public static class Factory extends MetadataFactory<MultiOrg> {

        private static final Logger logger = Logger.getLogger(MultiOrg.class);

        /**
         * Rows with logical_del_ind other than '0' are not loaded.
         */
        private static final String sql =
                "SELECT multi_org_id, multi_org_name, tenant_multi_org_id, " +
                        " multi_org_node_key" +
                        " FROM fcm_multi_org WHERE logical_del_ind='0'";

        public Factory(SqlDatabase db) {
            super(new ElapsedTimeStats(statName(db, "FCM_MULTI_ORG"), "Get all MultiOrgs."), logger);
        }

        /**
         * Sorts the loaded records by name through compareTo before returning them.
         */
        public MultiOrg[] getMultiOrgsByName(final SqlConnection cnxn) throws SQLException {
            ArrayList<MultiOrg> list = execute(cnxn, sql);
            MultiOrg[] rv = list.toArray(new MultiOrg[list.size()]);
            Arrays.sort(rv);
            return rv;
        }

        @Override protected MultiOrg construct(ResultSet rs) throws SQLException {
            return new MultiOrg(rs.getString("multi_org_name").trim(), rs.getInt("multi_org_id"),
                    rs.getString("multi_org_node_key"), rs.getInt("tenant_multi_org_id"));
        }
    }
}
