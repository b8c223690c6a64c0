/*
 * Handles E informat fields with the InformatF parsing behavior, unchanged.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

public class InformatE extends InformatF {
}
