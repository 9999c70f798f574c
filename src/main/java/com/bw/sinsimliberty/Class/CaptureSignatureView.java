/*
 * Records finger strokes into one Path and redraws it on every invalidate as a black stroke 6
 * pixels wide with round joins and caps. Touch events extend the path as they arrive. getBitmap
 * paints the view onto a new white bitmap of the view's size, and ClearCanvas resets the path and
 * redraws.
 */
package com.bw.sinsimliberty.Class;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad the customer signs on with a finger. getBitmap returns the drawing on white, and
 * ClearCanvas empties it.
 */
public class CaptureSignatureView extends View {

    /**
     * All strokes share one Path. Each ACTION_DOWN starts a new subpath with moveTo, so lifting
     * the finger never joins two strokes with a line.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CaptureSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            // Any other action returns false, so the event is not consumed and the path is left
            // unchanged.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public Bitmap getBitmap() {
        // Width and height are at least 1 because createBitmap throws for a zero size, which is
        // what the view reports before it is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // draw paints the view's background and then onDraw over the white fill. Nothing is
        // cached, so each call allocates a new bitmap.
        draw(canvas);
        return bitmap;
    }

    public void ClearCanvas() {
        path.reset();
        invalidate();
    }
}
