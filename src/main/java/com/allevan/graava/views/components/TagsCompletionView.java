package com.allevan.graava.views.components;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.allevan.graava.R;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * Token field of the Instagram search: each #tag or @user the user types becomes a token. The
 * tokens are the plain strings as typed.
 */
public class TagsCompletionView extends TokenCompleteTextView<String> {

    public TagsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A token is shown as a small label with the tag text.
     */
    @Override
    protected View getViewForObject(String tag) {
        TextView tokenView = new TextView(getContext());
        tokenView.setText(tag);
        tokenView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        tokenView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.reddish_orange));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        tokenView.setPadding(padding, padding / 2, padding, padding / 2);
        return tokenView;
    }

    /**
     * The text typed before a split character becomes the token as it is, without surrounding
     * blanks. The library builds no token for an empty string.
     */
    @Override
    protected String defaultObject(String completionText) {
        return completionText.trim();
    }
}
