package com.ralnoro.finance.fraud.txserver;

import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Spring MVC set-up (JSON message converters) of the web context that
 * {@link RestControllerServer} registers; not a component of the server's own context.
 */
@EnableWebMvc
public class RestControllerWebConfig {
}
