package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws three bars that morph into an arrow as the progress goes from 0 to 1. The whole
 * shape is rotated about the centre of the bar stack.
 */
public class b 
  extends Drawable
{
  // Inverts the rotation direction of the spinning bars
  private boolean verticalMirror = false;
  // Intrinsic width and height
  private final int size;
  // Gap between the bars
  private float barGap;
  // Arrow head length
  private float arrowHeadLength;
  // Arrow shaft length
  private float arrowShaftLength;
  // Bar length
  private float barLength;
  // Progress from bars (0) to arrow (1)
  private float progress;
  // Direction mode; 3 and the default follow the layout direction
  private int arrowDirection = 2;
  // Whether the bars rotate with the progress
  private boolean spinEnabled;
  // Inset of the shaft ends, derived from the stroke width
  private float maxShaftInset;
  private final Paint paint = new Paint();
  private final Path path = new Path();
  /**
   * 45 degrees in radians. It is the final angle of the arrow-head arms and is used in the inset
   * maxShaftInset.
   */
  private static final float ARROW_HEAD_ANGLE = (float)Math.toRadians(45.0D);
  
  // Linear interpolation from start to end by fraction
  private static float lerp(float start, float end, float fraction)
  {
    return (end - start) * fraction + start;
  }
  
  public b(Context context)
  {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.MITER);
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setAntiAlias(true);
    
    // Theme attributes fill every size field. The TypedArray must be recycled after the last read.
    TypedArray array = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
    setColor(array.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
    setBarThickness(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0F));
    setSpinEnabled(array.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
    setGapSize(Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0F)));
    size = array.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
    barLength = Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0F));
    arrowHeadLength = Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0F));
    arrowShaftLength = array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0F);
    array.recycle();
  }
  
  /**
   * Like the other setters, this redraws only when the value actually changes.
   */
  public void setColor(int color)
  {
    if (color != paint.getColor())
    {
      paint.setColor(color);
      invalidateSelf();
    }
  }
  
  public void setSpinEnabled(boolean spin)
  {
    if (spinEnabled != spin)
    {
      spinEnabled = spin;
      invalidateSelf();
    }
  }
  
  public void setBarThickness(float thickness)
  {
    if (paint.getStrokeWidth() != thickness)
    {
      paint.setStrokeWidth(thickness);
      // Half the stroke times cos 45 degrees; e.g. thickness 4 gives about 1.414. It pulls the
      // shaft ends in and brings the arms together at the arrow tip.
      maxShaftInset = ((float)(thickness / 2.0F * Math.cos(ARROW_HEAD_ANGLE)));
      invalidateSelf();
    }
  }
  
  public void setVerticalMirror(boolean flip)
  {
    if (verticalMirror != flip)
    {
      verticalMirror = flip;
      invalidateSelf();
    }
  }
  
  public void setGapSize(float gap)
  {
    if (gap != barGap)
    {
      barGap = gap;
      invalidateSelf();
    }
  }
  
  public void setProgress(float progress)
  {
    if (this.progress != progress)
    {
      this.progress = progress;
      invalidateSelf();
    }
  }
  
  public void draw(Canvas canvas)
  {
    Rect bounds = getBounds();
    boolean flipped;
    // Mode 0 never flips and mode 1 always flips. Mode 3 flips when the layout direction is 0 and the default
    // when it is 1, so the two are opposite.
    switch (arrowDirection)
    {
    case 0: 
      flipped = false;
      break;
    case 1: 
      flipped = true;
      break;
    case 3: 
      if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0) {
        flipped = true;
      } else {
        flipped = false;
      }
      break;
    default: 
      if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1) {
        flipped = true;
      } else {
        flipped = false;
      }
      break;
    }
    // Equals arrowHeadLength times root 2; e.g. 8 gives about 11.31.
    float headDiagonal = (float)Math.sqrt(arrowHeadLength * arrowHeadLength * 2.0F);
    // At progress 0 the arms and the shaft all have barLength, so the shape reads as three
    // equal bars.
    float headLength = lerp(barLength, headDiagonal, progress);
    float shaftLength = lerp(barLength, arrowShaftLength, progress);
    float shaftInset = Math.round(lerp(0.0F, maxShaftInset, progress));
    float angle = lerp(0.0F, ARROW_HEAD_ANGLE, progress);
    // Both ranges sweep 180 degrees; flipping only moves the sweep to the other half-turn.
    float rotation = lerp(flipped ? 0.0F : -180.0F, flipped ? 180.0F : 0.0F, progress);
    float headDx = Math.round(headLength * Math.cos(angle));
    float headDy = Math.round(headLength * Math.sin(angle));
    // The path is reused across draws, so it is cleared before it is rebuilt.
    path.rewind();
    // This is the distance of the outer arms from the shaft. It starts at gap plus stroke, e.g. 3
    // + 2 = 5, and ends at -maxShaftInset so the arms meet at the tip.
    float barOffset = lerp(barGap + paint.getStrokeWidth(), -maxShaftInset, progress);
    float startX = -shaftLength / 2.0F;
    // Shaft: the middle bar, shortened by the inset at both ends.
    path.moveTo(startX + shaftInset, 0.0F);
    path.rLineTo(shaftLength - shaftInset * 2.0F, 0.0F);
    path.moveTo(startX, barOffset);
    path.rLineTo(headDx, headDy);
    path.moveTo(startX, -barOffset);
    path.rLineTo(headDx, -headDy);
    path.close();
    // Save and restore keep the translate and rotate from leaking into other drawing on the
    // canvas.
    canvas.save();
    float strokeWidth = paint.getStrokeWidth();
    // Centres the three-bar stack vertically. The integer step rounds half the spare height down
    // to an even pixel count. E.g. height 24, stroke 2, gap 3: spare 12 gives 6, plus 3 + 3 gives
    // 12.
    float centerY = (float)((float)((int)(bounds.height() - 3.0F * strokeWidth - barGap * 2.0F) / 4 * 2) + (strokeWidth * 1.5D + barGap));
    canvas.translate(bounds.centerX(), centerY);
    if (spinEnabled)
    {
      // verticalMirror inverts the spin direction on top of the flip.
      int direction = flipped ^ verticalMirror ? -1 : 1;
      canvas.rotate(direction * rotation);
    }
    else if (flipped)
    {
      // Without spinning, a flipped drawable is simply turned half a circle.
      canvas.rotate(180.0F);
    }
    canvas.drawPath(path, paint);
    canvas.restore();
  }
  
  public void setAlpha(int alpha)
  {
    if (alpha != paint.getAlpha())
    {
      paint.setAlpha(alpha);
      invalidateSelf();
    }
  }
  
  public void setColorFilter(ColorFilter colorFilter)
  {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }
  
  public int getIntrinsicHeight()
  {
    return size;
  }
  
  public int getIntrinsicWidth()
  {
    return size;
  }
  
  public int getOpacity()
  {
    return PixelFormat.TRANSLUCENT;
  }
}
