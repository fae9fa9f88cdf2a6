/*
 * Declares where anonymous app events go: publish sends one event and may throw, and stop ends
 * delivery.
 */
package com.ixlatra.common.application.event;

import com.renrilin.protos.shared.application.event.AppEventStructure.AnonymousAppEvent;

/**
 * Where CpsAppEventPublisher sends its events.
 */
public interface IPublishEventStrategy {

    public void publish(AnonymousAppEvent event) throws Exception;

    public void stop();
}
