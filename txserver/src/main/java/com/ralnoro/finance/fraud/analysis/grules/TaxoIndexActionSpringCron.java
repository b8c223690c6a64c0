/*
 * Spring component "indexCron" that runs its configured index action on a cron schedule, by
 * default "0 0 0/3 * * ?", every three hours on the hour.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.cron.SpringCron;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("indexCron")
public class TaxoIndexActionSpringCron extends SpringCron<TaxoIndexActionCron> {
	@Override
	@Scheduled(cron = "${index.cron.expression.txt:0 0 0/3 * * ?}")
	public void run() {
		super.runAction();
	}

}
