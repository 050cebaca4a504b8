/*
 * Sizes an ImageView so its drawable keeps its aspect ratio: in ADJUST_HEIGHT the exact width from
 * the parent sets the height, in ADJUST_WIDTH the given height sets the width. onMeasure picks the
 * path from the mode, and both settings are read only while measuring.
 */
package de.velviren.adfckarten.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private Mode mode = Mode.ADJUST_HEIGHT;
  /**
   * False by default, which caps the driving side at the drawable's intrinsic size.
   */
  private boolean allowUpscaling;

  public AspectRatioImageView(Context context) {
    super(context);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    switch (mode) {
      case ADJUST_HEIGHT:
        // set height
        int measuredHeightMeasureSpec = adjustHeight(widthMeasureSpec, heightMeasureSpec);

        // propagate to super
        super.onMeasure(widthMeasureSpec, measuredHeightMeasureSpec);
        break;
      case ADJUST_WIDTH:
        // set width
        adjustWidth(widthMeasureSpec, heightMeasureSpec);
        break;
      default:
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        break;
    }
  }

  /**
   * Requires an EXACTLY width, else throws. The returned height spec goes to super.onMeasure with
   * the original width spec, and a missing drawable gives height 0.
   */
  private int adjustHeight(int widthMeasureSpec, int heightMeasureSpec) {
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
      throw new IllegalStateException("Unknown width for adjusting height");
    }

    int width = MeasureSpec.getSize(widthMeasureSpec);

    // prepare adjustment
    Drawable d = getDrawable();
    if (d == null) {
      setMeasuredDimension(width, 0);
      return MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
    }

    // adjust width
    if (!allowUpscaling) {
      width = Math.min(width, d.getIntrinsicWidth());
    }

    // calculate scaled height
    int height = Math.round((float) (width * d.getIntrinsicHeight()) / d.getIntrinsicWidth());
    return MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
  }

  /**
   * Sets the measured size itself without calling super.onMeasure, ignoring the height spec's
   * mode.
   */
  private void adjustWidth(int widthMeasureSpec, int heightMeasureSpec) {
    // prepare adjustment
    int height = MeasureSpec.getSize(heightMeasureSpec);
    Drawable d = getDrawable();
    if (d == null) {
      setMeasuredDimension(0, height);
      return;
    }

    // adjust height
    if (!allowUpscaling) {
      height = Math.min(height, d.getIntrinsicHeight());
    }

    // calculate scaled width
    int width = height * d.getIntrinsicWidth() / d.getIntrinsicHeight();
    setMeasuredDimension(width, height);
  }

  public void setAllowUpscaling(boolean allowUpscaling) {
    this.allowUpscaling = allowUpscaling;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  public Mode getMode() {
    return mode;
  }

  public enum Mode {
    ADJUST_WIDTH,
    ADJUST_HEIGHT
  }
}
