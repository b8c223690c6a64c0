/*
 * Exercises the multi-org service bean from the application registry against the application's
 * database. Each test first creates the "admin" principal, then fetches the service. It then
 * creates nodes under the root (id 1) or models, reads them back through the service to check what
 * was stored, and deletes what it made.
 */
package com.ralnoro.finserv.creditfraud.webapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

/**
 * Multi-org administration through the multiorgService bean on the application's database: a node
 * is created under the root, renamed and labelled, and deleted; a model is created, found by name and deleted.
 */
public class MultiOrgServiceTest {

    @Test
    public void nodesAndModelsAreAdministered() throws Exception {
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
        MultiOrgService service = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");

        MultiOrgNode node = service.createNode(1);
        MultiOrgNode stored = service.getMultiOrgNode(node.getId());
        // The key is trimmed before both checks, so only its non-blank characters count: a child
        // of root "A" must be "A" plus exactly one character.
        assertTrue("a child key under the root's key A", stored.getKey().trim().startsWith("A") && stored.getKey().trim().length() == 2);

        stored.setName("Branch " + node.getId());
        stored.setLabel("West branch");
        // The name and label are checked on fresh reads after the save, not on the object that was
        // set.
        service.saveNode(stored);
        assertEquals("Branch " + node.getId(), service.getMultiOrgNode(node.getId()).getName());
        assertEquals("West branch", service.getMultiOrgNode(node.getId()).getLabel());

        Model model = service.createModel("Champion");
        assertTrue(model.getId() > 0);
        assertEquals(model.getId(), service.getModelByName(model.getName()).getId());
        service.deleteModel(model);
        // A deleted model reads back as null rather than raising an error.
        assertNull(service.getModel(model.getId()));

        service.deleteNode(service.getMultiOrgNode(node.getId()));
        assertNull(service.getMultiOrgNode(node.getId()));
        // Deleting a child leaves the root node with id 1 in place.
        assertNotNull(service.getMultiOrgNode(1));
    }

    @Test
    public void modelsCreatedOneAfterTheOtherGetTheirOwnPackage() throws Exception {
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
        MultiOrgService service = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");

        Model first = service.createModel("Model");
        // The pause separates the two creations in time; two models of the same name must still
        // get different package names.
        Thread.sleep(5);
        Model second = service.createModel("Model");
        assertNotEquals(first.getPackageName(), second.getPackageName());
        service.deleteModel(first);
        service.deleteModel(second);
    }

    @Test
    public void aNodeCreatedAfterASiblingIsDeletedGetsItsOwnKey() throws Exception {
        ((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")).createPrincipal("admin");
        MultiOrgService service = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");

        MultiOrgNode first = service.createNode(1);
        MultiOrgNode second = service.createNode(1);
        service.deleteNode(service.getMultiOrgNode(first.getId()));
        MultiOrgNode third = service.createNode(1);
        // After the first sibling is deleted, the new child must not reuse the key of the
        // surviving second child.
        assertNotEquals(service.getMultiOrgNode(second.getId()).getKey(), service.getMultiOrgNode(third.getId()).getKey());
        service.deleteNode(service.getMultiOrgNode(second.getId()));
        service.deleteNode(service.getMultiOrgNode(third.getId()));
    }
}
