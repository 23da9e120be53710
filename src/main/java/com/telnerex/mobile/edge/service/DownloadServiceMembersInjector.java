/*
 * Dagger members injector that sets the eventBus field of a DownloadService; create wraps the
 * constructor, and each injectMembers call takes its value from the provider at that moment.
 */
package com.telnerex.mobile.edge.service;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class DownloadServiceMembersInjector implements MembersInjector<DownloadService> {
  private final Provider<EventBus> eventBusProvider;

  public DownloadServiceMembersInjector(Provider<EventBus> eventBusProvider) {
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<DownloadService> create(Provider<EventBus> eventBusProvider) {
    return new DownloadServiceMembersInjector(eventBusProvider);
  }

  @Override
  public void injectMembers(DownloadService instance) {
    // A null target is rejected here, before the provider is ever asked for an EventBus.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is queried on every injection, so whether services share one EventBus depends
    // on how that provider was bound.
    instance.eventBus = eventBusProvider.get();
  }
}
