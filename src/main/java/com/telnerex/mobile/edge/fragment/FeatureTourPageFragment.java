/*
 * Shows one page of a feature tour with an image, a title and a message, plus a button that ends
 * the tour. newInstance stores the values in the fragment arguments, onCreate reads them back into
 * fields, and onCreateView fills the inflated layout from those fields. Because the values live in
 * the arguments, a page rebuilt by the system shows the same content.
 */
package com.telnerex.mobile.edge.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.ApplicationFeaturesTourActivity;

public class FeatureTourPageFragment extends SlidingMenuFragment {

    private int imageResId;
    private String messageText;
    private String titleText;
    private int pageNumber;

    public FeatureTourPageFragment() {
        super();
    }

    /**
     * The keys written here must match the ones read in onCreate.
     */
    public static FeatureTourPageFragment newInstance(int imageResId, String message, String title,int pageNumber) {

        FeatureTourPageFragment fragment = new FeatureTourPageFragment();
        Bundle args = new Bundle();
        args.putInt("feature_image_source", imageResId);
        args.putString("feature_message_text", message);
        args.putString("feature_title_text", title);
        args.putInt("feature_page_number", pageNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields stay 0 and null, and an image id of 0 would make
        // getDrawable throw Resources.NotFoundException when the view is built.
        if (getArguments() != null) {
            imageResId = getArguments().getInt("feature_image_source");
            messageText = getArguments().getString("feature_message_text");
            titleText = getArguments().getString("feature_title_text");
            pageNumber = getArguments().getInt("feature_page_number");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_application_feature_tour, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.featureImage);
        TextView  description = (TextView) view.findViewById(R.id.featureDescription);
        TextView title = (TextView) view.findViewById(R.id.featureTitle);
        Button button = (Button)view.findViewById(R.id.getStarted);
        // Only a page created with number 4 shows the button; a page created with 3, for example,
        // sets it to GONE so it takes no space.
        if(pageNumber == 4) {
            button.setVisibility(View.VISIBLE);

        } else {
            button.setVisibility(View.GONE);
        }
        // The click casts the host activity to ApplicationFeaturesTourActivity, so this fragment
        // must be shown inside that activity.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ApplicationFeaturesTourActivity)getActivity()).finishTour();
            }
        });
        imageView.setImageDrawable(getResources().getDrawable(imageResId));
        description.setText(messageText);
        title.setText(titleText);
        return view;
    }

}
