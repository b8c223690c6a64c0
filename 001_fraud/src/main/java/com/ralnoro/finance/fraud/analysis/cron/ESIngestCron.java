/*
 * Runs the ESIngestAction on the Spring cron schedule read from the
 * explore.index.cron.expression.txt property, through SpringCron's overlap guard.
 */
package com.ralnoro.finance.fraud.analysis.cron;

import com.ralnoro.finance.fraud.analysis.elasticsearch.actions.ESIngestAction;

import org.springframework.scheduling.annotation.Scheduled;

public class ESIngestCron extends SpringCron<ESIngestAction> {

	

	@Scheduled(cron = "${explore.index.cron.expression.txt}")
	public void run() {

		super.runAction();
	}
}
