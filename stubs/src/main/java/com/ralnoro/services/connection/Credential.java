/*
 * Stand-in for the platform's com.ralnoro.services.connection.Credential: a login.
 */
package com.ralnoro.services.connection;

public abstract class Credential {
}
