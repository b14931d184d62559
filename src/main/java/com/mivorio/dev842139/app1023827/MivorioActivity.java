package com.mivorio.dev842139.app1023827;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's view, sets up its toolbar and, where a
 * parent screen exists, the Up arrow that leads to it.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	
	/** Tells whether a screen can go Up to a parent screen. */
	public static class ParentNavigation {
		public boolean isReachable(MivorioActivity activity, String style) {
			return "material".equals(style) && activity.findParentClass() != null;
		}
	}
	
	/** Sets the screen's layout; called by onCreate before the toolbar is set up. */
	protected abstract void setContentView();
	
	/** The fully-qualified class names of the screens that Up may lead to, in order of choice. */
	public abstract String[] getParentClassNamesArray();
	
	protected abstract boolean isParentReachable();
	
	protected abstract boolean isToolbarEnabled();
	
	/** A detail screen's Up only closes it. */
	protected abstract boolean isDetailActivity();
	
	/** True when the subclass colours the status bar itself. */
	protected abstract boolean getHandleCustomWindowColor();
	
	protected abstract String getActivityTitleForAnalytics();
	
	protected abstract String getActivityTypeForAnalytics();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		
		if (isParentReachable() && getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}
	
	/** Called with the toolbar's swatch colours; -1 means no colour. */
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	}
	
	public void onDelayedAdLoad() {
	}
	
	/** There are no common menu items, so addCommonItems changes nothing. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parentClass = isDetailActivity() ? null : findParentClass();
			if (parentClass != null) {
				startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/** The first parent class that is not this screen's own and can be loaded, else null. */
	Class<?> findParentClass() {
		for (String className : getParentClassNamesArray()) {
			if (className.length() > 0 && !className.equals(getClass().getName())) {
				try {
					return Class.forName(className);
				}
				catch (ClassNotFoundException e) {
				}
			}
		}
		
		return null;
	}
}
