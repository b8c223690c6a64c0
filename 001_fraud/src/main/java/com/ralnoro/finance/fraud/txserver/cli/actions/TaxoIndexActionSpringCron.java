/*
 * Runs the inherited runAction whenever the cron expression from the index.cron.expression.txt
 * property fires.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.analysis.cron.SpringCron;

import org.springframework.scheduling.annotation.Scheduled;

public class TaxoIndexActionSpringCron extends SpringCron<TaxoIndexActionCron> {

    @Override
    @Scheduled(cron = "${index.cron.expression.txt}")
    public void run() {
        super.runAction();
    }
}
