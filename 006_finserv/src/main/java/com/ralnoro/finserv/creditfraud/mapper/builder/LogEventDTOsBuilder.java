/*
 * Converts a SasLog into a LogEventDTOs by copying its counters and turning each problem line and
 * debug line into a LogEventDTO. configureMapping registers this conversion with DataMapper. Both
 * registered map methods start a builder, run mergeFrom and then call build. The validator,
 * pre-validator and filter handed to them are not used, and build returns the item without running
 * any validation.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTO;
import com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTOs;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog;

import java.util.List;

public class LogEventDTOsBuilder extends Builder<LogEventDTOs> {

	private LogEventDTOsBuilder(LogEventDTOs item) {
		super(item, LogEventDTOs.class);
	}

	public static LogEventDTOsBuilder aLogEventDTOsBuilder() {
		return aLogEventDTOsBuilder(null);
	}

	public static LogEventDTOsBuilder aLogEventDTOsBuilder(LogEventDTOs item) {
		return new LogEventDTOsBuilder(item);
	}

	@Override
	public void configureMapping(DataMapper mapper) {
		// The first map starts from an item that the base Builder constructor creates by
		// reflection. The second fills the given destination, so its counters are overwritten and
		// the new events are passed to that destination's addLogEvent.
		mapper.configure(SasLog.class, LogEventDTOs.class, new IMapper<SasLog, LogEventDTOs>() {
			@Override
			public LogEventDTOs map(SasLog source, Class<LogEventDTOs> destinationClass, Validator<LogEventDTOs> validator, FieldFilter<SasLog, LogEventDTOs> filter) throws ValidatorException {
				return aLogEventDTOsBuilder().mergeFrom(source).build();
			}
			@Override
			public LogEventDTOs map(SasLog source, LogEventDTOs destination, PreValidator<SasLog, LogEventDTOs> preValidator, Validator<LogEventDTOs> validator, FieldFilter<SasLog, LogEventDTOs> filter) throws ValidatorException {
				return aLogEventDTOsBuilder(destination).mergeFrom(source).build();
			}
		});
	}


	/**
	 * Returns the Builder type, yet a later build() call still dispatches to the override below,
	 * so the item comes back unvalidated. The total count comes from the processed transaction
	 * total and the match count from the fired total.
	 */
	protected Builder<LogEventDTOs> mergeFrom(SasLog source) {
		this.item.setResultCount(source.getResultCount());
		this.item.setErrorCount(source.getErrorCount());
		this.item.setWarningCount(source.getWarningCount());
		this.item.setTotalCount(source.getTotalTxProcessed());
		this.item.setMatchCount(source.getTotalTxFired());	
		final List<SasLog.ProblemLine> problemLines = source.getProblemLines();
		// Problem lines are converted before debug lines, so every problem event reaches
		// addLogEvent ahead of every debug event.
		for (SasLog.ProblemLine problemLine : problemLines) {
			com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTO.LogLevel level = null;
			// Error is tested first, so a type reporting both error and warning becomes ERROR. A
			// type reporting neither becomes INFO.
			if (problemLine.getType().isError()) {
				level = com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTO.LogLevel.ERROR;
			} else if (problemLine.getType().isWarning()) {
				level = com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTO.LogLevel.WARNING;
			} else {
				level = com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTO.LogLevel.INFO;
			}
			LogEventDTO evt = new LogEventDTO(level, 0, problemLine.getText());
			this.item.addLogEvent(evt );
		}
		final List<SasLog.DebugLine> debugLines = source.getDebugLines();
		// Debug lines have no type to inspect and are always logged at DEBUG.
		for (SasLog.DebugLine debugLine : debugLines) {
			LogEventDTO evt = new LogEventDTO(com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTO.LogLevel.DEBUG, 0, debugLine.getText());
			this.item.addLogEvent(evt );
		}
		return this;
	}

	@Override
	public LogEventDTOs build() {
		return this.item;
	}

}
