/*
 * Presents a bottom sheet of actions for one browse item, where the FilterOptions flags passed to
 * newInstance decide which actions appear. onCreate restores the item, its position and the flags
 * from the arguments. setupDialog then inflates the sheet, builds the option list, and gives it,
 * the listener and the position to FileOptionsAdapter. The listener is captured when the adapter
 * is built, so setListener must be called before the dialog is set up. A callback on the sheet's
 * behavior dismisses the fragment once the sheet is swiped hidden.
 */
package com.telnerex.mobile.edge.fileoptions;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.adapter.FileOptionsAdapter;
import com.telnerex.mobile.edge.model.FilterOptions;
import com.telnerex.mobile.edge.util.VersionUtils;

import java.util.ArrayList;
import java.util.List;

public class FileOptionsSheet extends BottomSheetDialogFragment {

    private FilterOptions fileOptions;

    private BackupItem browseModel;
    /**
     * Not used here except to be handed unchanged to the adapter.
     */
    private int itemPosition;

    private RecyclerView optionsList;

    private FileOptionsAdapter.FileOptionListener listener;

    /**
     * The three keys must match the ones read back in onCreate.
     */
    public static FileOptionsSheet newInstance(BackupItem model, int position, FilterOptions fileOptions) {
        FileOptionsSheet sheet = new FileOptionsSheet();
        Bundle args = new Bundle();
        args.putParcelable("browse_model",        model);
        args.putInt       ("browse_item_position", position);
        args.putParcelable("file_options_visibility",fileOptions);

        sheet.setArguments(args);
        return sheet;
    }

