package com.allevan.graava.views.fragments.medialibrary;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.allevan.graava.R;

/**
 * This class is responsible for the life of the view that contains an instagram media
 */
class InstagramMediaViewHolder extends RecyclerView.ViewHolder {
    /**
     * Package-private so the adapter can set the thumbnail, checkbox and preview icon directly
     * when binding.
     */
    ImageView mImageView;
    CheckBox mCheckBox;
    ImageButton mPreviewButton;
    //Listener of selection changes and preview requests
    private OnItemSelectedListener mListener;

    InstagramMediaViewHolder(View v, OnItemSelectedListener listener) {
        super(v);
        //Wrap the view
        mImageView = (ImageView)v.findViewById(R.id.media_thumbnail);
        mPreviewButton = (ImageButton) v.findViewById(R.id.media_preview_button);
        mCheckBox = (CheckBox)v.findViewById(R.id.media_checkbox);
        //Assign the listener
        mListener = listener;

        View.OnClickListener itemSelectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time and can be -1 (NO_POSITION) while the adapter
                // has pending updates.
                mListener.onItemSelection(getAdapterPosition());
            }
        };
        //Clicking the item or its checkbox reports a selection change; the preview button requests a preview
        v.setOnClickListener(itemSelectionListener);
        // The checkbox toggles itself before this runs. The adapter then rebinds its state from
        // the selection listener.
        mCheckBox.setOnClickListener(itemSelectionListener);
        mPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPreviewButtonTouched(getAdapterPosition());
            }
        });
    }

    /**
     * Both callbacks receive adapter positions, which may be -1.
     */
    interface OnItemSelectedListener {
        void onItemSelection(int position);
        void onPreviewButtonTouched(int position);
    }

}
