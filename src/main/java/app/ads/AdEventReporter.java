/*
 * Encodes ad event parameters, runs a ping task for them on the executor and always logs them.
 * Whether the ping runs is fixed once per instance in the constructor.
 */
package app.ads;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import app.support.AdLog;

public class AdEventReporter {
    public final UrlPinger pinger;
    public final Executor executor;
    public final ParamsEncoder encoder;
    public final boolean enabled;
    public final Map<String, String> params = new HashMap<>();

    public AdEventReporter(Executor executor, UrlPinger pinger, ParamsEncoder encoder) {
        boolean enabled;
        String label = ReportingFlags.reportingLabel.value();
        this.executor = executor;
        this.pinger = pinger;
        // With the override flag on, the reporting flag decides outright; otherwise the instance
        // is sampled, so a draw of 0.05 against a rate of 0.1 enables it and a draw of 0.3 does
        // not.
        if (ClientServices.instance.flagStore.read(Flags.reportingOverrideEnabled).booleanValue()) {
            enabled = ClientServices.instance.flagStore.read(Flags.reportingEnabled).booleanValue();
        } else {
            enabled = ClientContext.current.random.nextFloat() <= ReportingFlags.sampleRate.value().doubleValue();
        }
        this.enabled = enabled;
        this.encoder = encoder;
    }

    /**
     * Encodes the parameters, hands them to the executor when enabled and logs them.
     */
    public final void report(Map<String, String> params) {
        String encoded = encoder.encode(params);
        // Disabled instances still encode and log the parameters; only the ping task is skipped.
        if (this.enabled) {
            this.executor.execute(new TaskRunnable(this, encoded, 1, null));
        }
        AdLog.logEvent(encoded);
    }

}
