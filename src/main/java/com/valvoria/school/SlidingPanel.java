/*
 * Defines a LinearLayout whose animation listener makes the panel GONE when an animation ends. The
 * animation length is read from a layout attribute, and the panel's visibility can be carried
 * through saved instance state.
 */
package com.valvoria.school;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Parcels the panel's visibility on top of the base view state; the constructor reads fields
	 * back in the order writeToParcel writes them.
	 */
	static class SavedState extends View.BaseSavedState {
		int visibility;
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcel inParcel) {
			super(inParcel);
			this.visibility = inParcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.visibility);
		}
	}

	private int animationDuration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	/**
	 * When an animation that uses this listener ends, the panel becomes GONE, which removes it
	 * from layout rather than only making it invisible.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public final void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(GONE);
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// The duration stays 300 unless the layout sets slidingPanelAnimationDuration.
		this.animationDuration = typedArray.getInt(R.styleable.SlidingPanel_slidingPanelAnimationDuration, this.animationDuration);
		// The TypedArray is recycled only after the duration has been read from it.
		typedArray.recycle();
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

}
