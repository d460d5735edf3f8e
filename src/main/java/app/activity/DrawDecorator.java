package app.activity;

import android.graphics.Canvas;

/** Draws over a layout's children (scroll shadows, scrims) */
public interface DrawDecorator {
	void drawDecorations(Canvas canvas);
}
