/*
 * Injects the EventBus into a ShareListFragment. It holds a Provider from construction, and each
 * injectMembers call assigns the Provider's current value to the fragment's package-private
 * eventBus field. A null target is rejected with a NullPointerException.
 */
package com.telnerex.mobile.edge.fragment;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("unused")
public final class ShareListFragment_MembersInjector implements MembersInjector<ShareListFragment> {
  private final Provider<EventBus> eventBus;

  public ShareListFragment_MembersInjector(Provider<EventBus> eventBus) {
    assert eventBus != null;
    this.eventBus = eventBus;
  }

  public static MembersInjector<ShareListFragment> create(Provider<EventBus> eventBus) {
    return new ShareListFragment_MembersInjector(eventBus);
  }

  @Override
  public void injectMembers(ShareListFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.eventBus = eventBus.get();
  }
}
