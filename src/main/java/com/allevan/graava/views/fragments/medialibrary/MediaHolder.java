/*
 * Binds one library item or an expand tile into a grid cell and turns taps and check box changes
 * into selection calls on ListGroupMediaFragment. bindMedia loads the thumbnail with Glide,
 * switches between the item view and the expand tile, and sets the check box from the fragment's
 * selection while isBinding is true so the check box listener ignores it. Outside binding,
 * checking an item asks the fragment to select it, reverting the check when refused, and
 * unchecking unselects it; both then tell the delegate. The preview button opens PreviewActivity
 * for the bound item.
 */
package com.allevan.graava.views.fragments.medialibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RebindReportingHolder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.allevan.graava.R;
import com.allevan.graava.model.media.LibraryMediaItem;
import com.allevan.graava.uiModel.media.UIMediaGroup;
import com.allevan.graava.views.activities.PreviewActivity;
import com.allevan.graavaengine.model.EngineMedia;

import java.util.ArrayList;

/**
 * View holder for media items.
 */
class MediaHolder extends RebindReportingHolder implements View.OnClickListener {

    private static final String TAG = MediaHolder.class.getSimpleName();

    interface MediaHolderDelegate {
        void onExpandItemClick();
        void onSelectStateChanged(LibraryMediaItem mediaItem, boolean state);
    }

    private Context mContext;
    private LibraryMediaItem mediaItem;
    private RelativeLayout mPreviewHolder;
    private ImageView mPreviewTypeIcon;
    private CheckBox mCheckBox;
    private TextView mExpandText;
    private ImageView mImageView;
    private TextView mVideoLength;
    private Button mPreviewButton;
    private View mContainer;
    private View mExpandShade;
    private MediaHolderDelegate mDelegate;
    private UIMediaGroup mGroup;
    /**
     * True only while bindMedia runs, so programmatic check box changes are not taken as user
     * selection.
     */
    private boolean isBinding;
    private boolean isExpandItem;
    private ListGroupMediaFragment mListGroupMediaFragment;

