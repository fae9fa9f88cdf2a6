package com.ixlatra.common.app.event;

/**
 * Names used in anonymous app events.
 */
public interface AppEventConstant {

    /** The app that sends the event. */
    public enum AppCode {
        CPD
    }

    /** Event type with the version of its value layout. */
    public enum AppEventVersion {
        SESSION_START_V1("SESSION_START", 1),
        SESSION_STOP_V1("SESSION_STOP", 1),
        CONTENT_VIEW_V1("CONTENT_VIEW", 1);

        private final String eventName;
        private final int eventVersion;

        private AppEventVersion(String eventName, int eventVersion) {
            this.eventName = eventName;
            this.eventVersion = eventVersion;
        }

        public String getEventName() {
            return eventName;
        }

        public int getEventVersion() {
            return eventVersion;
        }
    }
}
