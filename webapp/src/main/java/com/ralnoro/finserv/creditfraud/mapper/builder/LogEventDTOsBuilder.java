/*
 * Turns the outcome of a rule run into a LogEventDTOs that holds counters and a list of log
 * events. configureMapping registers two mappers with the DataMapper: one for a SasLog source and
 * one for a RuleTestBuilder source. Each mapper wraps a new or given destination in a builder,
 * calls the matching mergeFrom overload and returns build(). The mergeFrom overloads write into
 * the inherited item, so with the destination overload the events are added to that object.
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
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestBuilder;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog;

import java.util.List;

public class LogEventDTOsBuilder extends Builder<LogEventDTOs> {

    /**
     * Private, so instances come only from the two factory methods. The no-argument factory hands
     * a null item to the base constructor together with the class.
     */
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
		// The overload that takes a Class starts from a null item, and the other merges into the
		// caller's destination. Both return build(), which gives back item with no validation
		// step.
		mapper.configure(SasLog.class, LogEventDTOs.class,
                new IMapper<SasLog, LogEventDTOs>() {
                    @Override
                    public LogEventDTOs map(SasLog sasLog, Class<LogEventDTOs> clazz, Validator<LogEventDTOs> validator, FieldFilter<SasLog, LogEventDTOs> filter) throws ValidatorException {
                        return aLogEventDTOsBuilder()
                                .mergeFrom(sasLog)
                                .build();
                    }

                    @Override
                    public LogEventDTOs map(SasLog sourceObject, LogEventDTOs destinationObject, PreValidator<SasLog, LogEventDTOs> preValidator, Validator<LogEventDTOs> validator, FieldFilter<SasLog, LogEventDTOs> filter) throws ValidatorException {
                        return aLogEventDTOsBuilder(destinationObject)
                                .mergeFrom(sourceObject)
                                .build();
                    }
                });
		// Same pattern for a RuleTestBuilder source, which resolves to the mergeFrom overload
		// taking a RuleTestBuilder.
		mapper.configure(RuleTestBuilder.class, LogEventDTOs.class,
                new IMapper<RuleTestBuilder, LogEventDTOs>() {
                    @Override
                    public LogEventDTOs map(RuleTestBuilder ruleTestBuilder, Class<LogEventDTOs> clazz, Validator<LogEventDTOs> validator, FieldFilter<RuleTestBuilder, LogEventDTOs> filter) throws ValidatorException {
                        return aLogEventDTOsBuilder()
                        		.mergeFrom(ruleTestBuilder)
                                .build();
                    }

                    @Override
                    public LogEventDTOs map(RuleTestBuilder sourceObject, LogEventDTOs destinationObject, PreValidator<RuleTestBuilder, LogEventDTOs> preValidator, Validator<LogEventDTOs> validator, FieldFilter<RuleTestBuilder, LogEventDTOs> filter) throws ValidatorException {
                        return aLogEventDTOsBuilder(destinationObject)
                                .mergeFrom(sourceObject)
                                .build();
                    }
                });
	}
	
    /**
     * Copies the five counters and then turns each problem line and each debug line into one
     * event. The processed and fired transaction totals land in totalCount and matchCount. Both
     * line lists must be non-null, because the enhanced for loops dereference them.
     */
    protected Builder<LogEventDTOs> mergeFrom(SasLog log) {
    	item.setResultCount(log.getResultCount());
    	item.setErrorCount(log.getErrorCount());
    	item.setWarningCount(log.getWarningCount());
    	item.setTotalCount(log.getTotalTxProcessed());
    	item.setMatchCount(log.getTotalTxFired());

    	LogEventDTO.LogLevel level = null;
        List<SasLog.ProblemLine> problemLines = log.getProblemLines();
        for (SasLog.ProblemLine line: problemLines) {
        	// Error is tested before warning, so a type that reports both becomes ERROR, and a
        	// type that reports neither becomes INFO. For example, problem types error, warning
        	// and other give events ERROR, WARNING and INFO, in that order.
        	if (line.getType().isError()) {
        		level = LogEventDTO.LogLevel.ERROR;
        	} else if (line.getType().isWarning()) {
        		level = LogEventDTO.LogLevel.WARNING;
        	} else {
        		level = LogEventDTO.LogLevel.INFO;
        	}
        	LogEventDTO evt = new LogEventDTO(level, 0, line.getText());
        	item.addLogEvent(evt);
        }
    	// Debug lines are added after all problem lines, so the event list holds problems first
    	// and then debug output, each group in source order.
    	LogEventDTO evt;	        
        List<SasLog.DebugLine> debugLines = log.getDebugLines();
        for (SasLog.DebugLine line: debugLines) {
        	evt = new LogEventDTO(LogEventDTO.LogLevel.DEBUG, 0, line.getText());
        	item.addLogEvent(evt);
        }

    	return this;

    }

    /**
     * Only the error count is set here, so the result, warning, total and match counts keep
     * whatever the item already had. Exactly two events are added: the alternate log as ERROR,
     * then the alternate log body as DEBUG.
     */
    protected Builder<LogEventDTOs> mergeFrom(RuleTestBuilder ruleTestBuilder) {

    	item.setErrorCount(ruleTestBuilder.getAlternateErrorCount());
    	LogEventDTO evt = new LogEventDTO(LogEventDTO.LogLevel.ERROR, 0, ruleTestBuilder.getAlternateLog());
    	item.addLogEvent(evt);

    	// A newline is prepended, so a body "x" is stored as "\nx".
    	evt = new LogEventDTO(LogEventDTO.LogLevel.DEBUG, 0, "\n" + ruleTestBuilder.getAlternateLogBody());
    	item.addLogEvent(evt);

    	return this;

    }


    /**
     * Returns item as it stands after merging, without any checks.
     */
    @Override
    public LogEventDTOs build() {
        return item;
    }
}
