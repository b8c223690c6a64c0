/*
 * Creates grid templates through the grid template service and checks their default selections,
 * saving a field choice, copying, deleting, the per-activity field list, and order propagation
 * within one account type. It ends by saving a masking type on a transaction field through the
 * data-masking service. Each test creates its own template under a nanoTime-suffixed name.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.GridTemplateService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Grid templates: a new template selects every account and activity and the request date, an
 * activity's field selection is saved, the template is copied and deleted; the display option of a
 * transaction field is saved.
 */
public class GridTemplateServiceTest {

	/**
	 * JUnit creates a new instance for each test, so this field is looked up each time, while the
	 * context behind it is built only once.
	 */
	private final GridTemplateService service = (GridTemplateService) FcmTestSupport.context().getBean("gridTemplateService");

	@Test
	public void templateIsConfiguredCopiedAndDeleted() throws Exception {
		GridTemplate created = service.createGridTemplate("Grid test " + System.nanoTime());
		assertEquals("ANALYST", created.getType());
		AccountType credit = created.getAccountTypes().stream().filter(a -> "CC".equals(a.getAccountTypeValue())).findFirst().get();
		assertTrue(credit.isSelected());
		TransactionActivityType purchase = service.getActivityTypeByID(created.getId(), credit.getId(), 1L);
		// A new template starts with only the request date field selected for the activity the
		// test calls purchase.
		assertEquals(Arrays.asList("RQO_PROC_UTC_DATETIME"), names(purchase.getSelectedFieldDefinitions()));

		FieldDefinition amount = purchase.getUnSelectedFieldDefinitions().stream().filter(f -> "TCA_CLIENT_AMT".equals(f.getName())).findFirst().get();
		GridTemplateConfig config = new GridTemplateConfig();
		config.setGridTemplateId(created.getId());
		config.setAccountTypeId(credit.getId());
		config.setTransActivityId(purchase.getId());
		config.setGridFieldId(amount.getId());
		config.setFieldSelected(true);
		// Order 2 places the amount after the request date, which gives the order the copy is
		// checked against.
		config.setFieldOrder(2);
		config.setGridFieldHeader("Amount");
		// The config carries the field's current grid config version so that the save passes the
		// version check.
		config.setVersion(amount.getGridConfigVersion());
		service.saveActivityType(purchase, Collections.singletonList(config));

		// The empty template only gets its name here; copyGridTemplate fills it from the source
		// template's id.
		GridTemplate copy = service.createGridTemplateWithNoConfig();
		copy.setName("Copy of " + created.getName());
		service.copyGridTemplate(copy, created.getId());
		assertEquals(Arrays.asList("RQO_PROC_UTC_DATETIME", "TCA_CLIENT_AMT"),
				names(service.getActivityTypeByID(copy.getId(), credit.getId(), 1L).getSelectedFieldDefinitions()));

		service.deleteGridTemplate(service.getGridTemplateByID(copy.getId()));
		// Looking up a deleted template yields null rather than throwing.
		assertNull(service.getGridTemplateByID(copy.getId()));
	}

	@Test
	public void fieldListOfAnActivityHoldsItsFields() throws Exception {
		GridTemplate created = service.createGridTemplate("Grid fields " + System.nanoTime());
		AccountType credit = created.getAccountTypes().stream().filter(a -> "CC".equals(a.getAccountTypeValue())).findFirst().get();
		TransactionActivityType purchase = service.getActivityTypeByID(created.getId(), credit.getId(), 1L);
		List<String> fields = names(service.getFieldDefinitionList(created.getId(), credit.getId(), purchase.getId()));
		assertTrue(fields.toString(), fields.contains("RQO_PROC_UTC_DATETIME") && fields.contains("TCA_CLIENT_AMT"));
		// The list holds exactly the selected and unselected fields together, so every field
		// appears in one of the two lists.
		assertEquals(purchase.getSelectedFieldDefinitions().size() + purchase.getUnSelectedFieldDefinitions().size(), fields.size());
		service.deleteGridTemplate(service.getGridTemplateByID(created.getId()));
	}

	/** With the ACCT_TYPE policy, a field's new order reaches the activities of its own account type only. */
	@Test
	public void fieldOrderPropagatesWithinTheAccountType() throws Exception {
		GridTemplate created = service.createGridTemplate("Grid order " + System.nanoTime());
		AccountType credit = created.getAccountTypes().stream().filter(a -> "CC".equals(a.getAccountTypeValue())).findFirst().get();
		AccountType debit = created.getAccountTypes().stream().filter(a -> "DC".equals(a.getAccountTypeValue())).findFirst().get();
		TransactionActivityType purchase = service.getActivityTypeByID(created.getId(), credit.getId(), 1L);
		FieldDefinition fraud = purchase.getUnSelectedFieldDefinitions().stream().filter(f -> "FRAUD_IND".equals(f.getName())).findFirst().get();
		GridTemplateConfig config = new GridTemplateConfig();
		config.setGridTemplateId(created.getId());
		config.setAccountTypeId(credit.getId());
		config.setTransActivityId(purchase.getId());
		config.setGridFieldId(fraud.getId());
		// Order 0 is set without marking the field selected, so FRAUD_IND moves to the front but
		// stays unselected.
		config.setFieldOrder(0);
		config.setGridFieldHeader("Fraud");
		config.setVersion(fraud.getGridConfigVersion());
		// The ACCT_TYPE policy with propagation on spreads the change to the other activities of
		// the same account type when the activity is saved.
		purchase.setFieldPropagationPolicy("ACCT_TYPE");
		purchase.setPropagateFieldSelections(true);
		service.saveActivityType(purchase, Collections.singletonList(config));

		// The other credit activity now lists FRAUD_IND first among its unselected fields.
		assertEquals("FRAUD_IND", names(service.getActivityTypeByID(created.getId(), credit.getId(), 2L).getUnSelectedFieldDefinitions()).get(0));
		// The debit activity keeps its own order, with FRAUD_IND still last.
		assertEquals(Arrays.asList("TCA_CLIENT_AMT", "HCT_TERM_CITY", "FRAUD_IND"),
				names(service.getActivityTypeByID(created.getId(), debit.getId(), 3L).getUnSelectedFieldDefinitions()));
		service.deleteGridTemplate(service.getGridTemplateByID(created.getId()));
	}

	@Test
	public void transactionFieldDisplayOptionIsSaved() throws Exception {
		DataMaskingService masking = (DataMaskingService) FcmTestSupport.context().getBean("dataMaskingService");
		FieldDefinition city = masking.getTransactionDataMaskTypes().stream().filter(f -> "HCT_TERM_CITY".equals(f.getName())).findFirst().get();
		// The masking type is flipped between ACCOUNT_NUMBER and none, so the save is always a
		// change.
		city.setMaskingType("ACCOUNT_NUMBER".equals(city.getMaskingType()) ? null : "ACCOUNT_NUMBER");
		masking.saveTransactionDataMaskTypes(Collections.singletonList(city));
		FieldDefinition saved = masking.getTransactionDataMaskTypes().stream().filter(f -> f.getId() == city.getId()).findFirst().get();
		assertEquals(city.getMaskingType(), saved.getMaskingType());
		// The save raises the field's version by one, and the local copy still holds the old
		// version.
		assertEquals(city.getVersion() + 1, saved.getVersion());
	}

	/**
	 * Keeps the fields' order, so the asserts above check order as well as content.
	 */
	private static List<String> names(List<FieldDefinition> fields) {
		return fields.stream().map(FieldDefinition::getName).collect(Collectors.toList());
	}
}
