/*
 * Adapts EventBusModule to Dagger's Factory: each get asks the module for a new EventBus and
 * throws NullPointerException if the module returns null.
 */
package com.telnerex.mobile.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.greenrobot.eventbus.EventBus;

public final class EventBusModuleProvideEventBusFactory implements Factory<EventBus> {
  private final EventBusModule module;

  public EventBusModuleProvideEventBusFactory(EventBusModule module) {
    assert module != null;
    this.module = module;
  }

  /**
   * Not memoized; the single shared bus comes from the DoubleCheck wrapper applied in
   * DaggerAppComponent.
   */
  @Override
  public EventBus get() {
    return provideEventBus();
  }

  public EventBus provideEventBus() {
    return Preconditions.checkNotNull(
        module.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventBus> create(EventBusModule module) {
    return new EventBusModuleProvideEventBusFactory(module);
  }
}
