// Stand-in for New Relic's ApplicationStateMonitor: activities report their start and stop to it.
// No agent is present, so the reports are dropped.
package com.newrelic.agent.android.background;

public class ApplicationStateMonitor {

    private static final ApplicationStateMonitor INSTANCE = new ApplicationStateMonitor();

    private ApplicationStateMonitor() {
    }

    public static ApplicationStateMonitor getInstance() {
        return INSTANCE;
    }

    public void activityStarted() {
    }

    public void activityStopped() {
    }
}
