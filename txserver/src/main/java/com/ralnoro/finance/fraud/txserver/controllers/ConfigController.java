/*
 * Exposes the injected ApplicationConfig as JSON on GET /config. Each call returns, with status
 * 200, the same instance given to the constructor, so clients see whatever properties that object
 * serializes.
 */
package com.ralnoro.finance.fraud.txserver.controllers;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigController {

  private final ApplicationConfig applicationConfig;

  public ConfigController (ApplicationConfig applicationConfig) {
   
    this.applicationConfig = applicationConfig;
  }


  @GetMapping(value = "/config", produces = "application/json")
  public ResponseEntity<ApplicationConfig> getApplicationConfig () {
    return ResponseEntity.ok(applicationConfig);
  }
}
