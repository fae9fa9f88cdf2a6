/*
 * Builds anonymous application events for session start, session stop and content view, and hands
 * them to an injected publishing strategy. Each builder sets the same header fields (the CPD app
 * code, the event name and version, the current time in milliseconds and the interaction id), then
 * appends its own positional values. The private publish method sends the event and returns it
 * either way.
 */
package com.ixlatra.common.application.event;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.app.event.AppEventConstant;
import com.ixlatra.common.app.event.AppEventConstant.AppCode;
import com.ixlatra.common.app.event.AppEventConstant.AppEventVersion;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.application.event.AppEventStructure.AnonymousAppEvent;
import com.renrilin.protos.shared.application.event.AppEventStructure.AnonymousAppEvent.Builder;
import com.renrilin.utils.Time;

public class CpsAppEventPublisher {

    private static final Logger log = LoggerFactory.getLogger(CpsAppEventPublisher.class);
    /**
     * Supplied once through the constructor; every publish and the stop call delegate to it.
     */
    private final IPublishEventStrategy publishStrategy;

    public CpsAppEventPublisher(final IPublishEventStrategy publishStrategy) {
        this.publishStrategy = publishStrategy;
    }

    public void stop() {
        this.publishStrategy.stop();
    }

    public AnonymousAppEvent publishSessionStart(final String interactionId, final String locale, final boolean manualLogin) {
        final AppEventVersion eventType = AppEventConstant.AppEventVersion.SESSION_START_V1;
        final Builder b = AnonymousAppEvent.newBuilder();
        b.setAppCode(AppCode.CPD.toString());
        b.setEventType(eventType.getEventName());
        b.setEventVersion(eventType.getEventVersion());
        b.setEventTimestamp(Time.getNowInMillis());
        b.setInteractionId(interactionId);
        // Values carry no keys, so their order (product version, build number, locale, login flag)
        // fixes their meaning within the event.
        b.addValue(CPVersion.getClientProductVersion());
        b.addValue(CPVersion.getBuildNumber());
        b.addValue(locale);
        // The flag is stored as the text "true" or "false".
        b.addValue(String.valueOf(manualLogin));
        return publish(b.build());
    }

    public AnonymousAppEvent publishSessionStop(final String interactionId) {
        final AppEventVersion eventType = AppEventConstant.AppEventVersion.SESSION_STOP_V1;
        final Builder b = AnonymousAppEvent.newBuilder();
        b.setAppCode(AppCode.CPD.toString());
        b.setEventType(eventType.getEventName());
        b.setEventVersion(eventType.getEventVersion());
        b.setEventTimestamp(Time.getNowInMillis());
        b.setInteractionId(interactionId);
        return publish(b.build());
    }

    public AnonymousAppEvent publishContentView(final String interactionId, final String contentName, final long renderTimeMs) {
        final AppEventVersion eventType = AppEventConstant.AppEventVersion.CONTENT_VIEW_V1;
        final Builder b = AnonymousAppEvent.newBuilder();
        b.setAppCode(AppCode.CPD.toString());
        b.setEventType(eventType.getEventName());
        b.setEventVersion(eventType.getEventVersion());
        b.setEventTimestamp(Time.getNowInMillis());
        b.setInteractionId(interactionId);
        b.addValue(contentName);
        // The duration is stored as a decimal string, so 250 becomes "250".
        b.addValue(String.valueOf(renderTimeMs));
        return publish(b.build());
    }

    /**
     * Exceptions from the strategy are logged as warnings, not rethrown, so callers get the built
     * event back even when sending fails.
     */
    private AnonymousAppEvent publish(final AnonymousAppEvent event) {
        try {
            this.publishStrategy.publish(event);
        } catch (final Exception e) {
            log.warn("Failed to publish an app event", e, event);
        }
        return event;
    }
}
