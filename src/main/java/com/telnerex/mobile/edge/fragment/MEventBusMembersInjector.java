package com.telnerex.mobile.edge.fragment;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

/**
 * Sets eventBus on BrowseItemFragment by direct field write, so that field must stay
 * non-private and visible from this package.
 */
public final class MEventBusMembersInjector
    implements MembersInjector<BrowseItemFragment> {
  private final Provider<EventBus> eventBusProvider;

  public MEventBusMembersInjector(Provider<EventBus> eventBusProvider) {
    // Checked only when assertions are enabled. Otherwise a null provider fails at get() in
    // injectMembers.
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<BrowseItemFragment> create(
      Provider<EventBus> eventBusProvider) {
    return new MEventBusMembersInjector(eventBusProvider);
  }

  @Override
  public void injectMembers(BrowseItemFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call takes whatever instance the provider returns at that moment.
    instance.eventBus = eventBusProvider.get();
  }
}
