/*
 * Runs the rule ingest action on the configured cron expression; the default "-" leaves the
 * schedule disabled.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.cron.SpringCron;

import org.springframework.scheduling.annotation.Scheduled;

public class RuleIngestCron extends SpringCron<RuleIngestAction> {
    
    @Override
    @Scheduled(cron="${sas.fraud-transaction.rule-metric.pipeline.cron-expression:-}")
    public void run() {
        super.runAction();
    }
}
