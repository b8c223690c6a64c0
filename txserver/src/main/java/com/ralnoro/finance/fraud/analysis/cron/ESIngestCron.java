/*
 * Spring-scheduled trigger that runs the configured ESIngestAction through SpringCron's overlap
 * guard, by default at second zero of every fifth minute unless the property overrides the cron
 * expression.
 */
package com.ralnoro.finance.fraud.analysis.cron;

import com.ralnoro.finance.fraud.analysis.elasticsearch.actions.ESIngestAction;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("esIngestCron")
public class ESIngestCron extends SpringCron<ESIngestAction> {

	@Scheduled(cron = "${explore.index.cron.expression.txt:0 0/5 * * * ?}")
	public void run() {
		super.runAction();
	}

}
