/*
 * On confirmation, clears the stored settings, flags them changed and closes the settings
 * activity.
 */
package eu.draveto.sounds;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class ResetPreference extends DialogPreference {

	public ResetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.dialog_alert);
	}
	
	@Override protected void onDialogClosed(boolean positiveResult) {
		if ( positiveResult ) {
			// clear removes every key in that preferences file, not just this one.
			getEditor().clear().commit();
			Prefs.prefsChanged = true;
			Prefs.engineKeysChanged = true;
			PrefsWrap.instance.finish();
		}
	}
	
}
