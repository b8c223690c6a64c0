/*
 * Exposes deployment actions under /deployments. A POST deploys rules for one tenant and notifies
 * the engine of each resulting build, and a GET lists existing deployment packages. Both handlers
 * use the rules and multi-org services from the base class. They turn service failures into a
 * RestException carrying an HTTP status and a per-method error number, and replace a null result
 * with an empty list before wrapping it in a named collection.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finance.fraud.engine.Reload;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value={"/deployments"})
public class DeploymentsController
  extends RestController
{
  private static final String TENANT_ID = "tenantId";
  private static final String TENANT_URI_ID = "/{tenantId}";
  
  @RequestMapping(value={"/{tenantId}"}, method=RequestMethod.POST, headers={"Accept=application/json"}, produces={"application/vnd.sas.collection+json", "application/json", "application/vnd.sas.collection+xml", "application/xml"})
  @ResponseBody
  public ResponseEntity<ResourceCollection<Build>> createDeployment(@PathVariable String tenantId, HttpServletRequest request)
    throws RestException
  {
    List<Build> deployed = null;
    // The path segment must parse as an Integer; RestUtils.getValidatedField converts and checks
    // it before any service is called.
    Integer tenantIdParam = RestUtils.getValidatedField("tenantId", tenantId, Integer.class);
    try
    {
      MultiOrgNode mon = getMultiOrgService().getMultiOrgNode(tenantIdParam);
      // An unknown tenant yields no node and is reported as 400 with error number 1, before
      // anything is deployed.
      if (mon == null)
      {
        com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 1, new ResourceEntry("Invalid Tenant ID").getValue());
        
        throw new RestException(err);
      }
      // Deployment is keyed by the node's key rather than by the raw tenant id from the path.
      deployed = getRulesService().deploy(mon.getKey());
      // Tell the engine to reload the rules of each deployed build
      for (Build b : deployed)
      {
        // A fresh Reload is built for each build, carrying that build's id with the rules flag
        // set; three deployed builds send three notifications.
        Reload reload = new Reload();
        reload.buildId = b.getId();
        reload.rules = true;
        OseAdmin.notifyOseReload(reload);
      }
    }
    catch (ServiceException e)
    {
      // Any ServiceException from the node lookup or the deployment maps to 500 with error number
      // 2 and the localized message.
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage());
      
      throw new RestException(err);
    }
    if (deployed == null) {
      deployed = new ArrayList<Build>(0);
    }
    ResourceCollection<Build> rc = new ResourceCollection<Build>(deployed, 0L, deployed.size(), (long) deployed.size(), null, null, "deployments");
    
    HttpHeaders headers = new HttpHeaders();
    headers.add("Location", null);
    
    // 201 Created is returned even when the list of deployed builds is empty.
    return new ResponseEntity<ResourceCollection<Build>>(rc, headers, HttpStatus.CREATED);
  }
  
  @RequestMapping(value={"", "/"}, method=RequestMethod.GET, headers={"Accept=application/json"}, produces={"application/vnd.sas.collection+json", "application/json", "application/vnd.sas.collection+xml", "application/xml"})
  public ResponseEntity<ResourceCollection<DeploymentPackage>> readDeploymentPackages(@RequestParam(value="start", defaultValue="0") int start, @RequestParam(value="limit", defaultValue="10") int limit)
    throws RestException
  {
    List<DeploymentPackage> ret = null;
    try
    {
      // The full deployment list is fetched in one call; a ServiceException becomes 500 with error
      // number 1.
      ret = getRulesService().getDeploymentList();
    }
    catch (ServiceException e)
    {
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getLocalizedMessage());
      
      throw new RestException(err);
    }
    if (ret == null) {
      ret = new ArrayList<DeploymentPackage>(0);
    }
    // Wrapped under the name deployments, the same name the POST handler uses for its build
    // collection.
    ResourceCollection<DeploymentPackage> rc = new ResourceCollection<DeploymentPackage>(ret, 0L, ret.size(), (long) ret.size(), null, null, "deployments");
    
    return new ResponseEntity<ResourceCollection<DeploymentPackage>>(rc, HttpStatus.OK);
  }
}
