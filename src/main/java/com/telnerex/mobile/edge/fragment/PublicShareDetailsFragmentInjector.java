/*
 * Supplies a PublicShareDetailsFragment with its EventBus: create or the constructor stores a
 * provider, and each injectMembers call fetches a bus from it and assigns the fragment's eventBus
 * field.
 */
package com.telnerex.mobile.edge.fragment;

import org.greenrobot.eventbus.EventBus;

public final class PublicShareDetailsFragmentInjector
        implements dagger.MembersInjector<PublicShareDetailsFragment> {
  private final javax.inject.Provider<EventBus> eventBusProvider;

  public PublicShareDetailsFragmentInjector(javax.inject.Provider<EventBus> eventBusProvider) {
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static dagger.MembersInjector<PublicShareDetailsFragment> create(javax.inject.Provider<EventBus> eventBusProvider) {
    return new PublicShareDetailsFragmentInjector(eventBusProvider);  }

  @Override
  public void injectMembers(PublicShareDetailsFragment instance) {
    // A null fragment is rejected with NullPointerException before the provider is asked for
    // anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    } else {
      instance.eventBus = eventBusProvider.get();
    }  }
}
