package com.telvetro.clinician.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.model.Instructor;
import com.telvetro.core.etc.FormatUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing instructors by id. setInstructorIds must be called before use, because onSaveInstanceState() and
 * the adapter read the list directly.
 */
public class InstructorDialog extends DialogFragment {
	private static final String INSTRUCTOR_DIALOG_KEY = InstructorDialog.class.getCanonicalName() + ".instructor_dialog_key";

	private List<Long> instructorIds;
	private RecyclerView recyclerView;
	private View closeButton;
	private InstructorAdapter adapter;

	public InstructorDialog() {
		FormatUtils.buildLogTag(InstructorDialog.class.getSimpleName());
	}

	public void setInstructorIds(List<Long> instructorIds) {
		this.instructorIds = instructorIds;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The ids are stored as a long[] and rebuilt into a list in onCreateView.
		long[] instructorIdsArray = new long[instructorIds.size()];
		for (int i = 0; i < instructorIds.size(); i++) {
			instructorIdsArray[i] = instructorIds.get(i);
		}

		bundle.putLongArray(INSTRUCTOR_DIALOG_KEY, instructorIdsArray);
	}

	@Override
	public void onResume() {
		// Makes the dialog window fill the screen in both directions.
		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getDialog().getWindow().setAttributes(layoutParams);

		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.dialogfragment_instructor_bio, container);

		// A restored state replaces the ids with the saved array, which relies on onSaveInstanceState() having
		// stored it.
		if (savedInstanceState != null) {
			long[] instructorIdsArray = savedInstanceState.getLongArray(INSTRUCTOR_DIALOG_KEY);
			instructorIds = new ArrayList<>();
			for (int i = 0; i < instructorIdsArray.length; i++) {
				instructorIds.add(instructorIdsArray[i]);
			}
		}

		recyclerView = layout.findViewById(R.id.instructor_list);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		closeButton = layout.findViewById(R.id.instructor_close);

		// use a linear layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(layout.getContext()));

		// specify an adapter
		adapter = new InstructorAdapter();
		recyclerView.setAdapter(adapter);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InstructorDialog.this.dismiss();
			}
		});

		return layout;
	}

	private class InstructorViewHolder extends RecyclerView.ViewHolder {
		private TextView nameView;
		private TextView titlesView;
		private ImageView photoView;
		private TextView bioView;

		public InstructorViewHolder(View view) {
			super(view);

			nameView = view.findViewById(R.id.instructor_name);
			titlesView = view.findViewById(R.id.instructor_titles);
			photoView = view.findViewById(R.id.instructor_photo);
			bioView = view.findViewById(R.id.instructor_bio);
		}
	}

	private class InstructorAdapter extends RecyclerView.Adapter<InstructorViewHolder> {
		@Override
		public InstructorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.listitem_instructor_bio, parent, false);

			InstructorViewHolder vh = new InstructorViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(InstructorViewHolder holder, int position) {
			// An unknown id still gets a row, with blank text so a recycled holder shows nothing
			// of the previous instructor.
			Instructor instructor = ClinicianApp.getAppData().getInstructorById(instructorIds.get(position));
			if (instructor != null) {
				holder.nameView.setText(instructor.getName());
				holder.titlesView.setText(TextUtils.join(", ", instructor.getTitles()));

				Picasso picasso = Picasso.get();
				// Cancels any pending load for this recycled view so an earlier image doesn't land
				// in this row. With no photo path, nothing new is loaded and the photo is cleared.
				picasso.cancelRequest(holder.photoView);
				if (instructor.getPhotoPath() != null && !instructor.getPhotoPath().isEmpty()) {
					picasso.load(instructor.getPhotoPath()).into(holder.photoView);
				} else {
					holder.photoView.setImageDrawable(null);
				}
				holder.bioView.setText(FormatUtils.htmlToSpanned(instructor.getBio()));
			}
			else {
				// Show empty view
				holder.nameView.setText("");
				holder.titlesView.setText("");
				holder.bioView.setText("");
				Picasso.get().cancelRequest(holder.photoView);
				holder.photoView.setImageDrawable(null);
			}
		}

		@Override
		public int getItemCount() {
			// One row per id, including ids with no instructor data.
			return instructorIds.size();
		}
	}
}
