/*
 * Works like the larger waiting fragment, but uses the small layout and fades the status text
 * between white and the waitingHighlight colour resource. The animator starts in
 * onActivityCreated, once the views exist. It runs until onDestroyView cancels it or stopAnimation
 * ends it.
 */
package talmelia.pro.library;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import talmelia.pro.library.commons.AppUtils;

public class GPSWaitingFragmentSmall extends Fragment
{
	TextView statusText;
	public ObjectAnimator colorAnimator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentRoot = inflater.inflate(LayoutIds.gpsWaitingSmall, container, false);

		statusText = (TextView)fragmentRoot.findViewById(ViewIds.statusText);
		statusText.setTypeface(AppUtils.regularTypeface);

		TextView statusTitle = (TextView)fragmentRoot.findViewById(ViewIds.statusTitle);
		statusTitle.setTypeface(AppUtils.regularTypeface);

		return fragmentRoot;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		colorAnimator = ObjectAnimator.ofInt(statusText, "textColor",
				Color.parseColor("#ffffff"),
				getResources().getColor(ColorIds.waitingHighlight));
		colorAnimator.setDuration(1000);
		colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
		// With REVERSE and infinite repeats the text goes white, highlight, white every 2 seconds
		// until cancel or end.
		colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
		colorAnimator.setEvaluator(new ArgbEvaluator());
		colorAnimator.start();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onDestroyView()
	{
		if (colorAnimator != null)
		{
			// Stops the endless animator from updating a text view whose view hierarchy has been
			// destroyed.
			colorAnimator.cancel();
		}
		super.onDestroyView();
	}


	@Override
	public void onDetach()
	{
		super.onDetach();
	}


	public void stopAnimation()
	{
		// The animator is created in onActivityCreated, so calling this before then hits a null animator.
		colorAnimator.end();
	}
}
