/*
 * Answers GET /ping with a fixed JSON pong message and status 200. Each call also has the injected
 * SchemaRegistry export its registered field types into an in-memory StringWriter. An IOException
 * from that export is printed and does not change the response.
 */
package com.ralnoro.finance.fraud.txserver.controllers;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.inject.Inject;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RootController {

  @Inject
  SchemaRegistry registry;

  @GetMapping(value = "/ping", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<String> ping() {
    String retVal = "{ \"message\":\"Pong!\"}";
    Writer out = new StringWriter();
    try {
      registry.exportRegisteredFieldTypes(out);
    } catch (IOException e) {
      e.printStackTrace();
    }
    String val = "{ \"message\":" + out.toString() + "}";
    return ResponseEntity.ok(retVal);
  }
}
