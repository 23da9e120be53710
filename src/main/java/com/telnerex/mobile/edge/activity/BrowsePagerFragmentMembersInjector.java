/*
 * Dagger members injector for BrowsePagerFragment. injectMembers sets the package-visible eventBus
 * field from the provider and throws NullPointerException for a null instance. The constructor
 * asserts that the provider is non-null, but that check runs only when Java assertions are
 * enabled.
 */
package com.telnerex.mobile.edge.activity;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class BrowsePagerFragmentMembersInjector
    implements MembersInjector<BrowsePagerFragment> {
  private final Provider<EventBus> eventBusProvider;

  public BrowsePagerFragmentMembersInjector(Provider<EventBus> eventBusProvider) {
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<BrowsePagerFragment> create(
      Provider<EventBus> eventBusProvider) {
    return new BrowsePagerFragmentMembersInjector(eventBusProvider);
  }

  @Override
  public void injectMembers(BrowsePagerFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.eventBus = eventBusProvider.get();
  }
}
