/*
 * Decodes a byte array of variable data into an ordered map of field values, using field
 * definitions fetched through the rule repository service taken from the application registry. The
 * constructor looks up that service and the segment length once per instance. decodeVxxData then
 * resolves the segment, gets its fields, and for each field moves a ByteBuffer to the field's
 * start and lets the field's own parser read the value. Each field adds two entries: its business
 * name mapped to the value, and "FIELD_ID" plus the name mapped to the field id.
 */
package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASInformat;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;

public class VariableDataDecoder {

    private RuleRepositoryService _ruleReposService;
    private int segmentLength;

    public VariableDataDecoder() {
        segmentLength = 125; // default used when the repository service cannot supply it
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        _ruleReposService = (RuleRepositoryService)appRegistry.getBean("ruleRepositoryService");
        try {
            // The default is replaced only when this call returns without a ServiceException. The
            // resulting value is reused for every decode made by this instance.
            segmentLength = _ruleReposService.getSegmentLength();
        } catch (ServiceException ignore) {
        }
    }

    public LinkedHashMap<String,Object> decodeVxxData(Enumeration locales,
                                                      String fieldId,
                                                      String segmentIdVersion,
                                                      int buildId,
                                                      Encoding encoding,
                                                      byte[] vxxData)
        throws SASParsingException, ServiceException
    {
        SegmentDefinition segment = _ruleReposService.getSegmentForTenant(segmentIdVersion);
        List<FieldDefinition> fields =
            _ruleReposService.getFieldsForSegmentDefinition(fieldId, segment, buildId, segmentLength);
        // A null or empty field list is reported as an invalid segment id version, so callers get
        // a SASParsingException rather than an empty map.
        if (fields == null || fields.isEmpty())
            throw new SASParsingException("Invalid Segment ID Version: " + segmentIdVersion);
        ByteBuffer vxxBb = ByteBuffer.wrap(vxxData);
        // A LinkedHashMap keeps entries in field-definition order, with each value followed by its
        // FIELD_ID entry.
        LinkedHashMap<String, Object> vxxDecodedData = new LinkedHashMap<String, Object>();

        for (FieldDefinition field : fields) {
            Object obj = null;
            String name = field.getBusinessName();
            try {
                // Positioning is absolute for each field, so start offsets need not ascend.
                // position throws when the start is negative or past the buffer limit, and
                // intValue throws when the start position is null.
                vxxBb.position(field.getStartPosition().intValue());
            } catch (Exception e) {
                // start position missing or outside the data: mark the field as malformed and stop
                vxxDecodedData.put(name, "***" +
                                         ResourceBundleUtil.getString(
                                             "rules.diagnostic.malformedData.txt", locales));
                vxxDecodedData.put("FIELD_ID" + name, field.getFieldId());
                // Fields decoded before this one stay in the map, and later fields are left out.
                return vxxDecodedData;
            }
            try {
                SASInformat parser = field.getSasParser();
                obj = parser.parseField(vxxBb, field, encoding);
            } catch (Exception e) {
                // a field that fails to parse is stored as null
            }
            vxxDecodedData.put(name, obj);
            // For example, a field named AMT gives the keys AMT and FIELD_IDAMT. A repeated
            // business name overwrites the earlier entries.
            vxxDecodedData.put("FIELD_ID" + name, field.getFieldId());
        }
        return vxxDecodedData;
    }

}
