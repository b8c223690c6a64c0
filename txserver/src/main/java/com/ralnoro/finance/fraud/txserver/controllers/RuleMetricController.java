/*
 * Serves GET and POST searches on /transactions/search that carry schema=FMCORE, and answers with
 * a field-values tree. The constructor wraps the injected RuleMetricConfigAdapter in an
 * ExploreRestRepository and passes it to SearchController. The handler calls the inherited
 * doSearch, which builds the request and runs it against that repository. It returns only the tree
 * node of the response, with status 200, and turns an IOException from the search into a
 * ServiceUnavailableException.
 */
package com.ralnoro.finance.fraud.txserver.controllers;

import com.ralnoro.commons.rest.exceptions.http.ServiceUnavailableException;
import com.ralnoro.finance.fraud.analysis.core.rules.RuleMetricConfigAdapter;
import com.ralnoro.finance.fraud.analysis.explore.repository.ExploreRestRepository;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;

import java.io.IOException;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RuleMetricController extends SearchController {
	
    private static final Logger log = LogManager.getLogger(RuleMetricController.class);
	
    // Indicates FM Rule Statistics.
    private static final String SCHEMA_VALUE = "FMCORE";
    private static final String NAME_VALUE = "rules";

	@Inject
	public RuleMetricController(RuleMetricConfigAdapter adapter) {
		// The repository is built here rather than injected, so every search from this controller
		// goes through an ExploreRestRepository over the given adapter.
		super( new ExploreRestRepository(adapter));
	}

    /**
     * Spring selects this method only when the request has schema=FMCORE, so requests with other
     * schema values on this path are not matched by it.
     */
    @RequestMapping(value = "/transactions/search", method = {RequestMethod.GET, RequestMethod.POST}, params = "schema=" + SCHEMA_VALUE, headers = "Accept=application/json", produces = {"application/vnd.sas.finance.transaction.field.aggregate.stats+json;charset=utf-8", "application/json;charset=utf-8"})
    public ResponseEntity<FieldValuesTreeNodeDto> getRuleMetrics(@RequestParam(value = "q", required = false) String queryStr,
    		@RequestParam(value = "fields", required = false) String fields,
    		@RequestParam(value = "name", required = false) String name,
    		@RequestParam(value = "schema", required = false) String schema,
    		@RequestParam(value = "scope", required = false) String scopeId,
    		@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
    		@RequestParam(value = "limit", required = false, defaultValue = "2147483647") Integer limit,
            @RequestParam(value = "tsoffset", required = false, defaultValue = "0") Long tsOffset,
            @RequestParam(value = "tsperiod", required = false) String tsPeriod,
    		@RequestBody(required = false) SearchPayloadDTO body) {
    	
    	FVTResponse response = null;
    	try {
    		// If the limit parameter is absent it defaults to 2147483647, which is
    		// Integer.MAX_VALUE, and that is the page size passed on. A query string in the body
    		// takes precedence over q.
    		response = doSearch( queryStr, fields, name, schema, null, false, limit, null, tsPeriod, body);
		} catch (IOException ex) {
			// The IOException is kept as the cause, and its localized message becomes the message
			// of the new exception.
			throw new ServiceUnavailableException(ex.getLocalizedMessage(), ex);
		}
    	
        return new ResponseEntity<>(response.getNode(), HttpStatus.OK);
    }
}
