/*
 * A narrow vertical bar that draws CPU load scaled to the number of cores. setLoad stores the core
 * count and the lower and upper load, then calls postInvalidate, which may be called off the UI
 * thread. onDraw maps each load to a y position: the span between the upper and lower load is
 * outlined, and the area below the lower load is filled. When Prefs.showCpu is off, onMeasure
 * gives the view zero width and onDraw draws nothing.
 */
package eu.draveto.sounds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CpuLoad extends View {
	Paint fillPaint;
	Paint strokePaint;
	
	int coreCount;
	float lowerLoad;
	float upperLoad;
	
	float loadOffset;
	
	float minBarHeight;
	
	public CpuLoad(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		fillPaint = new Paint();
		strokePaint = new Paint();
		
		coreCount = 1;
		upperLoad = 0f;
		lowerLoad = 0f;
		loadOffset = 0f;
		
		// Serves both as the stroke width and as the smallest y the top of the bar may reach.
		minBarHeight = Prefs.scaledSizes[3];
		
		fillPaint.setColor(0xFF008080);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setStrokeWidth(minBarHeight);
		
		strokePaint.setColor(0xFF008080);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(minBarHeight);
		
	}//end constructor
	
	void setLoad(int coreCount, float loadMin, float loadMax){
		this.coreCount = coreCount;
		this.lowerLoad = loadMin;
		this.upperLoad = loadMax;
		postInvalidate();
	}//end setLoad
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		if (! Prefs.showCpu){
			return;
		}
		// upperLoad starts at 0 in the constructor, so nothing is drawn until setLoad passes a
		// nonzero maximum.
		if (upperLoad == 0f){
			return;
		}
		
		float margin;
		margin = Prefs.barWidth * (Prefs.isTablet ? 2 : 1);
		
		float left, right;
		float top;
		
		//Bar spans from one to two bar widths horizontally
		left = Prefs.barWidth;
		right = Prefs.barWidth * 2;
		
		float usableHeight;
		usableHeight = getHeight() - (margin * 2);
		
		// Keeps the lower edge at least loadOffset below the upper one; this writes back into
		// lowerLoad, so the adjusted value persists until the next setLoad.
		if (lowerLoad + loadOffset > upperLoad){
			lowerLoad = upperLoad - loadOffset;
		}//end if
		
		float upperY, lowerY;
		// Example: 4 cores, upperLoad 2, margin 10, height 220 gives usableHeight 200 and upperY =
		// 10 + 0.5 * 200 = 110.
		upperY = margin + ((1 - upperLoad / coreCount) * usableHeight);
		if (upperY < minBarHeight){
			upperY = minBarHeight;
		}
		lowerY = margin + ((1 - lowerLoad / coreCount) * usableHeight);
		
		float offsetBottom;
		
		offsetBottom = getHeight() - margin;
		
		//Draw horizontal scale marks
		int j;
		// coreCount + 1 marks cover both ends; with 4 cores and the numbers above they sit at 10,
		// 60, 110, 160 and 210.
		for (j = 0; j < coreCount + 1; ++j){
			top = margin + ((j * usableHeight) / coreCount);
			canvas.drawLine(Prefs.barWidth/3, top, Prefs.barWidth*8/3, top, strokePaint);
		}
		
		//Draw blocks
		canvas.drawRect(left, upperY, right, lowerY, strokePaint);
		canvas.drawRect(left, lowerY, right, offsetBottom, fillPaint);
		
	}//end onDraw
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		if (Prefs.showCpu){
			// Three bar widths hold the bar, which runs from one to two bar widths, and the scale
			// marks, which run from a third to eight thirds of a bar width.
			int width = (int) (Prefs.barWidth * 3);
			setMeasuredDimension(width, height);
		}
		else {
			setMeasuredDimension(0, height);
		}
	}//end onMeasure
	
}//end class
