/*
 * Marker type with no methods; it only adds Serializable to implementors.
 */
package com.ralnoro.finserv.creditfraud.common.domain;

import java.io.Serializable;

public interface SegmentField extends Serializable {

}
