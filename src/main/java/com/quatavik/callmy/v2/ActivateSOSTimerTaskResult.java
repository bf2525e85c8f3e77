package com.quatavik.callmy.v2;

/**
 * Outcome of ActivateSOSTimerTask. Only the full constructor marks SUCCESS; a code-only result
 * leaves the URLs null and the remaining time 0.
 */
public class ActivateSOSTimerTaskResult extends OperationTaskResult {

    private long remainingSeconds;
    private String deactivationUrl;
    private String timerExtensionUrl;

    public ActivateSOSTimerTaskResult(OperationTaskResultCode code) {
        super(code);
    }

    public ActivateSOSTimerTaskResult(long remainingSeconds, String deactivationUrl, String timerExtensionUrl) {
        super(OperationTaskResultCode.SUCCESS);
        this.remainingSeconds = remainingSeconds;
        this.deactivationUrl = deactivationUrl;
        this.timerExtensionUrl = timerExtensionUrl;
    }

    public long getRemainingSeconds() {
        return remainingSeconds;
    }

    public String getDeactivationUrl() {
        return deactivationUrl;
    }

    public String getTimerExtensionUrl() {
        return timerExtensionUrl;
    }
}
