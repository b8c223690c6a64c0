package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ModelScoreServiceImpl;

import org.junit.Test;

/**
 * Score models: a new model keeps the message field of its first result; a save on an old lock
 * version is refused.
 */
public class ModelScoreServiceTest {

	@Test
	public void modelKeepsResultFieldAndRefusesStaleSave() throws Exception {
		ModelScoreServiceImpl service = new ModelScoreServiceImpl();
		service.setDAO((DAO) FcmTestSupport.context().getBean("webappDAO"));
		service.setAuthorizationManager((AuthorizationManager) FcmTestSupport.context().getBean("authorizationManager"));

		ModelScore model = new ModelScore();
		model.setLabel("model-" + System.nanoTime());
		model.setModel("pkg" + (System.nanoTime() % 100000));
		model.setResultFieldId(0, Integer.valueOf(9001));
		service.createModelScore(model);

		ModelScore saved = service.getModelScoreByName(model.getLabel());
		assertEquals(Integer.valueOf(9001), saved.getResultFieldId(0));
		saved.setLabel(saved.getLabel() + "b");
		service.saveModelScore(saved);

		saved.setLockVersion(Short.valueOf((short) 0));
		try {
			service.saveModelScore(saved);
			fail("a save on an old lock version must be refused");
		} catch (OptimisticLockException expected) {
			// fcm.exp.multiOrgServiceImpl.modelNotSaved.txt
		}
	}
}
