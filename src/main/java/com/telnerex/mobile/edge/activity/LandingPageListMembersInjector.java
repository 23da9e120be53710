/*
 * Dagger members injector for LandingPageListActivity. Each call to injectMembers sets the
 * activity's eventBus field from the provider.
 */
package com.telnerex.mobile.edge.activity;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class LandingPageListMembersInjector implements MembersInjector<LandingPageListActivity> {
  private final Provider<EventBus> eventBusProvider;

  public LandingPageListMembersInjector(Provider<EventBus> eventBusProvider) {
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<LandingPageListActivity> create(
      Provider<EventBus> eventBusProvider) {
    return new LandingPageListMembersInjector(eventBusProvider);
  }

  @Override
  public void injectMembers(LandingPageListActivity instance) {
    // A null instance throws NullPointerException before the provider is asked for an EventBus.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.eventBus = eventBusProvider.get();
  }

}
