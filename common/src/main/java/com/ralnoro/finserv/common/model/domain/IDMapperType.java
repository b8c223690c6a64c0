package com.ralnoro.finserv.common.model.domain;

/**
 * One row of a mapping table between two type-model entries (for example transaction type id to
 * component type id): the first-named entry's id is the primary id, the second's the secondary id.
 */
public class IDMapperType {

	private Long primaryId;
	private Long secondaryId;

	public Long getPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(Long primaryId) {
		this.primaryId = primaryId;
	}

	public Long getSecondaryId() {
		return secondaryId;
	}

	public void setSecondaryId(Long secondaryId) {
		this.secondaryId = secondaryId;
	}
}
