package com.valvoria.school;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} implementation that detaches its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

	/**
	 * Each constructor only forwards to the matching RecyclerView constructor; adding behaviour to
	 * one would miss views built through the others.
	 */
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        // Dropping the adapter unlinks it from this view; true recycles current item views.
        // Reattaching shows nothing until an adapter is set again.
        swapAdapter(null, true);
	}

}
