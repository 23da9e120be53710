package com.telnerex.mobile.edge.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.ui.TouchImageView;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;

/**
 * Display image in full screen and contains options to download file incase of
 * any error to fetch image
 */

public class PreviewFragment2 extends Fragment {
    private static final String TAG = PreviewFragment2.class.getSimpleName();
    private TouchImageView imageView; // image view to show the preview image
    private ProgressBar progressBar;
    private RelativeLayout noPreviewLayout; // layout which is visible download button and text
    // is the error to fetch image
    private Button downloadButton;

    /**
     * factory method to initialize and return the preview image fragment
     *
     * @return {@link PreviewFragment2}
     */
    public static PreviewFragment2 newInstance(BackupItem item) {
        // The item is stored under "browse_model", the key onViewCreated reads it back with.
        PreviewFragment2 PreviewFragment2 = new PreviewFragment2();
        Bundle bundle = new Bundle();
        bundle.putParcelable("browse_model", item);
        PreviewFragment2.setArguments(bundle);
        return PreviewFragment2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // touch image view to show the image
        imageView = (TouchImageView) view.findViewById(R.id.previewImageView);
        // The hosting activity must implement View.OnClickListener, or these casts throw
        // ClassCastException.
        imageView.setOnClickListener((View.OnClickListener) getActivity());
        progressBar = (ProgressBar) view.findViewById(R.id.previewLoading);
        // layout shown when download needed or some other problem to fetch the
        // image
        noPreviewLayout = (RelativeLayout) view
                .findViewById(R.id.noPreviewRelativeLayout);
        noPreviewLayout
                .setOnClickListener((View.OnClickListener) getActivity());
        // download button in the layout which is visible when there is problem
        // to fetching the image
        downloadButton = (Button) noPreviewLayout
                .findViewById(R.id.noPreviewDownload);
        // load the image

        final BackupItem item = getArguments().getParcelable("browse_model");
        // The same item is used for the preview and for the download button's fallback.
        loadImage(item);
        // set the click listener for download button
        downloadButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DownloadSingleFileTask downloadTask = new DownloadSingleFileTask(
                                getActivity(), item, true, false, true);
                        downloadTask.execute();
                    }
                });
    }

    private void loadImage(final BackupItem item) {

        Log.d(TAG, "loading image view");
        // build the thumbnail url
        ViewOptions options = CurrentUserCache.getCurrentUser();
        String url = RequestBuilder.buildThumbnailUrl(item, options);


        // add the authentication headers to the image request
        com.bumptech.glide.load.model.LazyHeaders.Builder headers = new com.bumptech.glide.load.model.LazyHeaders.Builder();
        headers.addHeader("Cookie2", options.getUrl())
                .addHeader("Authtoken", options.getUrl())
                .addHeader("Console-Type", "Android")
                .addHeader("User-Name", options.getColor());
        // Authsharetoken is only sent when the item's extension is non-empty.
        if(item.extension != null && item.extension.length() > 0) {
            headers.addHeader("Authsharetoken", item.extension);
        }
        com.bumptech.glide.load.model.GlideUrl mGlideUrl = new com.bumptech.glide.load.model.GlideUrl(url, headers.build());
        // load the image
        Glide.with(this)
                .load(mGlideUrl)
                .fallback(R.drawable.ic_image_black)
                .placeholder(R.drawable.ic_image_black)
                .listener(new com.bumptech.glide.request.RequestListener<com.bumptech.glide.load.model.GlideUrl, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, com.bumptech.glide.load.model.GlideUrl model,
                                     com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                     boolean isFirstResource) {
                        Log.e(TAG,
                                "Exception while fetching the image from network");
                        // On failure the spinner and image view are hidden and the download layout
                        // is shown instead.
                        progressBar.setVisibility(View.GONE);
                        // hide the image view and show the relative layout
                        noPreviewLayout.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                                     com.bumptech.glide.load.model.GlideUrl model,
                                     com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                     boolean isFromMemoryCache, boolean isFirstResource) {
                        Log.d(TAG, "Image fetched successfully");
                        // On success only the spinner is hidden; the image view stays visible and
                        // the download layout stays hidden.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(imageView);
    }

}
