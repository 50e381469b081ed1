package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws three bars that morph into an arrow as the progress in k_2 goes from 0 to 1. The whole
 * shape is rotated about the centre of the bar stack.
 */
public class b 
  extends Drawable
{
  // Inverts the rotation direction of the spinning bars
  private boolean j_2 = false;
  // Intrinsic width and height
  private final int i;
  // Gap between the bars
  private float f;
  // Arrow head length
  private float c;
  // Arrow shaft length
  private float e;
  // Bar length
  private float d;
  // Progress from bars (0) to arrow (1)
  private float k_2;
  // Direction mode; 3 and the default follow the layout direction
  private int m = 2;
  // Whether the bars rotate with the progress
  private boolean g;
  // Inset of the shaft ends, derived from the stroke width
  private float l;
  private final Paint a_3 = new Paint();
  private final Path h = new Path();
  /**
   * 45 degrees in radians. It is the final angle of the arrow-head arms and is used in the inset
   * l.
   */
  private static final float b = (float)Math.toRadians(45.0D);
  
  // Linear interpolation from start to end by fraction
  private static float a(float start, float end, float fraction)
  {
    return (end - start) * fraction + start;
  }
  
  public b(Context context)
  {
    a_3.setStyle(Paint.Style.STROKE);
    a_3.setStrokeJoin(Paint.Join.MITER);
    a_3.setStrokeCap(Paint.Cap.BUTT);
    a_3.setAntiAlias(true);
    
    // Theme attributes fill every size field. The TypedArray must be recycled after the last read.
    TypedArray array = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
    a(array.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
    b(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0F));
    a(array.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
    c(Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0F)));
    i = array.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
    d = Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0F));
    c = Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0F));
    e = array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0F);
    array.recycle();
  }
  
  /**
   * Like the other setters, this redraws only when the value actually changes.
   */
  public void a(int color)
  {
    if (color != a_3.getColor())
    {
      a_3.setColor(color);
      invalidateSelf();
    }
  }
  
  public void a(boolean spin)
  {
    if (g != spin)
    {
      g = spin;
      invalidateSelf();
    }
  }
  
  public void b(float thickness)
  {
    if (a_3.getStrokeWidth() != thickness)
    {
      a_3.setStrokeWidth(thickness);
      // Half the stroke times cos 45 degrees; e.g. thickness 4 gives about 1.414. It pulls the
      // shaft ends in and brings the arms together at the arrow tip.
      l = ((float)(thickness / 2.0F * Math.cos(b)));
      invalidateSelf();
    }
  }
  
  public void b(boolean flip)
  {
    if (j_2 != flip)
    {
      j_2 = flip;
      invalidateSelf();
    }
  }
  
  public void c(float gap)
  {
    if (gap != f)
    {
      f = gap;
      invalidateSelf();
    }
  }
  
  public void d(float progress)
  {
    if (k_2 != progress)
    {
      k_2 = progress;
      invalidateSelf();
    }
  }
  
  public void draw(Canvas canvas)
  {
    Rect bounds = getBounds();
    boolean flipped;
    // Mode 0 never flips and mode 1 always flips. Mode 3 flips when h(this) is 0 and the default
    // when it is 1, so the two are opposite.
    switch (m)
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
    // Equals c times root 2; e.g. c = 8 gives about 11.31.
    float headDiagonal = (float)Math.sqrt(c * c * 2.0F);
    // At progress 0 the arms and the shaft all have bar length d, so the shape reads as three
    // equal bars.
    float headLength = a(d, headDiagonal, k_2);
    float shaftLength = a(d, e, k_2);
    float shaftInset = Math.round(a(0.0F, l, k_2));
    float angle = a(0.0F, b, k_2);
    // Both ranges sweep 180 degrees; flipping only moves the sweep to the other half-turn.
    float rotation = a(flipped ? 0.0F : -180.0F, flipped ? 180.0F : 0.0F, k_2);
    float headDx = Math.round(headLength * Math.cos(angle));
    float headDy = Math.round(headLength * Math.sin(angle));
    // The path is reused across draws, so it is cleared before it is rebuilt.
    h.rewind();
    // This is the distance of the outer arms from the shaft. It starts at gap plus stroke, e.g. 3
    // + 2 = 5, and ends at -l so the arms meet at the tip.
    float barOffset = a(f + a_3.getStrokeWidth(), -l, k_2);
    float startX = -shaftLength / 2.0F;
    // Shaft: the middle bar, shortened by the inset at both ends.
    h.moveTo(startX + shaftInset, 0.0F);
    h.rLineTo(shaftLength - shaftInset * 2.0F, 0.0F);
    h.moveTo(startX, barOffset);
    h.rLineTo(headDx, headDy);
    h.moveTo(startX, -barOffset);
    h.rLineTo(headDx, -headDy);
    h.close();
    // Save and restore keep the translate and rotate from leaking into other drawing on the
    // canvas.
    canvas.save();
    float strokeWidth = a_3.getStrokeWidth();
    // Centres the three-bar stack vertically. The integer step rounds half the spare height down
    // to an even pixel count. E.g. height 24, stroke 2, gap 3: spare 12 gives 6, plus 3 + 3 gives
    // 12.
    float centerY = (float)((float)((int)(bounds.height() - 3.0F * strokeWidth - f * 2.0F) / 4 * 2) + (strokeWidth * 1.5D + f));
    canvas.translate(bounds.centerX(), centerY);
    if (g)
    {
      // j_2 inverts the spin direction on top of the flip.
      int direction = flipped ^ j_2 ? -1 : 1;
      canvas.rotate(direction * rotation);
    }
    else if (flipped)
    {
      // Without spinning, a flipped drawable is simply turned half a circle.
      canvas.rotate(180.0F);
    }
    canvas.drawPath(h, a_3);
    canvas.restore();
  }
  
  public void setAlpha(int alpha)
  {
    if (alpha != a_3.getAlpha())
    {
      a_3.setAlpha(alpha);
      invalidateSelf();
    }
  }
  
  public void setColorFilter(ColorFilter colorFilter)
  {
    a_3.setColorFilter(colorFilter);
    invalidateSelf();
  }
  
  public int getIntrinsicHeight()
  {
    return i;
  }
  
  public int getIntrinsicWidth()
  {
    return i;
  }
  
  public int getOpacity()
  {
    return -3;
  }
}
