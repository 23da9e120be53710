/*
 * Supplies a BrowseFragment3 with its EventBus: injectMembers asks the stored provider for a bus
 * and writes it into the fragment's eventBus field.
 */
package com.telnerex.mobile.edge.fragment;

import org.greenrobot.eventbus.EventBus;

public final class BrowseFragment3Injector
        implements dagger.MembersInjector<BrowseFragment3> {
  private final javax.inject.Provider<EventBus> eventBusProvider;

  public BrowseFragment3Injector(javax.inject.Provider<EventBus> eventBusProvider) {
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static dagger.MembersInjector<BrowseFragment3> create(javax.inject.Provider<EventBus> eventBusProvider) {
    return new BrowseFragment3Injector(eventBusProvider);  }

  @Override
  public void injectMembers(BrowseFragment3 instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    } else {
      // The provider is asked again on every call, so whether fragments share one bus depends on
      // how the provider was bound.
      instance.eventBus = eventBusProvider.get();
    }  }
}
