// Stand-in for achartengine's chart view, written from the app's calls: it draws the series as a
// pie and reports the slice under the last touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {

	private final CategorySeries series;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF pie = new RectF();
	private float touchX;
	private float touchY;

	GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	// Leaves room around the pie for the labels.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int[] margins = renderer.getMargins();
		float width = w - margins[1] - margins[3];
		float height = h - margins[0] - margins[2];
		float radius = Math.min(width, height) * 0.35f;
		float centerX = margins[1] + width / 2;
		float centerY = margins[0] + height / 2;
		pie.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer.isApplyBackgroundColor()) {
			canvas.drawColor(renderer.getBackgroundColor());
		}
		float angle = renderer.getStartAngle();
		double total = total();
		paint.setTextSize(renderer.getLabelsTextSize());
		for (int i = 0; i < series.getItemCount(); i++) {
			float sweep = (float) (series.getValue(i) / total * 360);
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawArc(pie, angle, sweep, true, paint);
			if (renderer.isShowLabels()) {
				double middle = Math.toRadians(angle + sweep / 2);
				float labelRadius = pie.width() * 0.55f;
				paint.setColor(renderer.getLabelsColor());
				paint.setTextAlign(Math.cos(middle) < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
				canvas.drawText(series.getCategory(i), pie.centerX() + (float) Math.cos(middle) * labelRadius,
						pie.centerY() + (float) Math.sin(middle) * labelRadius, paint);
			}
			angle += sweep;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event, not only the first press, moves the point getCurrentSeriesAndPoint
		// tests, and there is no pan or zoom handling as in the real view.
		touchX = event.getX();
		touchY = event.getY();
		return super.onTouchEvent(event);
	}

	/** The slice under the last touch, or null when it fell outside the pie. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		float dx = touchX - pie.centerX();
		float dy = touchY - pie.centerY();
		if (dx * dx + dy * dy > pie.width() * pie.width() / 4) {
			return null;
		}
		double angle = ((Math.toDegrees(Math.atan2(dy, dx)) - renderer.getStartAngle()) % 360 + 360) % 360;
		double total = total();
		for (int i = 0; i < series.getItemCount(); i++) {
			angle -= series.getValue(i) / total * 360;
			if (angle < 0) {
				// Only the point index is set, while the real selection also carries the series
				// index and values.
				return new SeriesSelection(i);
			}
		}
		return null;
	}

	private double total() {
		double total = 0;
		for (int i = 0; i < series.getItemCount(); i++) {
			total += series.getValue(i);
		}
		return total;
	}
}
