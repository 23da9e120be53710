/*
 * Builds an EventBus that neither logs nor posts anything when an event has no subscriber.
 */
package com.telnerex.mobile.injection.module;

import org.greenrobot.eventbus.EventBus;

public class EventBusModule {

    public EventBus provideEventBus() {
        return EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();
    }
}
