/*
 * An ImageView that fits a bitmap into its bounds, lets the user pinch-zoom and drag it, and
 * reports taps and four-direction swipes. setImageBitmap records the bitmap size, onMeasure uses
 * it to build a fit-and-center matrix and the drag limits, and onTouch passes every event to the
 * scale detector before doing its own drag, tap and swipe handling. onTouch and the inner zoom
 * listener share one Matrix plus the zoom, mode and limit fields, and both pull the matrix
 * translation back within [-maxDrag, 0] on each axis.
 */
package talmelia.pro.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView implements View.OnTouchListener {


    Context context;
    ScaleGestureDetector scaleDetector;

    Matrix matrix = new Matrix();

    /**
     * Scratch buffer for Matrix.getValues, which fills all 9 entries; the translation is read from
     * MTRANS_X and MTRANS_Y.
     */
    float[] matrixValues;
    // 0 = idle, 1 = dragging, 2 = zooming
    int touchMode = 0;

    /**
     * lastPoint is the previous move position, used for incremental panning; downPoint is kept
     * from ACTION_DOWN to measure the whole gesture on ACTION_UP.
     */
    PointF lastPoint = new PointF();
    PointF downPoint = new PointF();

    float minZoom = 1.0f;
    float maxZoom = 3.f;
    float currentZoom = 1.0f;

    /**
     * The offsets are the margins that center the fitted image. The content sizes are the fitted
     * image size at zoom 1. maxDragX and maxDragY are how far the translation may go negative at
     * the current zoom.
     */
    float offsetX, offsetY, viewWidth, viewHeight, maxDragY, maxDragX, contentWidth,
            contentHeight, imageWidth, imageHeight;
    private ResultCallback swipeListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;

        scaleDetector = new ScaleGestureDetector(context, new ZoomListener());

        // This initial translate is discarded once onMeasure calls setScale, which replaces the
        // whole matrix.
        matrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // MATRIX scale type is needed for the image matrix set here and in onTouch to be applied
        // when drawing.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(this);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);


        // Scales by the smaller ratio so the whole image fits. Example: a 1000x2000 view and a
        // 500x500 image give scaleX 2 and scaleY 4, so the scale is 2 and the image is drawn at
        // 1000x1000.
        float scaleX = (float) viewWidth / imageWidth;
        float scaleY = (float) viewHeight / imageHeight;
        float scale = Math.min(scaleX, scaleY);


        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
        currentZoom = 1;

        // Continuing the example, offsetY = (2000 - 1000) / 2 = 500 and offsetX = 0, so the image
        // is centered vertically.
        offsetY = viewHeight - (imageHeight * scale);
        offsetX = viewWidth - (imageWidth * scale);

        offsetY /= 2;
        offsetX /= 2;


        matrix.postTranslate(offsetX, offsetY);

        contentWidth = viewWidth - 2 * offsetX;
        contentHeight = viewHeight - 2 * offsetY;

        // Equals contentWidth * zoom - viewWidth, the width by which the zoomed image overflows
        // the view. At zoom 1 in the example it is 0; at zoom 2 it is 2000 - 1000 = 1000, so the x
        // translation may range over [-1000, 0].
        maxDragX = (viewWidth * currentZoom) - viewWidth - (2 * offsetX * currentZoom);
        maxDragY = (viewHeight * currentZoom) - viewHeight - (2 * offsetY * currentZoom);


        setImageMatrix(matrix);


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The detector runs first so that onScaleBegin can set touchMode to 2 before ACTION_MOVE
        // is handled, which stops panning during a pinch.
        scaleDetector.onTouchEvent(event);


        matrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MTRANS_X];
        float y = matrixValues[Matrix.MTRANS_Y];

        float touchX = 0f;
        float touchY;
        try {
            touchX = event.getX();
            touchY = event.getY();
        } catch (Exception e) {
            touchY = 0f;
        }
        PointF curr = new PointF(touchX, touchY);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(curr);
                downPoint.set(lastPoint);
                touchMode = 1;
                break;

            case MotionEvent.ACTION_UP:
                touchMode = 0;
                int xDiff = (int) Math.abs(curr.x - downPoint.x);
                int yDiff = (int) Math.abs(curr.y - downPoint.y);
                // Less than 3 px of movement on both axes is a tap. Otherwise a swipe is reported
                // only at zoom exactly 1 with a listener set, and only once one axis has moved at
                // least 50 px. onScale can set the zoom back to exactly 1 by clamping to minZoom.
                if (xDiff < 3 && yDiff < 3)
                    performClick();
                else if (currentZoom != 1 || swipeListener == null)
                    break;
                else if (!(xDiff < 50) || !(yDiff < 50)) {
                    // The axis with the larger movement decides. Right calls onSuccess, left
                    // onStart, down onError and up onFinish. Example: down at (100,100) and up at
                    // (180,120) give xDiff 80 and yDiff 20, so x dominates and is positive, which
                    // calls onSuccess.
                    if (xDiff > yDiff) {
                        if ((curr.x - downPoint.x) > 0)
                            swipeListener.onSuccess();
                        else if ((curr.x - downPoint.x) < 0)
                            swipeListener.onStart();
                    } else if ((curr.y - downPoint.y) > 0)
                        swipeListener.onError();
                    else if ((curr.y - downPoint.y) < 0)
                        swipeListener.onFinish();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one pointer ends the gesture mode, so no panning resumes until a new
                // ACTION_DOWN sets touchMode back to 1.
                touchMode = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    float deltaX = curr.x - lastPoint.x;
                    float deltaY = curr.y - lastPoint.y;

                    float scaleWidth = Math.round(contentWidth * currentZoom);
                    float scaleHeight = Math.round(contentHeight * currentZoom);

                    // When the zoomed image is narrower than the view, horizontal drag is frozen;
                    // when it is shorter, vertical drag is frozen. Each free axis has its delta
                    // cut so the translation lands exactly on 0 or -maxDrag. Example: x = -900,
                    // maxDragX = 1000 and deltaX = -200 would give -1100, so deltaX becomes -(-900
                    // + 1000) = -100 and the translation stops at -1000.
                    if (scaleWidth < viewWidth) {
                        deltaX = 0;
                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -maxDragY)
                            deltaY = -(y + maxDragY);
                    } else if (scaleHeight < viewHeight) {
                        deltaY = 0;
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -maxDragX)
                            deltaX = -(x + maxDragX);
                    } else {
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -maxDragX)
                            deltaX = -(x + maxDragX);

                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -maxDragY)
                            deltaY = -(y + maxDragY);
                    }


                    matrix.postTranslate(deltaX, deltaY);
                    // Updated only after a move so each delta is measured from the previous event
                    // rather than from the down point.
                    lastPoint.set(curr.x, curr.y);
                }
                break;
        }
        setImageMatrix(matrix);
        invalidate();

        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap keeps the earlier dimensions, so onMeasure goes on using the previous
        // image size.
        if (bm == null)
            return;
        else {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Each scale event is limited to a 5% change either way, which smooths the zoom. The
            // literal 1.05 is a double, so the result is cast back to float.
            float mScaleFactor = (float) Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05);
            float prevZoom = currentZoom;
            currentZoom *= mScaleFactor;

            // When the zoom would go past a limit, the factor is recomputed so the matrix lands
            // exactly on the limit. Example: prevZoom 2.9 times 1.05 gives 3.045, so the factor
            // becomes 3 / 2.9 ≈ 1.034 and the zoom becomes 3.
            if (currentZoom > maxZoom) {
                mScaleFactor = maxZoom / prevZoom;
                currentZoom = maxZoom;
            } else if (currentZoom < minZoom) {
                mScaleFactor = minZoom / prevZoom;
                currentZoom = minZoom;
            }


            maxDragX = (viewWidth * currentZoom) - viewWidth - (2 * offsetX * currentZoom);
            maxDragY = (viewHeight * currentZoom) - viewHeight - (2 * offsetY * currentZoom);

            // While the image still fits the view on either axis, it scales about the view center
            // so it stays centered. Otherwise it scales about the pinch focus. Only shrinking then
            // pulls the translation back inside the limits.
            if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight) {
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2f, viewHeight / 2f);
                if (mScaleFactor < 1) {
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];

                    if (mScaleFactor < 1) {
                        int scaleWidth = Math.round(contentWidth * currentZoom);
                        if (scaleWidth < viewWidth) {
                            if (y < -maxDragY)
                                matrix.postTranslate(0, -(y + maxDragY));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        } else {
                            if (x < -maxDragX)
                                matrix.postTranslate(-(x + maxDragX), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                matrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];

                if (mScaleFactor < 1) {
                    if (x < -maxDragX)
                        matrix.postTranslate(-(x + maxDragX), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -maxDragY)
                        matrix.postTranslate(0, -(y + maxDragY));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }

            return true;
        }

    }


    /**
     * Applies from the next scale event; the current zoom is not rescaled.
     */
    public void setMaxZoom(float max) {
        this.maxZoom = max;
    }

    /**
     * Passing null turns off swipe reporting, because ACTION_UP checks for a listener before
     * testing for a swipe.
     */
    public void setOnTouchMoveListsner(ResultCallback listener) {
        swipeListener = listener;
    }

}
