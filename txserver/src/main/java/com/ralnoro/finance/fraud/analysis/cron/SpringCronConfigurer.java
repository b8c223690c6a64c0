/*
 * Registers a two-thread pool, with thread names prefixed indexer-, as the scheduler for the
 * @Scheduled tasks, and exposes it as a bean that Spring shuts down with the context.
 */
package com.ralnoro.finance.fraud.analysis.cron;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
public class SpringCronConfigurer implements SchedulingConfigurer {

	@Override
	public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
		taskRegistrar.setScheduler(cronTaskExecutor());
	}

	@Bean(destroyMethod = "shutdown")
	public Executor cronTaskExecutor() {
		ThreadPoolTaskScheduler scheduledExecutorService = new ThreadPoolTaskScheduler();
		// Two threads let two scheduled jobs, such as different crons, run at the same time
		// instead of waiting on each other.
		scheduledExecutorService.setPoolSize(2);
		scheduledExecutorService.setThreadNamePrefix("indexer-");
		// On shutdown, jobs that are still running are not awaited.
		scheduledExecutorService.setWaitForTasksToCompleteOnShutdown(false);
		return scheduledExecutorService;
	}

}
