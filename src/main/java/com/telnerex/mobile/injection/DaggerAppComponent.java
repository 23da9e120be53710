/*
 * Wires the component: the private constructor runs initialize, which wraps the EventBus factory
 * in DoubleCheck so it yields one bus per component, then builds one members injector per target
 * type from that provider. Each inject method hands its argument to the matching injector field.
 * Instances come only through builder().build(), which supplies a default EventBusModule when none
 * is set. Because the memoized provider belongs to the instance, two separately built components
 * hold two different buses, and objects injected by one do not share events with objects injected
 * by the other.
 */
package com.telnerex.mobile.injection;

import com.telnerex.mobile.edge.activity.BrowseItemListFragment;
import com.telnerex.mobile.edge.activity.BrowseItemListFragmentMembersInjector;
import com.telnerex.mobile.edge.activity.BrowsePagerFragment;
import com.telnerex.mobile.edge.activity.BrowsePagerFragmentMembersInjector;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.LandingPageListMembersInjector;
import com.telnerex.mobile.edge.activity.task.FetchLatestMediaTask;
import com.telnerex.mobile.edge.activity.task.FetchLatestMediaTask_MembersInjector;
import com.telnerex.mobile.edge.fragment.BaseBrowseMembersInjector;
import com.telnerex.mobile.edge.fragment.BrowseItemBaseFragment;
import com.telnerex.mobile.edge.fragment.BrowseListFragment;
import com.telnerex.mobile.edge.fragment.BrowseFragment3;
import com.telnerex.mobile.edge.fragment.DownloadsFragment;
import com.telnerex.mobile.edge.fragment.BrowseListFragment_MembersInjector;
import com.telnerex.mobile.edge.fragment.ShareListFragment_MembersInjector;
import com.telnerex.mobile.edge.fragment.ShareNewUsersFragment_MembersInjector;
import com.telnerex.mobile.edge.fragment.EventBusMembersInjector;
import com.telnerex.mobile.edge.fragment.ShareListFragment;
import com.telnerex.mobile.edge.fragment.ShareNewUsersFragment;
import com.telnerex.mobile.edge.fragment.SharedByMeFragment;
import com.telnerex.mobile.edge.fragment.SharedByMeFragmentInjector;
import com.telnerex.mobile.edge.fragment.UploadFragment;
import com.telnerex.mobile.edge.fragment.JEventBusMembersInjector;
import com.telnerex.mobile.edge.fragment.BrowseItemFragment;
import com.telnerex.mobile.edge.fragment.MEventBusMembersInjector;
import com.telnerex.mobile.edge.fragment.LeftSlideFragment;
import com.telnerex.mobile.edge.fragment.EventBusInjector;
import com.telnerex.mobile.edge.fragment.PublicShareDetailsFragment;
import com.telnerex.mobile.edge.fragment.PublicShareDetailsFragmentInjector;
import com.telnerex.mobile.edge.fragment.BrowseFragment3Injector;
import com.telnerex.mobile.edge.receiver.WifiReceiver;
import com.telnerex.mobile.edge.receiver.WifiReceiverMembersInjector;
import com.telnerex.mobile.edge.service.DownloadService;
import com.telnerex.mobile.edge.service.DownloadServiceMembersInjector;
import com.telnerex.mobile.edge.service.UploadServiceMembersInjector;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
import com.telnerex.mobile.injection.module.EventBusModule;
import com.telnerex.mobile.injection.module.EventBusModuleProvideEventBusFactory;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import org.greenrobot.eventbus.EventBus;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Memoized provider: the first get builds the bus through the module, and later gets return that
   * same object, including when several threads make the first call at once.
   */
  private Provider<EventBus> eventBusProvider;

  /**
   * Each injector field is assigned once in initialize and read only by the inject overload for
   * its type; the pairing of target type to injector class is set there, not by the field name, so
   * activityInjector serves BrowsePagerFragment.
   */
  private MembersInjector<BrowseItemBaseFragment> fragmentInjector;

  private MembersInjector<BrowsePagerFragment> activityInjector;

  private MembersInjector<BrowseItemListFragment> browseItemListFragmentInjector;

  private MembersInjector<UploadServiceUsedForAutoUpload> uploadServiceInjector;

  private MembersInjector<DownloadService> downloadServiceInjector;

  private MembersInjector<WifiReceiver> wifiReceiverInjector;

  private MembersInjector<BrowseFragment3> browseFragment3Injector;

  private MembersInjector<LandingPageListActivity> landingPageActivityInjector;

  private MembersInjector<BrowseListFragment> browseListFragmentInjector;

  private MembersInjector<DownloadsFragment> downloadsFragmentInjector;

  private MembersInjector<LeftSlideFragment> leftSlideFragmentInjector;

  private MembersInjector<BrowseItemFragment> itemListFragmentInjector;

  private MembersInjector<FetchLatestMediaTask> fetchLatestMediaTaskInjector;

  private MembersInjector<ShareListFragment> shareListFragmentInjector;

  private MembersInjector<PublicShareDetailsFragment> publicShareDetailsFragmentInjector;

  private MembersInjector<UploadFragment> uploadFragmentInjector;

  private MembersInjector<SharedByMeFragment> sharedByMeFragmentInjector;

  private MembersInjector<ShareNewUsersFragment> shareNewUsersFragmentInjector;

  /**
   * Private so that the builder is the only path in, and the builder makes sure a module is
   * present before initialize reads it.
   */
  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  /**
   * Entry point for callers; the returned builder starts with no module set.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * The eventBusProvider assignment must come first: every create call below receives it, and
   * moving it later would pass null into those injectors.
   */
  private void initialize(final Builder builder) {

    // DoubleCheck turns the factory, which builds a new bus on each get, into a single-instance
    // provider scoped to this component.
    this.eventBusProvider = DoubleCheck.provider(EventBusModuleProvideEventBusFactory.create(builder.eventBusModule));

    this.fragmentInjector =
        BaseBrowseMembersInjector.create(eventBusProvider);

    this.activityInjector =
        BrowsePagerFragmentMembersInjector.create(eventBusProvider);

    this.browseItemListFragmentInjector =
        BrowseItemListFragmentMembersInjector.create(eventBusProvider);

    this.uploadServiceInjector =
        UploadServiceMembersInjector.create(eventBusProvider);

    this.downloadServiceInjector =
        DownloadServiceMembersInjector.create(eventBusProvider);

    this.wifiReceiverInjector =
        WifiReceiverMembersInjector.create(eventBusProvider);

    this.browseFragment3Injector =
        BrowseFragment3Injector.create(eventBusProvider);

    this.landingPageActivityInjector =
        LandingPageListMembersInjector.create(eventBusProvider);

    this.browseListFragmentInjector =
        BrowseListFragment_MembersInjector.create(eventBusProvider);

    this.downloadsFragmentInjector =
        JEventBusMembersInjector.create(eventBusProvider);

    this.leftSlideFragmentInjector =
        EventBusInjector.create(eventBusProvider);

    this.itemListFragmentInjector =
        MEventBusMembersInjector.create(eventBusProvider);

    this.fetchLatestMediaTaskInjector =
        FetchLatestMediaTask_MembersInjector.create(eventBusProvider);

    this.shareListFragmentInjector =
        ShareListFragment_MembersInjector.create(eventBusProvider);

    this.publicShareDetailsFragmentInjector =
        PublicShareDetailsFragmentInjector.create(eventBusProvider);

    this.uploadFragmentInjector =
        EventBusMembersInjector.create(eventBusProvider);

    this.sharedByMeFragmentInjector =
        SharedByMeFragmentInjector.create(eventBusProvider);

    this.shareNewUsersFragmentInjector =
        ShareNewUsersFragment_MembersInjector.create(eventBusProvider);
  }

  /**
   * Every inject overload follows this pattern, one call to the injector built for that parameter
   * type and nothing else, so a new target type needs a field, an assignment in initialize, an
   * interface method and an overload here.
   */
  @Override
  public void inject(BrowseItemBaseFragment fragment) {
    fragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(BrowsePagerFragment fragment) {
    activityInjector.injectMembers(fragment);
  }

  @Override
  public void inject(BrowseItemListFragment fragment) {
    browseItemListFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(DownloadsFragment fragment) {
    downloadsFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(BrowseItemFragment fragment) {
    itemListFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(LeftSlideFragment fragment) {
    leftSlideFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(PublicShareDetailsFragment fragment) {
    publicShareDetailsFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(BrowseFragment3 fragment) {
    browseFragment3Injector.injectMembers(fragment);
  }

  @Override
  public void inject(SharedByMeFragment fragment) {
    sharedByMeFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(BrowseListFragment fragment) {
    browseListFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ShareListFragment fragment) {
    shareListFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ShareNewUsersFragment fragment) {
    shareNewUsersFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(UploadFragment fragment) {
    uploadFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(LandingPageListActivity activity) {
    landingPageActivityInjector.injectMembers(activity);
  }

  @Override
  public void inject(UploadServiceUsedForAutoUpload uploadService) {
    // Services and the receiver share the bus with the fragments, so events posted from a service
    // can reach subscribed fragments when both were injected through the same component.
    uploadServiceInjector.injectMembers(uploadService);
  }

  @Override
  public void inject(DownloadService downloadService) {
    downloadServiceInjector.injectMembers(downloadService);
  }

  @Override
  public void inject(WifiReceiver wifiReceiver) {
    wifiReceiverInjector.injectMembers(wifiReceiver);
  }

  @Override
  public void inject(FetchLatestMediaTask task) {
    // The task is injected the same way as the UI classes and so receives the same bus as
    // everything else injected through this component.
    fetchLatestMediaTaskInjector.injectMembers(task);
  }

  /**
   * Only build assigns eventBusModule, so each builder supplies its own new EventBusModule.
   */
  public static final class Builder {
    private EventBusModule eventBusModule;

    private Builder() {}

    /**
     * Each call creates a separate component and with it a separate EventBus; calling build twice
     * on one builder reuses the module but still yields two buses, since each component wraps its
     * own DoubleCheck.
     */
    public AppComponent build() {
      if (eventBusModule == null) {
        this.eventBusModule = new EventBusModule();
      }
      return new DaggerAppComponent(this);
    }
  }
}
