/*
 * Declares a host whose listener extends the relay listener with delivery of a data outcome.
 */
package app.track

import app.outcome.DataOutcome
import app.relay.RelayHost

public interface TrackHost {
    public fun listener(): Listener

    public interface Listener : RelayHost.Listener {
        public fun deliverData(outcome: DataOutcome?)
    }
}
