/*
 * Dagger members injector that sets the eventBus field of an UploadServiceUsedForAutoUpload;
 * create wraps the constructor, and each injectMembers call takes its value from the provider at
 * that moment.
 */
package com.telnerex.mobile.edge.service;

import dagger.MembersInjector;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class UploadServiceMembersInjector implements MembersInjector<UploadServiceUsedForAutoUpload> {
  private final Provider<EventBus> eventBusProvider;

  public UploadServiceMembersInjector(Provider<EventBus> eventBusProvider) {
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<UploadServiceUsedForAutoUpload> create(Provider<EventBus> eventBusProvider) {
    return new UploadServiceMembersInjector(eventBusProvider);
  }

  @Override
  public void injectMembers(UploadServiceUsedForAutoUpload instance) {
    // A null target is rejected here, before the provider is ever asked for an EventBus.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is queried on every injection, so sharing of the EventBus depends on how that
    // provider was bound.
    instance.eventBus = eventBusProvider.get();
  }
}
