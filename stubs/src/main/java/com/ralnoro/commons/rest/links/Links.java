// Stand-in for the vendor REST platform's link list (com.ralnoro.commons.rest.links.Links).
package com.ralnoro.commons.rest.links;

import java.io.Serializable;
import java.util.ArrayList;

public class Links extends ArrayList<Object> implements Serializable {

    private static final long serialVersionUID = 1L;

    public Links() {
    }
}
