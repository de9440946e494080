/*
 * A ListFragment that inflates list_locations and keeps its progress container, which subclasses
 * show or hide during loads.
 */
package com.daltavio.flashzone.ui.locations;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltavio.flashzone.R;

public class ProgressListFragment extends ListFragment {
	private View progressContainer;
	
	// Inflates the list layout and keeps a reference to its progress container
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.list_locations, container, false);
		progressContainer=view.findViewById(R.id.progressContainer);
		
		return(view);
		
	}
	
	/**
	 * Requires onCreateView to have run first, because progressContainer is set there. GONE, not
	 * INVISIBLE, so the hidden container takes no space in the layout.
	 */
	protected void setProgressVisible(boolean visible){
		if (visible) {
			progressContainer.setVisibility(View.VISIBLE);
		} else {
			progressContainer.setVisibility(View.GONE);
		}
	}
}
