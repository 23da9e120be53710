/*
 * Dagger member injector for SharedByMeFragment that fills the fragment's eventBus field from a
 * provider each time injectMembers runs; create is a static factory that wraps a provider.
 */
package com.telnerex.mobile.edge.fragment;

import dagger.MembersInjector;
import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

public final class SharedByMeFragmentInjector implements MembersInjector<SharedByMeFragment> {
    private final Provider<EventBus> eventBusProvider;

    public SharedByMeFragmentInjector(Provider<EventBus> eventBusProvider) {
        assert eventBusProvider != null;
        this.eventBusProvider = eventBusProvider;
    }

    public static MembersInjector<SharedByMeFragment> create(Provider<EventBus> eventBusProvider)
    {
        return new SharedByMeFragmentInjector(eventBusProvider);
    }

    @Override
    public void injectMembers(SharedByMeFragment fragment) {
        // A null fragment is rejected with a NullPointerException rather than skipped.
        if(fragment == null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        }

        fragment.eventBus = eventBusProvider.get();
    }
}
