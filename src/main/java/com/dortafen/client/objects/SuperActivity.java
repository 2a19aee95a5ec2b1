package com.dortafen.client.objects;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dortafen.client.App;
import com.dortafen.client.location.LocationReporterService;
import com.dortafen.client.services.CheckServices;
import com.dortafen.client.services.SyncService;

/**
 * Base of every screen: the back key, the background services, toasts and the font size.
 */
public abstract class SuperActivity extends Activity {

	/** Redraws the screen's content; true forces a full redraw. */
	public abstract void setContent(boolean showContent);

	/** Called instead of the platform's back handling. */
	public abstract void onBackKeyPressed();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackKeyPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Detaches the drawables of a view tree so that a finished screen does not keep its bitmaps.
	 */
	public void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}

	public void startServices() {
		startService(new Intent(this, CheckServices.class));
		startService(new Intent(this, LocationReporterService.class));
		startService(new Intent(this, SyncService.class));
	}

	public void stopServices() {
		stopService(new Intent(this, CheckServices.class));
		stopService(new Intent(this, LocationReporterService.class));
		stopService(new Intent(this, SyncService.class));
	}

	public void showCustomToastLong(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void showCustomToastShort(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Cycles the font size Medium (2), Stor (0), Liten (1) and back, then redraws.
	 */
	public void toggleZoom() {
		App.zoom = (App.zoom + 1) % 3;
		setContent(true);
	}
}
