package com.ralnoro.finance.fraud.engine.util.xams;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.schema.SimpleTypeFactory;
import org.apache.xmlbeans.metadata.system.s595663F637C34A5E8664BBDE82CA1C67.TypeSystemHolder;

/**
 * Extends String34, so an Id is accepted wherever a String34 is. Used for each entry of Ids and
 * HighlightIds.
 */
public interface Id extends com.ralnoro.finance.fraud.engine.util.xams.String34
{
    public static final SimpleTypeFactory<Id> Factory = new SimpleTypeFactory<Id>( TypeSystemHolder.typeSystem, "id5bb3type" );
    public static final SchemaType type = Factory.getType();

}
