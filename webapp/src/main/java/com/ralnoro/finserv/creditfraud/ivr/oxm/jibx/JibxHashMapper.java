/*
 * Marshals a Map into XML for JiBX in one of two modes, set when the mapper is constructed. With a
 * name, only the entry under that key is written, wrapped in an element of that name with its
 * namespace declared. Without a name, each entry becomes an element named after its key. Values
 * are written by type: marshallable objects write themselves, collections are written item by
 * item, mapped Map classes use their own marshaller, and anything else is written as text.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.jibx;

import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JibxHashMapper implements IMarshaller, IAliasable {

    String _name;
    
    String _uri;
    
    /**
     * Namespace index for the single named element; it is read only when a name is set.
     */
    int _index;
    
    public JibxHashMapper() {
    	// A null name selects whole-map mode in marshal.
    	this(null, 0, null);
    }
    
    public JibxHashMapper(String uri, int index, String name) {
        _index = index;
        _name = name;
        _uri = uri;
    }
    
    public boolean isExtension(int index) {
        return false;
    }

    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object, org.jibx.runtime.IMarshallingContext)
     */
    public void marshal(Object obj, IMarshallingContext imctx) throws JiBXException {
        // Anything other than a Map with the concrete MarshallingContext is refused, because the
        // tag and content calls below are made on MarshallingContext.
        if (!(obj instanceof Map) || !(imctx instanceof MarshallingContext)) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        Map map = (Map)obj;
        MarshallingContext mctx = (MarshallingContext)imctx;
        mctx.pushObject(map);
        if (_name != null) {
        	Object value = map.get(_name);
        	// A missing key and a null value are treated alike: this mapper writes nothing at all.
        	if (value != null) {
                mctx.startTagNamespaces(_index, _name,
                        new int[] { _index }, new String[] { "" })
                        .closeStartContent();
                marshalByType(value, mctx);
                mctx.endTag(_index, _name);
        	}
        } else {
            // Entries use the last namespace in the context's table, and keys become element names
            // through toString. For example, a map of a to 1 and b to null gives an a element
            // holding 1 and an empty b element, in the map's iteration order.
            int index = mctx.getNamespaces().length - 1;
	        Iterator iter = map.entrySet().iterator();	        
	        while (iter.hasNext()) {
	        	Map.Entry entry = (Map.Entry)iter.next();
	        	Object value = entry.getValue();
                mctx.startTag(index, entry.getKey().toString());
                if (value != null) {
                    marshalByType(value, mctx);
                }
                mctx.endTag(index, entry.getKey().toString());
	        }
        }
        mctx.popObject();
    }
    
    protected void marshalCollection(Collection obj, MarshallingContext mctx) throws JiBXException {
        Iterator iter = obj.iterator();
        while (iter.hasNext()) {
            Object child = iter.next();
            marshalByType(child, mctx);
        }
    }
    
    private void marshalByType(Object value, MarshallingContext mctx) throws JiBXException {
        // The checks run in order, so a marshallable Collection or Map is written as itself. A Map
        // is accepted only when its exact class name is among the factory's mapped classes, so any
        // other Map class throws. Collections add no wrapper element, so their items sit side by
        // side in the enclosing element.
        if (value instanceof IMarshallable) {
            ((IMarshallable)value).marshal(mctx);
        } else if (value instanceof Collection) {
            marshalCollection((Collection)value, mctx);
        } else if (value instanceof Map) {
            String clsname = value.getClass().getName();
            String[] mappings = mctx.getFactory().getMappedClasses();
            for (int i = 0; i < mappings.length; i++) {
                if (clsname.equals(mappings[i])) {
                    mctx.getMarshaller(clsname).marshal(value, mctx);
                    return;
                }
            }
            throw new JiBXException("Class cannot be marshalled:  " + clsname);
        } else {
            if (value instanceof Double) {
                // Doubles are formatted by DataTypeConverter.formatDouble; every other value uses
                // toString.
                mctx.content(DataTypeConverter.formatDouble((Double)value));
            } else {
                mctx.content(value.toString());
            }
        }
    }

    public boolean isExtension(String arg0) {
        return false;
    }

}
