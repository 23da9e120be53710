/*
 * Declares the injection entry points: one inject overload per screen, service, receiver or task
 * whose fields the component fills. DaggerAppComponent implements it by passing each overload to a
 * members injector built from a single shared EventBus provider, so every object injected through
 * one component instance receives the same bus.
 */
package com.telnerex.mobile.injection;

import com.telnerex.mobile.edge.activity.BrowseItemListFragment;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.BrowsePagerFragment;
import com.telnerex.mobile.edge.activity.task.FetchLatestMediaTask;
import com.telnerex.mobile.edge.fragment.BrowseListFragment;
import com.telnerex.mobile.edge.fragment.ShareListFragment;
import com.telnerex.mobile.edge.fragment.ShareNewUsersFragment;
import com.telnerex.mobile.edge.fragment.SharedByMeFragment;
import com.telnerex.mobile.edge.fragment.UploadFragment;
import com.telnerex.mobile.edge.fragment.BrowseItemBaseFragment;
import com.telnerex.mobile.edge.fragment.DownloadsFragment;
import com.telnerex.mobile.edge.fragment.BrowseItemFragment;
import com.telnerex.mobile.edge.fragment.LeftSlideFragment;
import com.telnerex.mobile.edge.fragment.PublicShareDetailsFragment;
import com.telnerex.mobile.edge.fragment.BrowseFragment3;
import com.telnerex.mobile.edge.receiver.WifiReceiver;
import com.telnerex.mobile.edge.service.DownloadService;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;

/**
 * Callers get an instance from DaggerAppComponent.builder().build() and call inject on an object
 * before that object uses its injected fields.
 */
public interface AppComponent {

    /**
     * Java picks the overload from the argument's compile-time type, so a reference declared as a
     * type that has its own overload reaches that type's injector, not one for its runtime
     * subclass.
     */
    void inject(BrowsePagerFragment browsePagerFragment);

    void inject(BrowseItemListFragment browseItemListFragment);

    void inject(UploadServiceUsedForAutoUpload uploadService);

    void inject(DownloadService downloadService);

    void inject(WifiReceiver wifiReceiver);

    void inject(BrowseFragment3 browseFragment3);

    void inject(LandingPageListActivity activity);

    void inject(BrowseListFragment browseListFragment);

    void inject(DownloadsFragment downloadsFragment);

    void inject(LeftSlideFragment leftSlideFragment);

    void inject(BrowseItemBaseFragment browseItemBaseFragment);

    void inject(BrowseItemFragment list);

    void inject(FetchLatestMediaTask task);

    void inject(ShareListFragment shareListFragment);

    void inject(PublicShareDetailsFragment publicShareDetailsFragment);

    void inject(UploadFragment uploadFragment);

    void inject(SharedByMeFragment sharedByMeFragment);

    void inject(ShareNewUsersFragment shareNewUsersFragment);
}
