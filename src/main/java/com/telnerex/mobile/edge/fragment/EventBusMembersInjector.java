/*
 * Dagger member injection for UploadFragment: create wraps the constructor, and each injectMembers
 * call asks the EventBus provider for a value and assigns it to the fragment's eventBus field,
 * rejecting a null fragment with NullPointerException first.
 */
package com.telnerex.mobile.edge.fragment;

import org.greenrobot.eventbus.EventBus;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class EventBusMembersInjector implements MembersInjector<UploadFragment> {
    private final Provider<EventBus> eventBusProvider;

    public EventBusMembersInjector(Provider<EventBus> eventBusProvider) {
        assert eventBusProvider != null;
        this.eventBusProvider = eventBusProvider;
    }

    public static MembersInjector<UploadFragment> create(Provider<EventBus> eventBusProvider) {
        return new EventBusMembersInjector(eventBusProvider);
    }

    @Override
    public void injectMembers(UploadFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.eventBus = eventBusProvider.get();
    }
}
