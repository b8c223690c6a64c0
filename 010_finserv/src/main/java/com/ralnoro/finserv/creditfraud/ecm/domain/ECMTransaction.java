package com.ralnoro.finserv.creditfraud.ecm.domain;

import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;
import com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMMungeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * ECMTransaction is an object that represents the transaction sub-object in the
 * xml-interface for send alert to ECM.
 * 
 * This object may be annotated to generate marshalling code upon which it is dependent
 * in order to provide DOM documents created from this object.
 * 
 * 
 *
 */
public class ECMTransaction
{
   
    /**
     * Keeps insertion order and allows repeated names. That order is the order the fields are
     * marshalled in.
     */
    List<Field> _fields = new ArrayList<Field>();
   
    public ECMTransaction() 
    {
    }
   
    /**
     * Package-private, so only classes in this package, such as ECMAlert, can add fields.
     */
    void addField(String name, Object value)
    {
        this._fields.add(new Field(name, value));
    }
   
    public List<Field> getFields()
    {
        return _fields;
    }
   
    
    public static class Field
    {
        String _name;
        Object _value;
       
        Field(String  name, Object value)
        {
            this._name = name;
            this._value = value;
        }

        public String getName()
        {
            return _name;
        }

        public Object getValue()
        {
            return _value;
        }
        
        /**
         * Writes only the field name, as the "name" attribute.
         */
        public static void JiBX_sendAlertToECM_marshalAttr_1_0(Field field, MarshallingContext context) throws JiBXException
        {
            context.pushObject(field);
            context.attribute(0,"name",field._name);
            context.popObject();
        }
        /**
         * Writes the value as element text, formatted by DataTypeConverter.formatObject.
         */
        public static void JiBX_sendAlertToECM_marshal_1_0(Field field, MarshallingContext context) throws JiBXException
        {
            context.pushObject(field);
            context.writeContent(DataTypeConverter.formatObject(field._value));
            context.popObject();
        }
        
        


    }


    public static void JiBX_sendAlertToECM_marshal_1_0(ECMTransaction transaction, MarshallingContext context) throws JiBXException
    {
        context.pushObject(transaction);
        JiBX_sendAlertToECMMungeAdapter.JiBX_sendAlertToECM_marshal_1_3(transaction.getFields(),context);
        context.popObject();
    }



}
