package com.ralnoro.finance.fraud.engine.client.utils;

/**
 * indicates that the annotated element is used in the FSM 4.2 M1 Web App, or
 * some variant, so take care when changing the semantics or API.
 */
public @interface UsedByFsm42M1WebApp
{

}
