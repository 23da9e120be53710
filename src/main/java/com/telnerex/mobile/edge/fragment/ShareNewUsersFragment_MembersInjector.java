/*
 * Injects the EventBus into a ShareNewUsersFragment. It keeps the given Provider, and each
 * injectMembers call writes the value the Provider returns into the fragment's eventBus field. A
 * null target is rejected with a NullPointerException before any assignment.
 */
package com.telnerex.mobile.edge.fragment;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("unused")
public final class ShareNewUsersFragment_MembersInjector implements MembersInjector<ShareNewUsersFragment> {
  private final Provider<EventBus> eventBus;

  public ShareNewUsersFragment_MembersInjector(Provider<EventBus> eventBus) {
    assert eventBus != null;
    this.eventBus = eventBus;
  }

  public static MembersInjector<ShareNewUsersFragment> create(Provider<EventBus> eventBus) {
    return new ShareNewUsersFragment_MembersInjector(eventBus);
  }

  @Override
  public void injectMembers(ShareNewUsersFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.eventBus = eventBus.get();
  }
}
