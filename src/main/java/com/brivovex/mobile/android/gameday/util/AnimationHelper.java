/*
 * Builds layout animations that make a ViewGroup's children fade in while sliding vertically. Each
 * method only installs the controller, so the animation plays when the group next lays out its
 * children. Both combine a 100 ms fade with a 500 ms slide and stagger the children.
 */
package com.brivovex.mobile.android.gameday.util;

import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {

	public static void slideViewDown(ViewGroup aLayout) {
		AnimationSet as = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		as.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(500);
		as.addAnimation(animation);
		// A delay of 0.25 times the 500 ms set duration gives 125 ms between children, so the
		// third child starts at 250 ms.
		LayoutAnimationController controller = new LayoutAnimationController(as, 0.25f);
		aLayout.setLayoutAnimation(controller);
	}

	public static void slideViewUp(ViewGroup aLayout) {
		AnimationSet as = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		as.addAnimation(animation);
		// Starts each child one of its own heights below its position and moves it up to 0.
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		as.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(as, 0.25f);
		aLayout.setLayoutAnimation(controller);
	}

}
