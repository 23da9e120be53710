/*
 * A Dagger members injector that fills WifiReceiver's eventBus field from a provider. create
 * builds one, and injectMembers assigns the provider's EventBus to a receiver each time it is
 * called.
 */
package com.telnerex.mobile.edge.receiver;

import org.greenrobot.eventbus.EventBus;

public final class WifiReceiverMembersInjector
        implements dagger.MembersInjector<WifiReceiver> {

    private final javax.inject.Provider<EventBus> eventBusProvider;

    public WifiReceiverMembersInjector(
            javax.inject.Provider<EventBus> eventBusProvider) {
        // The assert is checked only when assertions are enabled, which is not the default on
        // Android.
        assert eventBusProvider != null;
        this.eventBusProvider = eventBusProvider;
    }

    public static dagger.MembersInjector<WifiReceiver> create(
            javax.inject.Provider<EventBus> eventBusProvider) {
        return new WifiReceiverMembersInjector(eventBusProvider);
    }

    @Override
    public void injectMembers(WifiReceiver instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Whether each call returns the same EventBus depends on how the provider is bound.
        instance.eventBus = eventBusProvider.get();
    }
}
