/*
 * Fills FetchLatestMediaTask's injected eventBus field from a held EventBus provider: create wraps
 * the provider in a new injector, and injectMembers assigns the bus to a given task, throwing
 * NullPointerException for a null instance.
 */
package com.telnerex.mobile.edge.activity.task;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class FetchLatestMediaTask_MembersInjector implements MembersInjector<FetchLatestMediaTask> {
    private final Provider<EventBus> eventBusProvider;

    public FetchLatestMediaTask_MembersInjector(Provider<EventBus> eventBusProvider) {
        assert eventBusProvider != null;
        this.eventBusProvider = eventBusProvider;
    }

    @Override
    public void injectMembers(FetchLatestMediaTask instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // A fresh get() is made for each injection, so the provider's scope decides whether
            // tasks share one bus.
            instance.eventBus = eventBusProvider.get();
        }
    }

    public static MembersInjector<FetchLatestMediaTask> create(Provider<EventBus> eventBusProvider) {
        return new FetchLatestMediaTask_MembersInjector(eventBusProvider);
    }
}
