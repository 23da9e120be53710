/*
 * Shows a preview of one backup item as HTML, as an image, or as a "no preview" panel with an
 * optional download button. newInstance packs the item and its flags into the arguments bundle and
 * onCreate unpacks them. onCreateView inflates the layout, sets up the web view and starts
 * PreviewLoadTask on the thread pool. The task picks a loader by file type in the background, then
 * on the UI thread shows one of the three views and hides the loading bar. onActivityCreated later
 * routes taps on the image to the host activity; it uses imageView and noPreviewLayout as
 * onCreateView found them.
 */
package com.telnerex.mobile.edge.activity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.browse.PreviewLoader;
import com.telnerex.mobile.base.browse.PreviewLoader.PreviewResult;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.ui.TouchImageView;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.preferences.util.LicenseUtils;

public class BrowseItemPreviewFragment extends SlidingMenuFragment {

    /**
     * Static, so every instance of this fragment shares one value, and each onCreate replaces it
     * with the current session.
     */
    private static ViewOptions sharedCache;
    private Button downloadButton;
    private ViewOptions cache;
    public BackupItem browseItem;
    private int itemPosition;
    private int totalItems;
    private boolean viewVersions = false;
    private boolean fromFavorites;
    private boolean browseFromFavorites;
    private boolean splitView = false;
    private boolean downloadHidden = false;
    private WebView webView;
    private RelativeLayout noPreviewLayout;
    private ImageView previewFileIcon;
    private TouchImageView imageView;
    /**
     * Handle of the running preview load. Cancelling it before a new load starts means
     * onPostExecute of the older task does not run, so its result cannot overwrite the newer one.
     */
    private AsyncTask previewTask;
    private ProgressBar loadingBar;
    private boolean fromEdgeDrive;
    private boolean downloadCapabilitySet;


    /**
     * Values travel in the arguments Bundle so they survive the system re-creating the fragment.
     * The keys must match those read in onCreate exactly, including "browse_item_postion".
     * favoriteLaunch is stored as "browse_from_favorites" and boolVersions as "view_versions".
     */
    public static BrowseItemPreviewFragment newInstance(BackupItem browseItem, int totalItems, int itemPosition, boolean splitView, boolean boolVersions, boolean favoriteLaunch, boolean fromEdgeDrive, boolean downloadCapabilitySet) {

        BrowseItemPreviewFragment fragment = new BrowseItemPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("browse_item_id", browseItem);
        bundle.putInt("browse_item_postion", itemPosition);
        bundle.putInt("browse_item_total", totalItems);
        bundle.putBoolean("split_view", splitView);
        bundle.putBoolean("browse_from_favorites", favoriteLaunch);
        bundle.putBoolean("view_versions", boolVersions);
        bundle.putBoolean("is_from_edge_drive", fromEdgeDrive);
        bundle.putBoolean("is_download_capability_set", downloadCapabilitySet);

        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Item, position, total, split view and the two capability flags are read only when the
        // item key is present; otherwise they keep their field defaults.
        if (getArguments().containsKey("browse_item_id")) {
            this.browseItem = (BackupItem) getArguments().getParcelable("browse_item_id");
            itemPosition = getArguments().getInt("browse_item_postion");
            totalItems = getArguments().getInt("browse_item_total");
            splitView = getArguments().getBoolean("split_view", false);
            fromEdgeDrive = getArguments().getBoolean("is_from_edge_drive", false);
            downloadCapabilitySet = getArguments().getBoolean("is_download_capability_set", false);
        }

        // These flags are read whether or not the item key exists, and each falls back to false
        // when absent.
        fromFavorites = getArguments().getBoolean("from_favorites", false);

        browseFromFavorites = getArguments().getBoolean("browse_from_favorites", false);
        viewVersions = getArguments().getBoolean("view_versions", false);

        sharedCache = LoginHandler.getCurrentSession(getActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Tap wiring applies only when the host is BrowseItemPreviewActivity. The activity gets
        // clicks on the image and on the no-preview panel only if it implements OnClickListener
        // and the license check passes.
        if (getActivity() instanceof BrowseItemPreviewActivity) {

            if (View.OnClickListener.class.isInstance(getActivity())) {

                if (LicenseUtils.isLicensed()) {
                    imageView.setOnClickListener((View.OnClickListener) getActivity());
                    noPreviewLayout.setOnClickListener((View.OnClickListener) getActivity());
                }

            }

            final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    imageView.performClick();
                    return super.onSingleTapConfirmed(event);
                }
            });

