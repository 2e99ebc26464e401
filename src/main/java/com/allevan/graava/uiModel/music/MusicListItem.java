/*
 * Parcelable marker type for entries shown in a music list.
 */
package com.allevan.graava.uiModel.music;

import android.os.Parcelable;

public interface MusicListItem extends Parcelable {
}
