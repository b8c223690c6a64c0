/*
 * Lists the kinds of alert action, each tied to the string written to
 * fcm_alert_action.action_type. toString returns that string, and valueCount holds the number of
 * constants.
 */
package com.ralnoro.finance.fraud.engine.alert;

/**
 * Alert action types.
 */
public enum AlertActionType {
    OPEN("ALERTINIT"), REOPEN("INITCLOSED"), CLOSE("AUTO CLOSE"), BBW("UPDTALERT RESURFACE"),
    QUEUE_CHANGED("UPDTALERT Q-UP"), HWM_CHANGED("UPDTALERT HWM"),
    SCORE_CHANGED("UPDTALERT SCORE"), AMT_CHANGED("UPDTALERT TRAN AMT");
    public static final int valueCount = values().length;

    public final String type;

    AlertActionType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
