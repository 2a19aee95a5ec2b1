package com.dortafen.client.objects;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that remembers when the user last touched it.
 */
public class MyScrollView extends ScrollView {

	private long	lastTouched	= 0;

	public MyScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		lastTouched = System.currentTimeMillis();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		lastTouched = System.currentTimeMillis();
		return super.onTouchEvent(ev);
	}

	/**
	 * Seconds since the user last touched the view; very large when it was never touched.
	 */
	public long getLastUsed() {
		return (System.currentTimeMillis() - lastTouched) / 1000;
	}
}
