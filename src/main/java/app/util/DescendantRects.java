/*
 * Maps a rect from a descendant view's coordinates into an ancestor group's coordinates.
 * accumulateMatrix builds the transform by recursing up the parent chain. mapRectToGroup applies
 * that transform to a float copy of the rect and rounds the result back to ints, reusing scratch
 * objects kept per thread.
 */
package app.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DescendantRects {

    public static final ThreadLocal<Matrix> matrixCache = new ThreadLocal<>();
    public static final ThreadLocal<RectF> rectCache = new ThreadLocal<>();

    public static void accumulateMatrix(ViewParent parent, View view, Matrix m) {
        final ViewParent parent2 = view.getParent();
        // Recursion stops at the group or at a parent that is not a View, so the group's own
        // scroll and transform are never applied.
        if (parent2 instanceof View && parent2 != parent) {
            final View vp = (View) parent2;
            accumulateMatrix(parent, vp, m);
            m.preTranslate(-vp.getScrollX(), -vp.getScrollY());
        }

        // Because each step pre-multiplies, a point goes through this view's transform first, then
        // its left/top offset, then the parent's scroll and the ancestors' steps.
        m.preTranslate(view.getLeft(), view.getTop());

        if (!view.getMatrix().isIdentity()) {
            m.preConcat(view.getMatrix());
        }
    }

    public static void getDescendantRect(ViewGroup parent, View descendant, Rect out) {
        out.set(0, 0, descendant.getWidth(), descendant.getHeight());
        mapRectToGroup(parent, descendant, out);
    }

    /**
     * @param descendant The descendant to which the passed rect belongs
     * @param rect       A rect with coordinates in the descendant's coordinate system.
     */
    public static void mapRectToGroup(ViewGroup group, View descendant, Rect rect) {
        Matrix matrix = matrixCache.get();
        if (matrix == null) {
            matrix = new Matrix();
            matrixCache.set(matrix);
        } else {
            matrix.reset();
        }

        accumulateMatrix(group, descendant, matrix);

        RectF rectF = rectCache.get();
        if (rectF == null) {
            rectF = new RectF();
            rectCache.set(rectF);
        }
        rectF.set(rect);
        matrix.mapRect(rectF);
        // Each edge gets 0.5 added and is then truncated, so a mapped left of 2.6 becomes 3 and
        // one of 2.4 becomes 2.
        rect.set(
                (int) (rectF.left + 0.5f),
                (int) (rectF.top + 0.5f),
                (int) (rectF.right + 0.5f),
                (int) (rectF.bottom + 0.5f)
        );
    }
}
