// Stand-in for com.amulyakhare.textdrawable.TextDrawable (TextDrawable library, not served by a registry):
// a drawable filling its bounds with a colour and drawing the text centred in the given font, colour and size.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class TextDrawable extends ShapeDrawable {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;
	private final int width;
	private final int height;

	private TextDrawable(Builder builder) {
		super(new RectShape());
		getPaint().setColor(builder.color);
		text = builder.text;
		width = builder.width;
		height = builder.height;
		textPaint.setColor(builder.textColor);
		textPaint.setTypeface(builder.font);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect r = getBounds();
		textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
		float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, r.exactCenterX(), y, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		textPaint.setAlpha(alpha);
		super.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		textPaint.setColorFilter(cf);
		super.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	public static class Builder {
		private String text = "";
		private int color;
		/**
		 * textColor defaults to 0, fully transparent, in this stub, unlike the TextDrawable
		 * library, whose builder defaults it to white. Text stays invisible unless textColor is
		 * called.
		 */
		private int textColor;
		private int width = -1;
		private int height = -1;
		private Typeface font = Typeface.DEFAULT;

		public Builder beginConfig() {
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder height(int height) {
			this.height = height;
			return this;
		}

		public Builder useFont(Typeface font) {
			this.font = font;
			return this;
		}

		public Builder textColor(int color) {
			textColor = color;
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public TextDrawable buildRect(String text, int color) {
			this.text = text;
			this.color = color;
			return new TextDrawable(this);
		}
	}
}
