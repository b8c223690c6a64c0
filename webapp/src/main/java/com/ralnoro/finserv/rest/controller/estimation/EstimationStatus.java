package com.ralnoro.finserv.rest.controller.estimation;

/**
 * Possible values for estimation status(see {@link RuleEstimate#getStatus()}).
 */
public enum EstimationStatus {

  BUILDING(true, false, false),

  CANCELED(false, false, false),

  COMPLETED(false, true, true),

  FAILED(false, false, true),

  FINISHED(false, true, true),

  RUNNING(true, false, false),

  START_FAILED(false, false, false),

  STOPPED(false, true, true),

  THROTTLED(false, true, true);

  /**
   * Defines if the estimation can be canceled in this status.
   */
  public final boolean isCanBeCanceled;

  /**
   * Defines if results(summary and statistics) could be requested.
   */
  public final boolean isResultsAvailable;

  /**
   * Defines if log could be requested.
   */
  public final boolean isLogAvailable;

  /**
   * Arguments arrive as canBeCanceled, resultsAvailable, logAvailable, so each constant lists its
   * flags in that order; COMPLETED, for example, allows results and log but not cancel.
   */
  EstimationStatus(boolean canBeCanceled, boolean resultsAvailable, boolean logAvailable) {
    isCanBeCanceled = canBeCanceled;
    isLogAvailable = logAvailable;
    isResultsAvailable = resultsAvailable;

  }

}
