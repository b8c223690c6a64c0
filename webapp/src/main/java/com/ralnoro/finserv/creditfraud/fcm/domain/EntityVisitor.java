package com.ralnoro.finserv.creditfraud.fcm.domain;

/**
 *  Used to visit entities.
 */
public interface EntityVisitor {


/**
 *Visit a generic entity instance.
 * @param baseEntity the generic entity instance
 */
public void visit(Entity baseEntity);

}
