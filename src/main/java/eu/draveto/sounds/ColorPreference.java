/*
 * A dialog preference that lets the user pick a trace color, stored as an index into
 * Prefs.traceColors and shown as a grid of color balls. The constructor takes the default index
 * from the position of this preference's key in Prefs.traceColorKeys. savedColor holds the
 * confirmed index and pendingColor the choice being edited while the dialog is open. Grid clicks
 * and the reset button only change pendingColor and redraw the grid. onDialogClosed writes
 * pendingColor to storage and to the preview only on a positive close.
 */
package eu.draveto.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class ColorPreference extends DialogPreference {
	ColorAdapter adapter;
	ImageView previewView;
	GridView gridView;
	
	int defaultColor;
	/**
	 * Index loaded at start or confirmed by the last positive close; each bind copies it into
	 * pendingColor, so edits from a cancelled dialog are dropped.
	 */
	int savedColor;
	int pendingColor;
	
	public ColorPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		
		String key = getKey();
		// The loop does not break, so the last matching key wins; if none matches, defaultColor
		// stays 0, the first color.
		for (int k = 0; k < Prefs.traceColorKeys.length; ++k){
			if (key.equals(Prefs.traceColorKeys[k])){
				defaultColor = Prefs.traceColorDefaults[k];
			}
		}//end for
		
		savedColor = pendingColor = defaultColor;
		
		setDialogLayoutResource(R.layout.dialog_color);
	}//end constructor
	
	class ColorAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return Prefs.traceColors.length;
		}
		
		@Override
		public Object getItem(int i) {
			return i;
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null){
				view = View.inflate(getContext(), R.layout.dialog_color_button, null);
			}
			else {
				view = convertView;
			}
			
			ImageView button = (ImageView) view.findViewById(R.id.color_grid_button);
			button.setImageDrawable(PrefsWrap.createColorBall(Prefs.traceColors[position]));
			
			//Semi-transparent grey background marks the selected trace color
			button.setBackgroundColor(position == pendingColor ? 0x9F484848 : 0);
			
			button.setOnClickListener(
				new ImageView.OnClickListener(){
					@Override
					public void onClick(View view) {
						// position is final, so each listener keeps its own cell even when a
						// recycled view is rebound; the redraw moves the grey highlight to the new
						// cell.
						pendingColor = position;
						notifyDataSetChanged();
					}//end onClick
				}//end OnClickListener
			);//end setOnClickListener
			return view;
		}//end getView
	}//end ColorAdapter
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		pendingColor = savedColor;
		
		//This button restores the default color
		ImageView button;
		button = (ImageView) view.findViewById(R.id.color_grid_button);
		// The dialog layout reuses the grid button id for a single ball showing the default color,
		// which acts as a reset.
		button.setImageDrawable(PrefsWrap.createColorBall(Prefs.traceColors[defaultColor]));
		button.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View view) {
				pendingColor = defaultColor;
				// adapter is only assigned further down, but this runs on a click, after binding
				// has finished.
				adapter.notifyDataSetChanged();
			}//end onClick
		});
		
		
		adapter = new ColorAdapter();
		gridView = (GridView) view.findViewById(R.id.color_grid);
		gridView.setAdapter(adapter);
		
	}//end onBindDialogView
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		pendingColor = savedColor;
		
		previewView = (ImageView) view.findViewById(R.id.color_grid_button);
		// previewView is kept so that onDialogClosed can repaint the ball without rebinding.
		previewView.setImageDrawable(PrefsWrap.createColorBall(Prefs.traceColors[pendingColor]));
	}//end onBindView
	
	@Override
	protected void onDialogClosed(boolean positiveResult){
		if (positiveResult){
			previewView.setImageDrawable(PrefsWrap.createColorBall(Prefs.traceColors[pendingColor]));
			
			persistInt(pendingColor);
			savedColor = pendingColor;
		}
	}//end onDialogClosed
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index){
		return a.getInteger(index, defaultColor);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When not restoring, defaultValue comes from onGetDefaultValue, which falls back to
		// defaultColor if the attribute has no integer.
		this.savedColor = (restoreValue) ? getPersistedInt(defaultColor) : (Integer) defaultValue;
		
		// Out-of-range stored indexes would overflow Prefs.traceColors in the draw calls, so they
		// are reset to the default.
		if (this.savedColor < 0 || this.savedColor >= Prefs.traceColors.length){
			this.savedColor = defaultColor;
		}
		
	}//end onSetInitialValue
	
}//end class
