/*
 * Looks up, deletes and saves user segments for fraud rules, and lists the fields that may serve
 * as segment keys. All reads and writes go through named queries on _dao. getKeyFields supplies
 * the list that saveSegment checks each requested key against. Deleting and saving share one
 * business-unit rule and one optimistic-lock rule: the caller's last-update number must match the
 * stored one. A segment that still holds perishable variables keeps its prefix and keys, while an
 * empty segment whose keys change is replaced by a clone under a new id.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.MaxUserSegmentCounts;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
  private Boolean allowSmhAsSegmentKey = null;

  private final Log log = LogFactory.getLog(this.getClass().getName());

  /**
   * Sentinel passed to queries in place of a real id: as the multi-org id when looking up RUA, and
   * as the business-unit id when counting a segment's perishable variables.
   */
  private static final Integer WILDCARD_VALUE = -9999999;

  /**
   * Returns the single segment matching the acronym and tenant, or null for "all". "V##" first
   * requires the tenant to have free capacity. Any lookup that yields zero or several rows raises
   * ServiceException.
   */
  @Override
  public UserSegment getUserSegment(String segmentAcronym, Integer segmentMultiOrgId)
    throws ServiceException, OptimisticLockException, SegmentNotAvailableException {
    List segments = null;
    Map params = new HashMap();
    params.put("segmentAcronym", segmentAcronym);
    if ("RUA".equals(segmentAcronym))
      params.put("segmentMultiOrgId", WILDCARD_VALUE);                                   // RUA is looked up with the wildcard multi-org value.
    else
      params.put("segmentMultiOrgId", segmentMultiOrgId);

    // "V##" asks for a fresh segment, so the tenant's segments in use are counted against the
    // working maximum before reading.
    if ("V##".equals(segmentAcronym)) {
      MultiOrgNode mon[] = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId) };
      MaxUserSegmentCounts maxSegCounts = getMaxUserSegmentCounts();
      int numberSegmentsInUse = getUserSegmentsForTenants(Arrays.asList(mon)).size();
      // The comparison is strict: with a working maximum of 20 and 20 in use, 20 < 20 fails and
      // SegmentNotAvailableException reports the count, the tenant label and the limits.
      if (numberSegmentsInUse < maxSegCounts.getWorkingMaxUserSegments()) {
        segments = (List) _dao.retrieveList("getUserSegment", params);
        // The description is blanked only when exactly one row came back; any other count falls
        // through to the ServiceException below.
        if (segments.size() == 1)
          ((UserSegment) segments.get(0)).setSegmentDesc(" "); // Don't want the description prefilled

        if (log.isDebugEnabled())
          log.info("Prior to new segment, using " + numberSegmentsInUse + " segments: " + maxSegCounts);
      }
      else
        throw new SegmentNotAvailableException(new ResourceEntry("rules.ruleAction.ruleService.maxSegmentsExceeded.fmt.txt",
          new String[] { "" + numberSegmentsInUse, _multiOrgService.getMultiOrgNode(segmentMultiOrgId).getLabel(), "" + maxSegCounts }));
    }
    else if (!"all".equals(segmentAcronym))
      segments = (List) _dao.retrieveList("getUserSegment", params);

    UserSegment segment = null;
    // segments stays null only for "all", which therefore returns null without querying.
    if (segments != null) {
      // Zero rows and duplicate rows are both errors; the message lists the acronym, the tenant id
      // and every row returned, one per line.
      if (segments.size() == 1)
        segment = (UserSegment) segments.get(0);
      else
        throw new ServiceException(
          new ResourceEntry("rules.ruleAction.ruleService.badSegmentMetadata.nameIdError.fmt.txt",
          new String[] { segmentAcronym, "" + segmentMultiOrgId, StringUtils.toString(segments, "\n") }));
    }
    if (log.isDebugEnabled())
      log.info("getUserSegment(" + segmentAcronym + "," + segmentMultiOrgId + ")=" + segment);

    return segment;
  }

  /**
   * Looks up the segment template with the given acronym.
   *
   * @param segmentAcronym
   * @return the segment template with a matching acronym, or null for "all".
   */
  public UserSegment getUserSegmentTemplate(String segmentAcronym)
    throws ServiceException, OptimisticLockException {
    UserSegment segment = null;
    Map params = new HashMap();
    params.put("segmentAcronym", segmentAcronym);
    // The "true" flag restricts the lookup to template segments, and retrieve expects a single row
    // rather than a list.
    params.put("onlyTemplates", "true");
    if (!"all".equals(segmentAcronym))
      segment = (UserSegment) _dao.retrieve("getUserSegment", params);

    return segment;
  }

  /**
   * Validates ownership and the last-update number, then logically deletes a non-template segment
   * that holds no perishable variables. A template segment passes the checks and nothing is
   * written.
   */
  @Override
  public void deleteSegment(String segmentId, String lstUpdtNbr)
    throws SegmentNotAvailableException, OptimisticLockException, ServiceException {
    if (log.isDebugEnabled()) log.info("entering deleteSegment: " + segmentId + " " + lstUpdtNbr);
    MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    // A non-numeric segmentId throws NumberFormatException here, before any check.
    UserSegment segment = getUserSegment(Integer.valueOf(Integer.parseInt(segmentId)));
    BusinessUnitItem bu = _authorizationManager.getWorkingBusinessUnitItem();
    // A missing segment leaves segBu null, which skips the business-unit check and ends in the
    // "changed segment" error below.
    Long segBu = segment == null ? null : segment.getSegmentBusinessUnitId();
    if (log.isDebugEnabled()) log.info("workingBu=" + bu + " segBu=" + segBu);

    Long workBu = bu.getBuId();
    // Both ids must be set for the rule to apply. A specific working unit must equal the segment's
    // unit, e.g. working 7 and segment 9 is rejected. The wildcard unit passes only if the user's
    // business-unit ids include the segment's.
    if (segBu != null && workBu != null && ((!workBu.equals(AuthorizationFilter.WILD_BU_ID) && !workBu.equals(segBu))
        || (workBu.equals(AuthorizationFilter.WILD_BU_ID) && !_authorizationManager.getBusinessUnitIds().contains(segBu)))) {
      throw new SegmentNotAvailableException(
        new ResourceEntry("rules.segments.foreign.business.unit.fmt.txt",
          new String[] { segment.getSegmentAcronym(), segment.getSegmentBusinessUnitName(), bu.getBuName() }));
    }
    else if (segment == null || segment.getLstUpdtNbr() != Integer.parseInt(lstUpdtNbr))
      throw new SegmentNotAvailableException(
        new ResourceEntry("rules.segments.no.delete.changed.segment.txt"));

    if (log.isDebugEnabled()) log.info("segment to delete: " + segment);

    if (!segment.isSegmentTemplate()) {
      Map params = new HashMap();
      params.put("segmentId", segmentId);
      params.put("businessUnitId", WILDCARD_VALUE);
      params.put("segmentMultiOrgId", segment.getSegmentMultiOrgId());
      // The wildcard business unit counts variables of every unit, so a variable anywhere in the
      // segment blocks deletion.
      List variables = _dao.retrieveList("getPerishableVariable", params);

      if (variables.size() == 0) {
        // Disassociate all key fields from segment.
        params.clear();
        params.put("segmentId", segment.getSegmentId());
        params.put("lstUpdtUser", getUser());
        // Key-field associations are removed before the segment row is flagged as deleted.
        _dao.updateMultiple("deleteUserVariableSegmentKeyAssociations", params);

        // Flag segment as deleted
        Map deleteParams = new HashMap();
        deleteParams.put("segmentId", segmentId);
        // The update count must be exactly 1; any other count is reported as the segment having
        // changed.
        deleteParams.put("lstUpdtNbr", lstUpdtNbr);
        deleteParams.put("userName", getUser());
        Integer updateCount = _dao.updateMultiple("logicallyDeleteSegment", deleteParams);
        if (updateCount.intValue() != 1) {
          throw new SegmentNotAvailableException(
            new ResourceEntry("rules.segments.no.delete.changed.segment.txt"));
        }
      }
      else
        throw new SegmentNotAvailableException(
          new ResourceEntry("rules.segments.no.delete.segment.with.vars.fmt.txt",
          new String[] { variables.size() + "" }));
    }
  }

  /**
   * Returns the acronyms, without their first character, of the occupied segments of a tenant.
   * @param tenant the tenant that the segments belong to.
   * @return  the shortened acronyms, separated by single blanks.
   */
  @Override
  public String getUserSegmentZ2s(MultiOrgNode tenant) throws ServiceException {
    StringBuffer sb = new StringBuffer();
    String sep = "";
    // The list is built with a separator that is empty for the first acronym and a blank
    // afterwards. For example, "XAB" and "XCD" give "AB CD".
    if (tenant.getId() != null) { // Nodes without an id have no segments
      List segs = getUserSegmentsForTenants(Arrays.asList(new MultiOrgNode[] { tenant }), true);
      for (Iterator it = segs.iterator(); it.hasNext();) {
        UserSegment seg = (UserSegment) it.next();
        // substring(1) drops the first character, so an empty acronym would throw
        // StringIndexOutOfBoundsException.
        sb.append(sep + seg.getSegmentAcronym().substring(1));
        sep = " ";
      }
    }

    // A tenant without an id yields the empty string.
    return sb.toString();
  }

  @Override
  public void saveSegment(UserSegment newSegment)
    throws SegmentNotAvailableException, ServiceException {
    // Uses the non-matching business-unit mode and discards the segment returned, so a caller
    // whose keys change cannot learn the clone's new id through this overload.
    saveSegment(newSegment, false);
  }

  /**
   * matches() requires the whole prefix to be one character from this class, so an empty or
   * two-character prefix fails.
   */
  private static final Pattern LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN = Pattern.compile("[a-q,s-t,v-z,0-9]"); // lower-case letters except r and u, and digits

  /*
   * saveSegment saves newSegment to the database.
   * There are these cases:
   * 1.  segment has perishable variables: prefix and keys must not change, the segment is updated in place.
   * 2.  segment is empty and its keys changed: a clone of the segment is created with the new keys,
   *     replaces the old segment and is returned.
   * 3.  segment is empty and its keys are unchanged: the segment is updated in place.
   */
  @Override
  public UserSegment saveSegment(UserSegment newSegment, boolean requireBusinessUnitMatch)
    throws SegmentNotAvailableException, ServiceException {
    // Checks run in this order before any write: prefix format, prefix unique in the tenant,
    // last-update number, optional business unit, description length, key count, key eligibility,
    // transactions for the keys, and for occupied segments an unchanged prefix and keys.
    if (log.isDebugEnabled()) log.info("entering saveSegment: " + newSegment);
    Map params = new HashMap();
    String newSegmentId = Integer.toString(newSegment.getSegmentId());
    params.put("segmentId", newSegmentId);
    params.put("businessUnitId", WILDCARD_VALUE);
    params.put("segmentMultiOrgId", newSegment.getSegmentMultiOrgId());
    // The number of perishable variables decides which of the three save cases applies.
    List variables = _dao.retrieveList("getPerishableVariable", params);
    String newPrefix = newSegment.getSegmentPrefixChar();
    String newAcronym = newSegment.getSegmentAcronym();
    // appResources is only used to format the log message in the generic catch below.
    MessageResources appResources = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    // Make sure the prefix is a legal variable prefix character.
    if (!LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN.matcher(newPrefix).matches()) {
      throw new SegmentNotAvailableException(
        new ResourceEntry("rules.segments.bad.prefix.fmt.txt",
          new String[] { newSegment.getSegmentAcronym(), newPrefix }));
    }

    String fieldMetadataVintage = (String) _dao.retrieve("getFieldMetadataVintage", null);
    // The current segment metadata vintage is stamped onto the incoming segment and later passed
    // to the clone update.
    newSegment.setSegmentMetadataVintage((String) _dao.retrieve("getSegmentMetadataVintage", null));

    // Get old segment with persistent primary key.
    // And check if character prefix is used by another segment.
    UserSegment oldSegment = null;
    int newId = newSegment.getSegmentId();
    String duplicateSegmentAcronym = "";
    Map allSegParams = new HashMap();
    allSegParams.put("segmentMultiOrgId", newSegment.getSegmentMultiOrgId());
    // Without an acronym parameter, the query returns every segment of the tenant. That list
    // serves both to find the stored copy and to detect prefix clashes.
    List allUserSegments = (List) _dao.retrieveList("getUserSegment", allSegParams);
    for (Iterator it = allUserSegments.iterator(); it.hasNext();) {
      UserSegment seg = (UserSegment) it.next();
      int segId = seg.getSegmentId();
      if (segId == newId) oldSegment = seg;
      // If several other segments share the prefix, the last one found is the one reported.
      if (seg.getSegmentPrefixChar().equals(newPrefix) && segId != newId)
        duplicateSegmentAcronym = seg.getSegmentAcronym();
    }

    if (!StringUtil.isEmptyIgnoreSpace(duplicateSegmentAcronym)) {
      throw new SegmentNotAvailableException(
        new ResourceEntry("rules.segments.duplicate.prefix.fmt.txt",
          new String[] { newAcronym, newPrefix, duplicateSegmentAcronym }));
    }

    // A segment id not found in the tenant is reported the same way as a stale last-update number.
    if (oldSegment == null || oldSegment.getLstUpdtNbr() != newSegment.getLstUpdtNbr()) {
      throw new SegmentNotAvailableException(
        new ResourceEntry("rules.segments.updated.elsewhere.fmt.txt",
          new String[] { newAcronym, newPrefix, duplicateSegmentAcronym }));
    }

    if (requireBusinessUnitMatch) {
      // The segment may only be edited from its own business unit, or from the wildcard business unit
      // when the user has access to the segment's business unit.
      BusinessUnitItem bu = _authorizationManager.getWorkingBusinessUnitItem();
      Long workBuId = bu.getBuId();
      Long oldBuId = oldSegment.getSegmentBusinessUnitId();

      // Uses the stored segment's business unit, not the incoming one's, with the same rule as
      // deleteSegment.
      if (oldBuId != null && workBuId != null &&
          ((!workBuId.equals(AuthorizationFilter.WILD_BU_ID) && !oldBuId.equals(workBuId))
          || (workBuId.equals(AuthorizationFilter.WILD_BU_ID) && !_authorizationManager.getBusinessUnitIds().contains(oldBuId)))) {
          throw new SegmentNotAvailableException(
            new ResourceEntry("rules.segments.foreign.business.unit.fmt.txt",
              new String[] { oldSegment.getSegmentAcronym(), oldSegment.getSegmentBusinessUnitName(), bu.getBuName() }));
      }
    }

    // 250 characters are accepted; 251 are rejected.
    if (newSegment.getSegmentDesc().length() > 250)
      throw new SegmentNotAvailableException(
        new ResourceEntry("rules.segments.desc.too.long.fmt.txt",
          new String[] { newAcronym, Integer.toString(250) }));

    List<Integer> newKeyIds = newSegment.getSegmentKeyFieldIds();
    // Up to ten keys pass; eleven are rejected with both the limit and the actual count.
    if (newKeyIds.size() > 10)
      throw new SegmentNotAvailableException(
        new ResourceEntry("rules.segments.too.many.keys.fmt.txt",
          new String[] { "10", "" + newKeyIds.size() }));

    // Validate segment keys to make sure they qualify
    List keyFields = getKeyFields();
    // Each key id must appear, as a string, among the values of getKeyFields. For example, key 42
    // needs a bean whose value is "42".
    for (Integer newKeyId : newKeyIds) {
      String newKeyIdStr = newKeyId.toString();
      boolean keyFound = false;
      for (Iterator it = keyFields.iterator(); it.hasNext() && !keyFound;) {
        LabelValueBean lvb = (LabelValueBean) it.next();
        if (lvb.getValue().equals(newKeyIdStr)) { keyFound = true; break; }
      }

      if (!keyFound)
        throw new SegmentNotAvailableException(
          new ResourceEntry("rules.segments.bad.key.fmt.txt",
            new String[] { newAcronym, newKeyId.equals("0") ? "" : newKeyId + "" }));
    }

    Map<String, Object> tranKeyParams = new HashMap<String, Object>();
    tranKeyParams.put("count", newKeyIds.size());
    tranKeyParams.put("fieldIds", newKeyIds);
    // The key count is passed alongside the ids, and the query's count must be positive for the
    // keys to be accepted.
    Integer tranCount = (Integer) _dao.retrieve("getTransactionCountForKeys", tranKeyParams);
    if (tranCount == null || tranCount.intValue() == 0)
      throw new SegmentNotAvailableException(
        new ResourceEntry("rules.segments.no.transactions.have.selected.keys.txt"));
    else if (log.isDebugEnabled())
      log.info("tranCount: " + tranCount + " newKeyIds: " + newKeyIds);

    // Compare old and new keys
    String oldKeyIdsStr = oldSegment.getSegmentKeyFieldIds(" ");
    // Keys are compared as blank-joined strings, so order matters as well as membership: "3 5" and
    // "5 3" count as a change.
    String newKeyIdsStr = StringUtils.join(newKeyIds, " ");
    if (log.isDebugEnabled()) log.info(variables.size() + " variables in segment " + newSegmentId + "\n" + StringUtils.toString(variables, "\n"));
    String oldPrefix = oldSegment.getSegmentPrefixChar();
    // An occupied segment may change neither its prefix nor its keys. The prefix is checked first,
    // so a change to both reports the prefix.
    if (variables.size() > 0) {
      if (!newPrefix.equals(oldPrefix)) {
        throw new SegmentNotAvailableException(
          new ResourceEntry("rules.segments.no.change.prefix.fmt.txt",
            new String[] { newAcronym, newPrefix, oldSegment.getSegmentPrefixChar(), Integer.toString(variables.size()) }));
      }
      else if (!newKeyIdsStr.equals(oldKeyIdsStr)) {
        throw new SegmentNotAvailableException(
          new ResourceEntry("rules.segments.no.change.key.fmt.txt",
            new String[] { newAcronym, newKeyIdsStr, oldKeyIdsStr, Integer.toString(variables.size()) }));
      }
    }

    // For an occupied segment, needClone is always false here, since changed keys were rejected
    // above.
    boolean needClone = !newKeyIdsStr.equals(oldKeyIdsStr);
    String msg;
    try {
      if (variables.size() > 0) {
        // Case 1: the occupied segment is updated in place.
        _dao.update("updateOccupiedUserSegment", newSegment);
      }
      else if (needClone) {
        Map newClonedSegment = new HashMap();
        newClonedSegment.put("segment_id", new Integer(newSegment.getSegmentId()));
        newClonedSegment.put("segment_lstUpdtNbr", new Integer(newSegment.getLstUpdtNbr()));
        // The map is replaced by the stored row. If that lookup returns null, the put below throws
        // and the generic catch wraps the failure.
        newClonedSegment = (Map) _dao.retrieve("getUserSegmentforCloning", newClonedSegment);
        // Force new segment to get new key and prefix
        newClonedSegment.put("SEGMENT_PREFIX_CHAR", newSegment.getSegmentPrefixChar());
        newClonedSegment.put("SEGMENT_DESC", newSegment.getSegmentDesc());
        newClonedSegment.put("BUSINESS_UNIT_ID", newSegment.getSegmentBusinessUnitId());
        newClonedSegment.put("TENANT_MULTI_ORG_ID", newSegment.getSegmentMultiOrgId());
        newClonedSegment.put("CREATE_USER", getUser());
        newClonedSegment.put("LSTUPDT_USER", getUser());
        newClonedSegment.put("SEGMENT_RULE_ACCESSIBLE_IND", '1'); // User segments are visible to rules.
        newClonedSegment.put("maxUserSegments", getMaxUserSegmentCounts().getWorkingMaxUserSegments());
        // After the create, the new segment's id is read back from this map under "id".
        _dao.create("createClonedUserSegment", newClonedSegment);
        log.info("newClonedSegment: " + newClonedSegment + " " + newSegment);
        params.clear();
        params.put("maxUserSegments", getMaxUserSegmentCounts().getWorkingMaxUserSegments());
        params.put("newSegmentId", newClonedSegment.get("id"));
        params.put("oldSegmentId", new Integer(newSegment.getSegmentId()));
        params.put("oldLstUpdtNbr", new Integer(newSegment.getLstUpdtNbr()));
        params.put("oldSegmentAcronym", oldSegment.getSegmentAcronym());
        params.put("segmentMetadataVintage", newSegment.getSegmentMetadataVintage());
        params.put("segmentMultiOrgId", newSegment.getSegmentMultiOrgId());
        int updateCount = _dao.updateMultiple("updateClonedEmptyUserSegments", params);
        // The clone update must touch exactly one row when the old segment is a template and two
        // otherwise; any other count aborts the save.
        int expected = (oldSegment.isSegmentTemplate().booleanValue()) ? 1 : 2;
        if (updateCount != expected)
          throw new SegmentNotAvailableException(
            new ResourceEntry("rules.segments.update.count.not.match.fmt.txt",
              new String[] { "" + updateCount, "" + expected }));

        // We need to disassociate the key segments from the old segment.
        params.clear();
        // Keys are detached from the old id before being attached to the new id, in the incoming
        // segment's sort order.
        params.put("segmentId", new Integer(newSegment.getSegmentId()));
        params.put("lstUpdtUser", getUser());
        _dao.updateMultiple("deleteUserVariableSegmentKeyAssociations", params);

        // And we need to associate the key segments with the new segment.
        params.clear();
        params.put("segmentId", newClonedSegment.get("id"));
        params.put("segmentKeySortOrder", newSegment.getSegmentKeySortOrder());
        params.put("createUser", getUser());
        _dao.updateMultiple("insertUserVariableSegmentKeyAssociations", params);

        // The id is converted through its text form, so any numeric type works; a missing id gives
        // "null" and a NumberFormatException, which the generic catch wraps.
        UserSegment clonedSegment = getUserSegment(Integer.valueOf(Integer.parseInt("" + newClonedSegment.get("id"))));
        // A missing clone or the acronym "BAD" is reported as the tenant's segment maximum being
        // exceeded, with the count in use, the tenant label and the limits.
        if (clonedSegment == null || "BAD".equals(clonedSegment.getSegmentAcronym())) {
          throw new SegmentNotAvailableException(
            new ResourceEntry("rules.segments.max.segments.exceeded.fmt.txt",
              new String[] { getUserSegmentsForTenants(Arrays.asList(new MultiOrgNode[] { _multiOrgService.getMultiOrgNode(newSegment.getSegmentMultiOrgId()) })).size() + "",
                _multiOrgService.getMultiOrgNode(newSegment.getSegmentMultiOrgId()).getLabel(), getMaxUserSegmentCounts() + "" }));
        }

        // Return the cloned segment in place of the old one.
        newSegment = clonedSegment;
      }
      else
        _dao.update("updateEmptyUserSegment", newSegment);
    }
    catch (SegmentNotAvailableException sna) {
      // Rethrow as is so the generic catch below doesn't wrap it.
      throw sna;
    }
    catch (Exception ex) {
      // Any other failure is logged, its stack trace is printed, and it is rethrown as
      // SegmentNotAvailableException carrying the segment text and the cause's message.
      msg = appResources.getMessage("rules.segments.update.failed.fmt.txt", newSegment, ex);
      log.error(msg);
      ex.printStackTrace();
      throw new SegmentNotAvailableException(
        new ResourceEntry("rules.segments.update.failed.fmt.txt",
          new String[] { newSegment.toString(), ex.getMessage() }));
    }

    // Returns the clone in case 2; otherwise returns the same object that was passed in.
    return newSegment;
  }

  /**
   * Builds label/value beans of the fields eligible as segment keys, with the field key as the
   * value and an upper-cased label prefix, sorted by label.
   */
  @Override
  public List getKeyFields()
    throws ServiceException {
    // Three-character field prefixes that may be used as segment keys.
    Set<String> possibleKeySegments = new HashSet<String>(_dao.retrieveList("getPossibleSegmentKeySegments", new HashMap()));
    if (log.isDebugEnabled()) log.info("possibleKeySegments=" + StringUtils.join(possibleKeySegments, " "));
    // fieldLabelMap maps each field key to its display label.
    Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null);
    Map fieldLabelMap = (Map) sasEditorSelectorMaps.get("fieldLabelMap");
    // Keys and values are escaped for JavaScript, so saveSegment compares key ids against the
    // escaped keys.
    fieldLabelMap = StringUtils.escapeKeysAndValuesForJavascript(fieldLabelMap);

    // Collect the fields that can be segment keys.
    List sortedFields = new ArrayList();
    for (Iterator it = fieldLabelMap.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      String label = (String) fieldLabelMap.get(key);

      // Position of the "(Character<length>)" type marker in the label.
      int charTypePos = label.indexOf("(Character");
      // A key needs a possible key prefix, the _u_ prefix, or the smh prefix when allowed;
      // it must also be a character field of at most 100 characters.
      boolean isLegalSegment = possibleKeySegments.contains(label.substring(0, 3)) || label.startsWith("_u_") || (label.startsWith("smh") && allowSmhAsSegmentKey());
      if (log.isDebugEnabled())
        log.info("possibleKeySegments.contains=" + possibleKeySegments.contains(label.substring(0, 3)) + " OR label.startsWith(_u_)=" + label.startsWith("_u_") + " OR label.startsWith(smh)=" + label.startsWith("smh") + " AND allowSmhAsSegmentKey=" + allowSmhAsSegmentKey() + " AND charTypePos=" + charTypePos + " AND " + label.substring(charTypePos + 10).split("\\)")[0]);
      // charTypePos + 10 skips the ten characters of "(Character", and the text up to ")" is the
      // length. For example, "...(Character40)" gives 40, which is no more than 100 and so is
      // accepted. The length is parsed only when the marker is present.
      if (isLegalSegment && (charTypePos >= 0 && Integer.parseInt(label.substring(charTypePos + 10).split("\\)")[0]) <= 100)) {
        if (log.isDebugEnabled()) log.info("Yes key=" + key + " charTypePos=" + charTypePos + " label=" + label);
        // Only the part before the first colon is upper-cased. For example, "abc_x:Name" becomes
        // "ABC_X:Name".
        String[] labelParts = label.split(":");
        labelParts[0] = labelParts[0].toUpperCase();
        LabelValueBean bean = new LabelValueBean(StringUtils.join(labelParts, ":"), key);
        sortedFields.add(bean);
      }
      else if (log.isDebugEnabled()) log.info("NOT key=" + key + " charTypePos=" + charTypePos + " label=" + label);
    }

    // The sort is by label, with null labels first and two nulls treated as equal.
    Collections.sort(sortedFields,
      new Comparator() { // Transient comparator object which compares two LabelValue objects by their labels.
        @Override
        public int compare(Object o1, Object o2) {
          String lab1 = ((LabelValueBean) o1).getLabel();
          String lab2 = ((LabelValueBean) o2).getLabel();
          if (lab1 == null)
            return lab2 == null ? 0 : -1;
          else if (lab2 == null)
            return 1;
          else
            return lab1.compareTo(lab2);
        }
      }
    );

    // The list contains only fields that passed both the prefix test and the length test.
    return sortedFields;
  }
}
