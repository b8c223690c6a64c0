/*
 * Holds one transaction row as an ordered list of name/value fields, appended through addField and
 * written out for the alerts response. The static marshal method hands the whole field list to
 * JiBX_getAlertsResponseMungeAdapter. The Field methods write a field's name as a name attribute
 * and its value, formatted by DataTypeConverter, as element text.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;
import com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseMungeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class IVRTransaction {

    /**
     * Insertion order is kept and duplicate names are allowed, since addField appends without any
     * check.
     */
    private List<Field> _fields = new ArrayList<Field>();

    public void addField( String fieldName, Object fieldValue ) {
        _fields.add(new Field(fieldName,fieldValue));
    }

    public List<Field> getFields() { return _fields; }

    public static void JiBX_getAlertsResponse_marshal_1_0( IVRTransaction obj, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(obj);

        JiBX_getAlertsResponseMungeAdapter.JiBX_getAlertsResponse_marshal_1_3(obj._fields,ctx);

        ctx.popObject();
    }

    /**
     * An inner class, so each Field is tied to an IVRTransaction instance. Its private constructor
     * means fields are created only through the enclosing class, here by addField.
     */
    public class Field {

        String _name;
        Object _value;

        private Field( String name, Object value ) {
            _name = name;
            _value = value;
        }

        public String getName() { return _name; }
        public Object getValue() { return _value; }

        public static void JiBX_getAlertsResponse_marshalAttr_1_0( Field obj, MarshallingContext ctx) throws JiBXException {
            ctx.pushObject(obj);
            ctx.attribute(0,"name",obj._name);
            ctx.popObject();
        }

        public static void JiBX_getAlertsResponse_marshal_1_0( Field obj, MarshallingContext ctx) throws JiBXException {
            ctx.pushObject(obj);
            ctx.writeContent(DataTypeConverter.formatObject( obj._value ) );
            ctx.popObject();
        }
    }
}
