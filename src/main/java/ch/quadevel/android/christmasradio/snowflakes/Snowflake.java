package ch.quadevel.android.christmasradio.snowflakes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Filled circle of diameter size, drawn from the view's top-left corner.
 */
public class Snowflake extends View {
	
	private Paint snowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF snowOval;
	
	/**
	 * color is a color resource id resolved through the resources, not an ARGB value.
	 */
	public Snowflake(Context context, int size, int color) {
		super(context);
		//Dies wird gesetzt durch einen Int, welcher die Farbe definiert
		snowPaint.setColor(getResources().getColor(color));
		snowPaint.setStyle(Paint.Style.FILL);
		//Setzen der Rechteck-Parameter (left, top, right, bottom)
		snowOval = new RectF(0, 0, size, size);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//Zeichnet das Oval innerhalb von snowOval,
		//alle Stylings definiert der snowPaint
		canvas.drawOval(snowOval, snowPaint);
	}
	
}
