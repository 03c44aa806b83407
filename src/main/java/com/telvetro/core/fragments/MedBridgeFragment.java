package com.telvetro.core.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.telvetro.core.etc.FormatUtils;

public abstract class MedBridgeFragment extends Fragment {
	public final String logTag = FormatUtils.buildLogTag(getClass().getSimpleName());

	@TargetApi(23)
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// below v23 the super call above already reached onAttach(Activity), which did it
		if (Build.VERSION.SDK_INT >= 23) {
			onContextAttached(context);
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// this was introduced in v23, onAttach(Context) is called by the
		// system instead
		if (Build.VERSION.SDK_INT < 23) {
			onContextAttached(activity);
		}
	}

	/*
	 * Override this method to create references.
	 *
	 * @param context The Activity that is attaching.
	 *
	 */
	protected void onContextAttached(final Context context) {
		// default impl does nothing
	}
}
