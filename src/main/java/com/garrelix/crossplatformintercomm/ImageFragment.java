/*
 * Builds a fragment whose whole view is an ImageView showing the drawable resource id given at
 * construction; the fragment keeps no other state.
 */
package com.garrelix.crossplatformintercomm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One help page: shows a single drawable.
 */
public class ImageFragment extends Fragment {

	private final int drawableId;

	public ImageFragment(int drawableId) {
		this.drawableId = drawableId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		image.setImageResource(drawableId);
		return image;
	}
}
