/*
 * Dagger members injector for BrowseItemListFragment. injectMembers fills the instance's eventBus
 * field from the provider given to the constructor or to create, and it throws
 * NullPointerException for a null instance.
 */
package com.telnerex.mobile.edge.activity;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class BrowseItemListFragmentMembersInjector
    implements MembersInjector<BrowseItemListFragment> {
  private final Provider<EventBus> eventBusProvider;

  public BrowseItemListFragmentMembersInjector(Provider<EventBus> eventBusProvider) {
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<BrowseItemListFragment> create(
      Provider<EventBus> eventBusProvider) {
    return new BrowseItemListFragmentMembersInjector(eventBusProvider);
  }

  @Override
  public void injectMembers(BrowseItemListFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() is called on every injection, so whether instances share one bus depends on the
    // provider's binding.
    instance.eventBus = eventBusProvider.get();
  }
}
