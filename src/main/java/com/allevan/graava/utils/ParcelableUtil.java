package com.allevan.graava.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Keeps a Parcelable in a private file of the app's files directory, as the bytes of its parcel.
 */
public class ParcelableUtil {
	private static final String TAG = ParcelableUtil.class.getSimpleName();

	/**
	 * Replaces the file. A failed write is only logged.
	 */
	public static void saveToFile(Context context, Parcelable parcelable, String fileName) {
		Parcel parcel = Parcel.obtain();
		try {
			parcelable.writeToParcel(parcel, 0);
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "saveToFile: " + fileName, e);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	public static <T> T loadFromFile(Context context, Parcelable.Creator<T> creator, String fileName) {
		byte[] bytes;
		try {
			FileInputStream in = context.openFileInput(fileName);
			try {
				bytes = IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "loadFromFile: no readable " + fileName);
			return null;
		}

		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
