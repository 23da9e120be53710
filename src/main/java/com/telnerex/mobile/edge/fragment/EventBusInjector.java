/*
 * Dagger members injector that sets the eventBus field of a LeftSlideFragment from a provider,
 * calling get() once per injectMembers call; create is a static factory around the constructor.
 */
package com.telnerex.mobile.edge.fragment;

public final class EventBusInjector implements dagger.MembersInjector<LeftSlideFragment> {
  private final javax.inject.Provider<org.greenrobot.eventbus.EventBus> eventBusProvider;

  public EventBusInjector(javax.inject.Provider<org.greenrobot.eventbus.EventBus> eventBusProvider) {
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static dagger.MembersInjector<LeftSlideFragment> create(
      javax.inject.Provider<org.greenrobot.eventbus.EventBus> eventBusProvider) {
    return new EventBusInjector(eventBusProvider);
  }

  @Override
  public void injectMembers(LeftSlideFragment instance) {
    // A null instance is rejected with NullPointerException before the provider is asked for a
    // value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.eventBus = eventBusProvider.get();
  }
}
