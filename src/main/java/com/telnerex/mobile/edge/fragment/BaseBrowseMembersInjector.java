/*
 * Dagger member injection for BrowseItemBaseFragment: create wraps the constructor, and each
 * injectMembers call takes a value from the EventBus provider and writes it into the fragment's
 * eventBus field. A null fragment is rejected with NullPointerException before the provider is
 * asked.
 */
package com.telnerex.mobile.edge.fragment;

import org.greenrobot.eventbus.EventBus;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BaseBrowseMembersInjector implements MembersInjector<BrowseItemBaseFragment> {
    private final Provider<EventBus> eventBusProvider;

    public BaseBrowseMembersInjector(Provider<EventBus> eventBusProvider) {
        assert eventBusProvider != null;
        this.eventBusProvider = eventBusProvider;
    }

    public static MembersInjector<BrowseItemBaseFragment> create(Provider<EventBus> eventBusProvider) {
        return new BaseBrowseMembersInjector(eventBusProvider);
    }

    @Override
    public void injectMembers(BrowseItemBaseFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.eventBus = eventBusProvider.get();
    }
}
