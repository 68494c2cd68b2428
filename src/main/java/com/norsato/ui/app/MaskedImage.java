/*
 * Image view that clips its drawable to a bitmap mask supplied by a subclass. Each draw paints the
 * drawable into an offscreen layer. It then draws the cached mask with DST_IN so only pixels under
 * the mask's opaque areas remain, and merges the layer back.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class MaskedImage extends ImageView {

  private static final Xfermode MASK_XFERMODE;
  private Bitmap maskBitmap;
  private Paint maskPaint;

  public MaskedImage(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MaskedImage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  protected void onDraw(Canvas canvas) {
    Drawable drawable = getDrawable();
    if (drawable == null)
      return;
    try {
      if (this.maskPaint == null) {
        this.maskPaint = new Paint();
        this.maskPaint.setFilterBitmap(false);
        this.maskPaint.setXfermode(MASK_XFERMODE);
      }

      // The offscreen layer keeps DST_IN from cutting away whatever is already on the canvas
      // beneath the view.
      int saveCount = canvas.saveLayer(0.0F, 0.0F, getWidth(), getHeight(),
          null, 31);
      // The drawable is stretched to the full view size.
      drawable.setBounds(0, 0, getWidth(), getHeight());
      drawable.draw(canvas);
      // The mask is built once and reused, and is rebuilt only if it is missing or recycled.
      if ((this.maskBitmap == null) || (this.maskBitmap.isRecycled()))
        this.maskBitmap = createMask();

      // Keep only the parts of the drawable covered by the mask
      canvas.drawBitmap(this.maskBitmap, 0.0F, 0.0F, this.maskPaint);
      canvas.restoreToCount(saveCount);
    } catch (Exception e) {
      StringBuilder builder = new StringBuilder().append("Attempting to draw with recycled bitmap. View ID = ");
      System.out.println("localStringBuilder==" + builder);
    }

  }

  /**
   * Subclasses return a bitmap whose alpha marks the visible area. It is drawn unscaled at the
   * top-left corner.
   */
  public abstract Bitmap createMask();

  static {
    MASK_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
  }
}
