// Stand-in for the Matomo (Piwik) SDK's track helper: builds an event or exception and gives it to a
// tracker.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder("event " + category + "/" + action);
    }

    public EventBuilder exception(Throwable throwable) {
        return new EventBuilder("exception " + throwable);
    }

    public static class EventBuilder {
        private final StringBuilder text;

        EventBuilder(String text) {
            this.text = new StringBuilder(text);
        }

        public EventBuilder name(String name) {
            text.append(" name=").append(name);
            return this;
        }

        public EventBuilder path(String path) {
            text.append(" path=").append(path);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(text.toString());
        }
    }
}
