/*
 * Handles S370FIBU fields with the inherited S370FIB behavior, unchanged.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

public class InformatS370FIBU extends InformatS370FIB {
}
