/*
 * Injects the EventBus into a BrowseListFragment. The Provider is held from construction, and each
 * injectMembers call stores whatever Provider.get() returns in the fragment's eventBus field. A
 * null target is rejected with a NullPointerException before anything is written.
 */
package com.telnerex.mobile.edge.fragment;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("unused")
public final class BrowseListFragment_MembersInjector implements MembersInjector<BrowseListFragment> {
  private final Provider<EventBus> eventBus;

  public BrowseListFragment_MembersInjector(Provider<EventBus> eventBus) {
    assert eventBus != null;
    this.eventBus = eventBus;
  }

  public static MembersInjector<BrowseListFragment> create(Provider<EventBus> eventBus) {
    return new BrowseListFragment_MembersInjector(eventBus);
  }

  @Override
  public void injectMembers(BrowseListFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.eventBus = eventBus.get();
  }
}
