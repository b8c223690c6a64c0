package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Base of the guided-rule expressions. Each expression renders itself as rule code; the
 * "type" property carries the subclass's JsonTypeName.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(AndExpression.class), @JsonSubTypes.Type(OrExpression.class),
    @JsonSubTypes.Type(NorExpression.class), @JsonSubTypes.Type(NotExpression.class),
    @JsonSubTypes.Type(CompareExpression.class), @JsonSubTypes.Type(InExpression.class),
    @JsonSubTypes.Type(RangeExpression.class), @JsonSubTypes.Type(IfExpression.class) })
public abstract class Expression {

    /**
     * @return this expression as rule code
     */
    public abstract String toSasCode() throws ServiceException;

    /**
     * @return the rules service bean of the application registry
     */
    @JsonIgnore
    protected RulesService getRulesService() {
        return (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    }
}
