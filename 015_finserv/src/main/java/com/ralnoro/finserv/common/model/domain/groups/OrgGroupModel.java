package com.ralnoro.finserv.common.model.domain.groups;

import com.ralnoro.finserv.common.model.domain.MessageTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collection;
import java.util.Map;

import javax.inject.Named;

/**
 * Model for storing and providing access to <code>OrgGroup</code>
 * representations.
 *
 *
 */
public class OrgGroupModel extends MessageTypeModel<Long, String, OrgGroup> {

    /**
     * Constructor for requests.
     * @param dao the data access object class
     * @param model the type model
     */
    public OrgGroupModel(@Named("frameworkdao") final DAO dao, final TypeModel model) {
        // The frameworkdao binding is injected as the DAO. This class keeps no state of its own
        // and passes both arguments to the superclass.
        super(dao, model);
    }

    @Override
    public OrgGroup getByKey(String name) {
        return null;
    }

    @Override
    public Collection<OrgGroup> getAll() {
        return null;
    }

    @Override
    public Map<Long, OrgGroup> init() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

}