            // Each touch event goes to the detector first. Whenever the detector reports the event
            // handled, the image view's own onTouchEvent is skipped for that event.
            imageView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, final MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });


        }
    }



    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_browseitem_preview, container, false);

        cache = LoginHandler.getCurrentSession(getActivity());

        // With no item, nothing is looked up or wired and the bare inflated layout is returned.
        if (browseItem != null) {

            loadingBar = (ProgressBar) rootView.findViewById(R.id.previewLoading);
            webView = (WebView) rootView.findViewById(R.id.previewWebView);

            imageView = (TouchImageView) rootView.findViewById(R.id.previewImageView);

            // A scale of 0 leaves the first zoom to the WebView. Together with the wide viewport
            // and overview mode set below, a page opens zoomed out to fit its width.
            webView.setInitialScale(0);

            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setScrollbarFadingEnabled(false);
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            noPreviewLayout = (RelativeLayout) rootView.findViewById(R.id.noPreviewRelativeLayout);
            previewFileIcon = (ImageView) noPreviewLayout.findViewById(R.id.previewFile);

            // Starting state: only the loading bar shows until showPreview picks a view.
            noPreviewLayout.setVisibility(View.GONE);

            loadingBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            if (previewTask != null) {
                previewTask.cancel(true);
            }

            // The thread pool executor keeps this load from queueing behind other AsyncTasks on
            // the default serial executor. The single null Void is passed through to loadPreview.
            previewTask = new PreviewLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});

            downloadButton = (Button) rootView.findViewById(R.id.noPreviewDownload);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap starts a new download task for the current browseItem.
                    DownloadSingleFileTask task = new DownloadSingleFileTask(getActivity(), browseItem, true, false, true);
                    task.execute();

                }
            });

            // This is the initial state only. When no preview can be shown,
            // updatePreviewVisibility replaces it based on downloadCapabilitySet.
            if (downloadHidden) {
                downloadButton.setVisibility(View.GONE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    /**
     * Raw AsyncTask. doInBackground runs loadPreview off the UI thread and onPostExecute passes
     * the result to showPreview on the UI thread.
     */
    private class PreviewLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPreview((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPreview((PreviewResult) result);
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Audio and video files return null, and showPreview treats null as "no preview". Image
         * files use the cached preview loader; any other type gets an HTML preview, with this task
         * passed to the loader. An exception is printed and leaves null, so a failed load also
         * ends on the no-preview panel.
         */
        protected PreviewResult loadPreview(Void... params) {

            PreviewResult previewResult = null;
            try {

                if (CVUtilMethods.getFileType(browseItem.getPath()) == UploadTask.MediaType.AUDIO || CVUtilMethods.getFileType(browseItem.getPath()) == UploadTask.MediaType.VIDEO) {
                    return previewResult;
                } else if (CVUtilMethods.isImageFile(browseItem.getPath())) {
                    PreviewLoader loader = new PreviewLoader();

                    previewResult = loader.loadCachedPreview(browseItem, getActivity());
                } else {
                    PreviewLoader loader = new PreviewLoader();
                    previewResult = loader.loadHtmlPreview(browseItem, getActivity(),this);

                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return previewResult;

        }

        /**
         * The type of the content picks the view. A String is loaded into the web view as HTML. A
         * Drawable goes into the image view with a fade-in. Anything else, or a null result, shows
         * the no-preview panel. Every path ends by hiding the loading bar.
         */
        protected void showPreview(PreviewResult result) {

            if (result != null) {
                webView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                if (result.getContent() instanceof String) {
                    String data = (String) result.getContent();

                    Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setFillAfter(true);
                    fadeIn.setStartOffset(0);
                    fadeIn.setDuration(500);

                    webView.setVisibility(View.VISIBLE);
                    // The string is treated as UTF-8 "text/html", with no base URL and no history
                    // URL.
                    webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                    noPreviewLayout.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                } else if (result.getContent() != null && result.getContent() instanceof Drawable) {
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setFillAfter(true);
                    fadeIn.setStartOffset(0);
                    fadeIn.setDuration(500);

                    // The image fades from alpha 0 to 1 over 500 ms, slowing toward the end.
                    // fillAfter keeps it fully opaque once the animation finishes.
                    imageView.startAnimation(fadeIn);
                    imageView.setImageDrawable((Drawable) result.getContent());
                    webView.setVisibility(View.GONE);
                    noPreviewLayout.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setFillAfter(true);
                    fadeIn.setStartOffset(0);
                    fadeIn.setDuration(500);

                    webView.setVisibility(View.GONE);
                    noPreviewLayout.setVisibility(View.VISIBLE);
                    // Called after the panel is made visible, so the file icon and download button
                    // follow downloadCapabilitySet rather than downloadHidden.
                    updatePreviewVisibility();
                    imageView.setVisibility(View.GONE);
                }
            } else { //content result is null

                noPreviewLayout.setVisibility(View.VISIBLE);
                updatePreviewVisibility();

                webView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            }

            loadingBar.setVisibility(View.GONE);

        }
    }

    /**
     * With the capability flag set, both the file icon and the download button show; without it,
     * both are GONE. This needs the views that onCreateView looked up.
     */
    private void updatePreviewVisibility() {

        if (downloadCapabilitySet) {
            previewFileIcon.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            previewFileIcon.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
