package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.io.Serializable;

/**
 * This is the Object to represent Segment Field Interface
 */
public interface SegmentField extends Serializable{
}
