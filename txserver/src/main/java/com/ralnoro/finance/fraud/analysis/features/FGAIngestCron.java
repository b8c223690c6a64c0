package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.cron.SpringCron;
import com.ralnoro.finance.fraud.analysis.features.actions.FGAIngestAction;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * FGAServer looks this bean up by class and sets its action before running it on its own thread.
 */
@Component("fgrIngestCron")
public class FGAIngestCron extends SpringCron<FGAIngestAction> {

    /**
     * cron expression taken from property fga.index.cron.expression.txt,
     * defaulting to every 13 minutes within each hour
     */
    @Override
    @Scheduled(cron = "${fga.index.cron.expression.txt:0 0/13 * * * ?}")
    public void run() {
        // With the default expression the job fires at second 0 of minutes 0, 13, 26, 39 and 52.
        // The gap across the hour is therefore 8 minutes, not 13.
        super.runAction();
    }


}