    /**
     * The arguments are read here, before setupDialog needs browseModel and fileOptions.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        browseModel  = getArguments().getParcelable("browse_model");
        itemPosition = getArguments().getInt("browse_item_position");
        fileOptions  = getArguments().getParcelable("file_options_visibility");
    }

    public void setListener(FileOptionsAdapter.FileOptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // get the content and inflate
        View contentView = View.inflate(getContext(), R.layout.layout_bottomsheet, null);
        dialog.setContentView(contentView);

        dialog.setTitle("File Options");
        int desiredWidth = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
        // A configured width of 0 or less falls back to full width; for example, a resolved width
        // of 0 px becomes MATCH_PARENT.
        desiredWidth = desiredWidth <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : desiredWidth;
        dialog.getWindow().setLayout(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView icon = (ImageView) contentView.findViewById(R.id.itemTypeIcon);
        TextView text = (TextView) contentView.findViewById(R.id.itemNameTV);

        text.setText(browseModel.getPath());
        text.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_folder), null, null, null);

        optionsList = (RecyclerView) contentView.findViewById(R.id.rvMenuItems);
        optionsList.setHasFixedSize(true);
        optionsList.setLayoutManager(new LinearLayoutManager(getContext()));

        FileOptionsAdapter adapter = new FileOptionsAdapter(getActivity(), buildOptions(getActivity()), listener, itemPosition);
        optionsList.setAdapter(adapter);

        // The inflated view's parent is the sheet container inside a CoordinatorLayout. Its layout
        // params carry the behavior that reports the sheet's drag states.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
    }

    /**
     * Dismissing on STATE_HIDDEN closes the fragment when the user swipes the sheet away, instead
     * of leaving an invisible dialog open.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
    };

    /**
     * The three branches are exclusive, and recursive is checked first, so it wins even when
     * compressed is also set.
     */
    private List<FileOptionsAdapter.FileOption> buildOptions(Context context) {

        ViewOptions session = CurrentUserCache.getCurrentUser();
        List<FileOptionsAdapter.FileOption> options = new ArrayList<>();
        // In recursive mode the only actions are download and export; with includeFiles false the
        // list comes back empty.
        if (fileOptions.recursive) {
            if (fileOptions.includeFiles) {
                options.add(new FileOptionsAdapter.FileOption(R.string.download, context.getResources().getString(R.string.download), R.drawable.ic_download_dark));
                if (VersionUtils.hasKitKat()) {
                    // only export if SDK has kit kat
                    options.add(new FileOptionsAdapter.FileOption(R.string.export_files, context.getResources().getString(R.string.export_files), R.drawable.ic_export));
                }
            }

        } else if (fileOptions.compressed){
            // Compressed items get only the two trash actions: permanent delete and restore.
            options.add(new FileOptionsAdapter.FileOption(R.string.delete_from_trash, context.getResources().getString(R.string.delete_from_trash), R.drawable.ic_delete_dark));
            options.add(new FileOptionsAdapter.FileOption(R.string.menu_restore, context.getResources().getString(R.string.menu_restore), R.drawable.ic_restore));
        } else {
            // The FileOption entries built with no arguments mark the boundaries between action
            // groups.
            if (!fileOptions.includeEmail) {
                options.add(new FileOptionsAdapter.FileOption(R.string.share, context.getResources().getString(R.string.share), R.drawable.ic_add_people_share));
                options.add(new FileOptionsAdapter.FileOption(R.string.get_link, context.getResources().getString(R.string.get_link), R.drawable.ic_share_link_dark));
                options.add(new FileOptionsAdapter.FileOption());
            }
            // Download and export need both a file item and includeFiles, and export additionally
            // needs KitKat or later.
            if (browseModel.isFile()) {
                if (fileOptions.includeFiles) {
                    options.add(new FileOptionsAdapter.FileOption(R.string.download,
                            context.getResources().getString(R.string.download),
                            R.drawable.ic_download_dark));

                    if (VersionUtils.hasKitKat()) {
                        // only export if SDK has kit kat
                        options.add(new FileOptionsAdapter.FileOption(R.string.export_files,
                                context.getResources().getString(R.string.export_files),
                                R.drawable.ic_export));
                    }
                }
            }


            // Both states share the add_to_favorites id; only the title and icon change. So the
            // listener gets the same id whether the item is being added or removed, and must work
            // out which action applies.
            String title = context.getResources().getString(R.string.add_to_favorites);
            int icon = R.drawable.ic_favorite_border;

            // An item counts as a favorite when the database holds its sequence and name for the
            // current user's label.
            if (CVUtilMethods.existsInDatabase(context, browseModel.sequence, browseModel.name, session.getLabel())) {
                title = context.getResources().getString(R.string.remove_from_favorites);
                icon = R.drawable.ic_favorited_dark;
            }

            options.add(new FileOptionsAdapter.FileOption(R.string.add_to_favorites, title, icon));
            options.add(new FileOptionsAdapter.FileOption(R.string.rename, context.getResources().getString(R.string.rename), R.drawable.ic_rename));
            options.add(new FileOptionsAdapter.FileOption(R.string.move, context.getResources().getString(R.string.move), R.drawable.ic_folder_move));
            options.add(new FileOptionsAdapter.FileOption(R.string.delete, context.getResources().getString(R.string.delete), R.drawable.ic_delete_dark));
            options.add(new FileOptionsAdapter.FileOption());

            options.add(new FileOptionsAdapter.FileOption(R.string.details, context.getResources().getString(R.string.details), R.drawable.ic_details));

            // Worked example: a file with includeFiles on KitKat or later, includeEmail false and
            // includeSharePoint false gets twelve entries: share, get link, a divider, download,
            // export, favorites, rename, move, delete, a divider, details and versions.
            if (browseModel.isFile()) {
                options.add(new FileOptionsAdapter.FileOption(R.string.view_versions, context.getResources().getString(R.string.view_versions), R.drawable.ic_view_versions_dark));
            }
            if (fileOptions.includeSharePoint) {
                options.add(new FileOptionsAdapter.FileOption(R.string.comments, context.getResources().getString(R.string.comments), R.drawable.ic_comment));
            }
        }
        return options;
    }
}
