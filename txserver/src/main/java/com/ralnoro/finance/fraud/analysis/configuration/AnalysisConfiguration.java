/*
 * Spring configuration that registers a single Clean instance as a bean named clean.
 */
package com.ralnoro.finance.fraud.analysis.configuration;

import com.ralnoro.finance.fraud.txserver.Clean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AnalysisConfiguration {

  @Bean
  public Clean clean() {
    return new Clean();
  }

}