    public MediaHolder(View itemView, Context context, MediaHolderDelegate delegate,
                       UIMediaGroup group, ListGroupMediaFragment listGroupMediaFragment) {
        super(itemView);
        mDelegate = delegate;
        mGroup = group;
        mContext = context;
        mContainer = itemView;

        mImageView = (ImageView) itemView.findViewById(R.id.item_media_thumbnail);
        mCheckBox = (CheckBox) itemView.findViewById(R.id.item_media_checkbox);
        mExpandText = (TextView) itemView.findViewById(R.id.item_media_expand_text);
        mExpandShade = (View) itemView.findViewById(R.id.item_media_expand_shade);
        mPreviewHolder = (RelativeLayout) itemView.findViewById(R.id.item_media_preview_holder);

        mVideoLength = (TextView) itemView.findViewById(R.id.item_media_preview_video_length);
        mPreviewButton = (android.widget.Button) itemView.findViewById(R.id.item_media_preview_preview_button);
        mPreviewTypeIcon = (ImageView) itemView.findViewById(R.id.item_media_preview_type_icon);

        mPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreviewButton();
            }
        });

        mListGroupMediaFragment = listGroupMediaFragment;
        itemView.setOnClickListener(this);

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // Without this guard, setChecked in bindMedia would select or unselect items every
                // time a cell is rebound.
                if (!isBinding) {
                    if (isChecked) {
                        boolean isAbleSelect = mListGroupMediaFragment.selectItem(mediaItem);
                        if (!isAbleSelect) {
                            // Unchecking re-enters this listener with isChecked false, which runs
                            // unselectItem and reports the unselected state to the delegate before
                            // this call returns.
                            mCheckBox.setChecked(false);
                            return;
                        }
                    } else {
                        mListGroupMediaFragment.unselectItem(mediaItem);
                    }
                    if (mDelegate != null) {
                        mDelegate.onSelectStateChanged(mediaItem, isChecked);
                    }
                }
            }
        });


    }

    @Override
    protected void onRebind() {
        // pass
    }

    public void bindMedia(LibraryMediaItem mediaItem, UIMediaGroup uiMediaGroup, boolean isExpandItem) {
        isBinding = true;
        this.isExpandItem = isExpandItem;
        mGroup = uiMediaGroup;
        this.mediaItem = mediaItem;

        Glide.with(mContext).load(mediaItem.getFilePath()).centerCrop()
                .placeholder(R.drawable.placeholder)
                .crossFade()
                .into(mImageView);

        mExpandText.setVisibility(isExpandItem ? View.VISIBLE : View.GONE);
        mExpandShade.setVisibility(isExpandItem ? View.VISIBLE : View.GONE);
        mCheckBox.setVisibility(isExpandItem == false ? View.VISIBLE : View.GONE);
        mPreviewHolder.setVisibility(isExpandItem == false ? View.VISIBLE : View.GONE);

        if (isExpandItem) {
            // Counts the items hidden behind the tile: group totals minus the two items shown
            // before it. Example: 2 videos and 4 images with an image and a video first give 1
            // video and 3 photos, shown as "+1 " with the single-video string, a new line, then "3
            // " with the many-photos string.
            int videoCount = mGroup.countOfItemsByType(EngineMedia.MediaType.Video);
            int photoCount = mGroup.countOfItemsByType(EngineMedia.MediaType.Image);

            int videoCountAtFirstLine = 0;
            int photoCountAtFirstLine = 0;

            // Positions 0 and 1 always exist here because the adapter marks an expand tile only in
            // groups larger than three; any type other than Image counts as video.
            for (int  i = 0; i < 2; i++) {
                EngineMedia.MediaType type = mGroup.getItem(i).getType();
                if (type == EngineMedia.MediaType.Image) {
                    photoCountAtFirstLine++;
                } else {
                    videoCountAtFirstLine++;
                }
            }

            videoCount -= videoCountAtFirstLine;
            photoCount -= photoCountAtFirstLine;

            StringBuilder sb = new StringBuilder();
            if (videoCount > 0) {
                sb.append("+");
                sb.append(videoCount);
                sb.append(" ");
                sb.append(videoCount == 1 ? mContext.getString(R.string.library_video_one) :
                        mContext.getString(R.string.library_video_many));
            }

            // Only the first line gets a "+", so photos get it only when no video line comes
            // before them.
            if (videoCount > 0 && photoCount > 0) {
                sb.append("\n");
            }
            else if (photoCount > 0) {
                sb.append("+");
            }

            if (photoCount > 0){
                sb.append(photoCount);
                sb.append(" ");
                sb.append(photoCount == 1 ? mContext.getString(R.string.library_photo_one) :
                        mContext.getString(R.string.library_photo_many));
            }
            mExpandText.setText(sb.toString());
        } else {
            // set the preview for the media type, then the check box status
            switch (mediaItem.getType()) {
                case Video:
                    mPreviewTypeIcon.setImageResource(R.drawable.play_cricle);
                    mVideoLength.setVisibility(View.VISIBLE);
                    mVideoLength.setText(mediaItem.getDescription());
                    break;
                case Image:
                    mPreviewTypeIcon.setImageResource(R.drawable.full_screen);
                    mVideoLength.setVisibility(View.GONE);
                    break;
            }

            // Set while isBinding is true, so it only mirrors the fragment's state.
            mCheckBox.setChecked(mListGroupMediaFragment.isSelected(mediaItem));
        }
        isBinding = false;
    }

    @Override
    public void onClick(View v) {
        // Taps before the first bind are ignored.
        if (mediaItem != null) {
            if (isExpandItem) {
                if (mDelegate != null) {
                    mDelegate.onExpandItemClick();
                }
            } else {
                // Toggling goes through the check box listener, which does the actual selection.
                mCheckBox.setChecked(!mCheckBox.isChecked());
            }
        }
    }

    public View getContainer() {
        return mContainer;
    }


    private void onPreviewButton() {
        Log.d(TAG, "onPreviewButton");
        // Sends the item as a one-element list under the "media_item_bundle" extra.
        Intent intent = new Intent(mContext, PreviewActivity.class);
        ArrayList<Parcelable> mediaItemBundle = new ArrayList<Parcelable>();
        mediaItemBundle.add(mediaItem);

        intent.putParcelableArrayListExtra("media_item_bundle", mediaItemBundle);

        mContext.startActivity(intent);
    }
}
