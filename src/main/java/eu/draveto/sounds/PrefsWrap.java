/*
 * Activity that hosts the settings fragment and publishes itself through a static instance, which
 * Prefs and ResetPreference use as a context and to finish it; the field is cleared on destroy.
 * Its window follows Prefs.fullScreen, and its title depends on the "prefid" extra.
 */
package eu.draveto.sounds;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

public class PrefsWrap extends Activity {

	static PrefsWrap instance;
	
	static GradientDrawable createColorBall(int color) {
		// Needs instance to be set; the diameter is half the colorBall dimension, truncated to
		// whole pixels.
		int size = (int) instance.getResources().getDimension(R.dimen.colorBall) / 2;
		GradientDrawable ball = new GradientDrawable();
		ball.setShape(GradientDrawable.OVAL);
		ball.setSize(size, size);
		ball.setColor(color);
		return ball;
	}

	@SuppressLint("ValidFragment")
	@SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		getWindow().setFlags(Prefs.fullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_prefs);
		
        ActionBar bar = getActionBar();
        // A missing or zero "prefid" shows "Settings"; any other value shows "Quick Settings".
        String title = getIntent().getIntExtra("prefid", 0) == 0 ? "Settings" : "Quick Settings";
        bar.setTitle((Prefs.isTablet ? "Sound Spectrum Pro - " : "") + title);
        bar.setDisplayShowTitleEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override protected void onDestroy() {
        super.onDestroy();
        instance = null;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if ( itemId == android.R.id.home ) {
        	finish();
        	return true;
        } else return super.onOptionsItemSelected(menuItem);
	}
    
}
