/*
 * Paints soft shadows: corner arcs use radial gradients and straight edges use linear gradients.
 * Both fade from a semi-opaque core color through a fainter mid color to full transparency.
 * setShadowColor sets the three colors, which drawCorner, drawEdge and the solid cornerPaint all
 * share. The color and stop arrays are static and are refilled on every draw call, so all
 * instances share them and each call overwrites what the last one set. Each draw call applies the
 * given matrix inside a save/restore pair, so the canvas state is unchanged afterwards.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class ShadowDrawer {
    /**
     * Static and refilled by every drawEdge call before its gradient is built.
     */
    public static final int[] linearColors = new int[3];
    public static final float[] linearStops = new float[]{0.0f, 0.5f, 1.0f};
    public static final int[] radialColors = new int[4];
    /**
     * Slots 0 and 3 stay fixed, while drawCorner overwrites slots 1 and 2 on every call to match
     * the shadow width.
     */
    public static final float[] radialStops = new float[]{0.0f, 0.0f, 0.5f, 1.0f};
    public final Path arcPath = new Path();
    public final Paint clearPaint = new Paint();
    public int coreColor;
    public int edgeColor;
    public final Paint arcPaint;
    public final Paint edgePaint;
    public int midColor;
    public final Paint cornerPaint = new Paint();

    public ShadowDrawer() {
        this(Color.BLACK);
    }

    public ShadowDrawer(int shadowColor) {
        // This can run before the paints below exist because cornerPaint, the only paint it
        // touches, is created by its field initializer.
        setShadowColor(shadowColor);
        this.clearPaint.setColor(0);
        // Flag 4 is Paint.DITHER_FLAG, which smooths the gradient steps; edgePaint copies these
        // settings.
        this.arcPaint = new Paint(4);
        this.arcPaint.setStyle(Paint.Style.FILL);
        this.edgePaint = new Paint(this.arcPaint);
    }

    public void drawCorner(Canvas canvas, Matrix matrix, RectF rectF, int i, float f, float f2) {
        // A negative sweep keeps the gradient order reversed and skips clipping the arc
        boolean z = f2 < 0.0f;
        Path path = this.arcPath;
        if (z) {
            int[] iArr = radialColors;
            iArr[0] = 0;
            iArr[1] = this.edgeColor;
            iArr[2] = this.midColor;
            iArr[3] = this.coreColor;
        } else {
            // For a non-negative sweep, this builds the pie wedge of the original oval and then
            // grows the oval outward by i on every side, so the gradient covers the wedge plus the
            // shadow band.
            path.rewind();
            path.moveTo(rectF.centerX(), rectF.centerY());
            path.arcTo(rectF, f, f2);
            path.close();
            float f3 = -i;
            rectF.inset(f3, f3);
            int[] iArr2 = radialColors;
            iArr2[0] = 0;
            iArr2[1] = this.coreColor;
            iArr2[2] = this.midColor;
            iArr2[3] = this.edgeColor;
        }
        float fWidth = rectF.width() / 2.0f;
        // RadialGradient needs a positive radius, so a zero or negative width draws nothing.
        if (fWidth <= 0.0f) {
            return;
        }
        // Stop 1 is where the shadow ring starts, as a fraction of the radius, and stop 2 sits
        // halfway between it and the edge. Example: a width of 40 after growing and i = 4 gives
        // radius 20 and stops 0, 0.8, 0.9, 1.
        float f4 = 1.0f - ((i * 1.0f) / fWidth);
        float[] fArr = radialStops;
        fArr[1] = f4;
        fArr[2] = ((1.0f - f4) / 2.0f) + f4;
        RadialGradient radialGradient = new RadialGradient(rectF.centerX(), rectF.centerY(), fWidth, radialColors, radialStops, Shader.TileMode.CLAMP);
        this.arcPaint.setShader(radialGradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.scale(1.0f, rectF.height() / rectF.width());
        if (!z) {
            // Clipping out the inner wedge leaves only the ring outside it to receive the shadow.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, this.clearPaint);
        }
        canvas.drawArc(rectF, f, f2, true, this.arcPaint);
        canvas.restore();
    }

    public void drawEdge(Canvas canvas, Matrix matrix, RectF rectF, int i) {
        // Grows the rect upward by i while keeping its bottom, because bottom gains i and then the
        // whole rect shifts up by i. Example: top 10, bottom 20, i 5 becomes top 5, bottom 20.
        rectF.bottom += i;
        rectF.offset(0.0f, -i);
        int[] iArr = linearColors;
        iArr[0] = this.edgeColor;
        iArr[1] = this.midColor;
        iArr[2] = this.coreColor;
        // Vertical gradient that is transparent at the new top and reaches the core color at the
        // bottom.
        this.edgePaint.setShader(new LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, iArr, linearStops, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rectF, this.edgePaint);
        canvas.restore();
    }

    public Paint getCornerPaint() {
        return this.cornerPaint;
    }

    public void setShadowColor(int i) {
        // The core keeps alpha 68 of 255, the mid color 20, and the edge is fully transparent; all
        // three replace the input's own alpha.
        this.coreColor = ColorUtils.setAlphaComponent(i, 68);
        this.midColor = ColorUtils.setAlphaComponent(i, 20);
        this.edgeColor = ColorUtils.setAlphaComponent(i, 0);
        this.cornerPaint.setColor(this.coreColor);
    }
}
