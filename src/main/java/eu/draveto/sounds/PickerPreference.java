/*
 * A dialog preference that edits one Prefs.CalibrationSetting, found by matching the preference
 * key to an enum constant's name, using a NumberPicker over the setting's level range.
 * displayLabels holds the formatter text for each level, indexed by level minus minLevel. It feeds
 * both the picker and the summary. The chosen level is persisted only on a positive close. A
 * restored level outside the range falls back to defaultLevel.
 */
package eu.draveto.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class PickerPreference extends DialogPreference {
	Prefs.CalibrationSetting option;
	String[] displayLabels;
	
	TextView titleView;
	NumberPicker picker;
	
	int selectedValue;
	
	public PickerPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		
		final String key = getKey();
		// The first constant whose name equals the key is used.
		for (Prefs.CalibrationSetting cs : Prefs.CalibrationSetting.values()){
			if (key.equals(cs.name())){
				this.option = cs;
				break;
			}
		}//end for
		
		selectedValue = option.defaultLevel;
		
		// Example: minLevel -3 and maxLevel 3 give 7 labels, with displayLabels[0] showing -3.
		displayLabels = new String[option.maxLevel - option.minLevel + 1];
		int j;
		for (j = 0; j < displayLabels.length; ++j){
			displayLabels[j] = option.formatter.format(option.minLevel + j);
		}//end for
		
		setDialogLayoutResource(R.layout.dialog_picker);
	}//end constructor
	
	@Override
	protected void onBindDialogView(View view){
		super.onBindDialogView(view);
		
		titleView = (TextView) view.findViewById(R.id.picker_text);
		titleView.setText(option.description);
		
		picker = (NumberPicker) view.findViewById(R.id.picker_pick);
		// Blocking descendant focus keeps the picker's text field from taking focus, so levels are
		// chosen only by scrolling.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setMinValue(option.minLevel);
		picker.setMaxValue(option.maxLevel);
		// The displayed array must have exactly maxValue - minValue + 1 entries, which the
		// constructor guarantees.
		picker.setDisplayedValues(displayLabels);
		picker.setWrapSelectorWheel(false);
		// onSetInitialValue has already clamped selectedValue into the picker's range.
		picker.setValue(selectedValue);
	}//end onBindDialogView
	
	@Override
	protected void onDialogClosed(boolean buttonPositive){
		if (buttonPositive){
			selectedValue = picker.getValue();
			// Subtracting minLevel turns the level into a label index.
			setSummary(displayLabels[selectedValue - option.minLevel]);
			persistInt(selectedValue);
		}//end positive
	}//end onDialogClosed
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index){
		// Falls back to 0 when the attribute has no integer; onSetInitialValue then replaces an
		// out-of-range 0 with defaultLevel.
		return a.getInteger(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		selectedValue = (restoreValue) ? getPersistedInt(option.defaultLevel) : (Integer) defaultValue;
		
		if (selectedValue < option.minLevel || selectedValue > option.maxLevel){
			selectedValue = option.defaultLevel;
		}
		setSummary(displayLabels[selectedValue - option.minLevel]);
	}//end onSetInitialValue
	
}//end class
