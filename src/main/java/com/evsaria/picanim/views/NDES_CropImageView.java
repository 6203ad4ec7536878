/*
 * Lets the user pick a rectangular crop region on a bitmap by dragging, and shows the result as
 * one composed bitmap. The source is dimmed by overlayPaint everywhere except inside cropRect,
 * with a dashed border and rule-of-thirds lines drawn on top. cropRect is held in source-bitmap
 * pixels: setImageBitmap stores the untouched source and resets the mode, and setModoAtual sets
 * the aspect ratio and a starting rectangle. onTouch maps each touch back into bitmap space, edits
 * cropRect in place and re-renders. cropRect stays null until a bitmap has been given.
 */
package com.evsaria.picanim.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsaria.picanim.R;
import com.evsaria.picanim.beans.NDES_BitmapTriangulation;
import com.evsaria.picanim.controllers.NDES_Utils;

public class NDES_CropImageView extends AppCompatImageView implements View.OnTouchListener {

    /**
     * Mode ids for setModoAtual. In the code below, ORIGINAL keeps the current rectangle and
     * unlocks the aspect ratio, while LIVRE resets to the whole bitmap and locks to the bitmap's
     * own height/width ratio.
     */
    public static final int ORIGINAL = 0;
    public static final int QUADRADO = 1;
    public static final int LIVRE = 2;
    public static final int _16_9 = 3;
    public static final int _4_3 = 4;

    /**
     * Zone the current drag started in: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right
     * corner, 5 centre (move), 6 top, 7 bottom, 8 left, 9 right edge; 0 means outside the crop,
     * and the drag then changes nothing.
     */
    private int actionHandle = 0;
    private Paint overlayPaint, gridPaint;
    private Bitmap bitmapOriginal;
    /**
     * Locked height-to-width ratio used while resizing; 0 means the rectangle resizes freely.
     */
    private float proportion = 0f;
    /**
     * Previous touch position in bitmap coordinates, used to turn each move event into a dx/dy
     * step; replaced on ACTION_DOWN.
     */
    private PointF lastPoint;
    /**
     * Crop region in source-bitmap pixels; onTouch changes this object's fields in place.
     */
    private RectF cropRect;

    private int modoAtual = LIVRE;

    public NDES_CropImageView(Context context) {
        super(context);
        init();
    }

    public NDES_CropImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        overlayPaint.setColor(NDES_Utils.getColor(getContext(), R.color.colorFundoCrop));

        gridPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        gridPaint.setStrokeWidth(3);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{NDES_BitmapTriangulation.dashLength, NDES_BitmapTriangulation.dashLength * 2}, 0));

        // bitmapOriginal is still null here, so this only records the mode; the rectangle is built
        // once a bitmap arrives.
        setModoAtual(LIVRE);

        setOnTouchListener(this);

    }

    /**
     * Rebuilds the displayed image from scratch on each call: a mutable ARGB_8888 copy of the
     * source is covered with overlayPaint, the crop area is copied back from the source at the
     * same position so it alone stays undimmed, and the grid layer is drawn over it. Crop
     * coordinates are truncated to int for the pixel copy. Needs bitmapOriginal and cropRect to be
     * set.
     */
    public void renderCrop() {

        Bitmap retangulo = getGrade();

        Bitmap imagemFinal = bitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(imagemFinal);

        canvas.drawPaint(overlayPaint);

        Bitmap cropBitmap = Bitmap.createBitmap(bitmapOriginal, (int) cropRect.left, (int) cropRect.top, (int) cropRect.width(), (int) cropRect.height());
        canvas.drawBitmap(cropBitmap, cropRect.left, cropRect.top, new Paint(Paint.FILTER_BITMAP_FLAG));

        canvas.drawBitmap(retangulo, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Goes straight to the superclass so the overriding setImageBitmap doesn't replace
        // bitmapOriginal with this composed image.
        super.setImageBitmap(imagemFinal);
    }


    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmapOriginal = bitmap;
        // Rebuilds cropRect for the new bitmap size, and renders once itself.
        setModoAtual(LIVRE);
        renderCrop();
    }

    /**
     * Keeps the caller's RectF itself, so later drags change the caller's object too; nothing is
     * redrawn until the next render.
     */
    public void setCrop(RectF rectCrop) {
        this.cropRect = rectCrop;
    }

    /**
     * Returns the live rectangle, not a copy.
     */
    public RectF getCrop() {
        return this.cropRect;
    }


    /**
     * Draws the crop outline and the third lines onto a transparent layer the size of the source.
     * The two inner rectangles supply the four third lines through their edges: for a 300x300 crop
     * at the origin, the horizontal one spans y 100 to 200 and the vertical one spans x 100 to
     * 200.
     */
    private Bitmap getGrade() {
        Bitmap retangulo = Bitmap.createBitmap(bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retangulo);

        canvas.drawRect(cropRect, gridPaint);

        float third_width = cropRect.width() / 3;
        float third_height = cropRect.height() / 3;

        RectF horizontal = new RectF(cropRect.left, cropRect.top + third_height, cropRect.right, cropRect.top + (2 * third_height));
        RectF vertical = new RectF(cropRect.left + third_width, cropRect.top, cropRect.left + (2 * third_width), cropRect.bottom);

        canvas.drawRect(horizontal, gridPaint);
        canvas.drawRect(vertical, gridPaint);
        return retangulo;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {

        super.invalidate();
    }

    public int getModoAtual() {
        return modoAtual;
    }

    /**
     * Records the mode and, once a bitmap exists, sets proportion and a centred starting
     * rectangle, then re-renders.
     */
    public void setModoAtual(int modoAtual) {
        this.modoAtual = modoAtual;
        if(bitmapOriginal==null) return;
        float w = bitmapOriginal.getWidth();
        switch (modoAtual){
            case ORIGINAL:
                proportion = 0;
                break;
            case QUADRADO:
                // Largest centred square: for 1000x600, l=600, x=200, y=0, giving 200,0,800,600.
                float l = Math.min(bitmapOriginal.getWidth(), bitmapOriginal.getHeight());
                float x = (int) ((bitmapOriginal.getWidth() - l) / 2f);
                float y = (int) ((bitmapOriginal.getHeight() - l) / 2f);
                cropRect = new RectF(x, y, x + l, y + l);
                proportion = 1f;
                break;
            case LIVRE:
                // Whole bitmap; proportion becomes its own height/width, so later resizing keeps
                // the image's shape rather than being free.
                cropRect=new RectF(0,0,bitmapOriginal.getWidth(),bitmapOriginal.getHeight());
                proportion = ((float) bitmapOriginal.getHeight()) / bitmapOriginal.getWidth();
                break;
            case _4_3:
                // Starts from full width and shrinks to full height if the ratio wouldn't fit: for
                // 1000x600, 1000*0.75=750 > 600, so w=800, x=100, y=0, giving 100,0,900,600.
                proportion = (float) 3 / 4;
                if(bitmapOriginal.getWidth() * proportion > bitmapOriginal.getHeight()){
                    w = (float)4/3*bitmapOriginal.getHeight();
                }
                x = (int) ((bitmapOriginal.getWidth() -  w) / 2f);
                y = (int) ((bitmapOriginal.getHeight() -  (proportion *  w)) / 2f);
                cropRect=new RectF(x,y,x+w,y+(proportion*w));
                break;
            case _16_9:
                // Same steps as 4:3. For 1000x600, 1000*9/16=562.5 fits, so w stays 1000 and
                // y=(600-562.5)/2 truncates to 18, giving 0,18,1000,580.5.
                proportion = (float) 9 / 16;
                if(bitmapOriginal.getWidth() * proportion > bitmapOriginal.getHeight()){
                    w = (float)16/9*bitmapOriginal.getHeight();
                }
                x = (int) ((bitmapOriginal.getWidth() -  w) / 2f);
                y = (int) ((bitmapOriginal.getHeight() -  (proportion *  w)) / 2f);
                cropRect=new RectF(x,y,x+w,y+(proportion*w));
                break;
        }
        renderCrop();

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // There is nothing to drag until a bitmap has given the crop its rectangle.
        if (cropRect == null) return false;
        // Converts the touch from view coordinates into bitmap pixels by inverting the matrix the
        // ImageView draws the image with, so the deltas match cropRect's units.
        int index = event.getActionIndex();
        PointF currentPoint = null;
        float[] pontos = new float[2];
        pontos[0] = event.getX(index);
        pontos[1] = event.getY(index);
        Matrix inverse = new Matrix();
        Matrix imageMatriz = getImageMatrix();
        imageMatriz.invert(inverse);
        inverse.postTranslate(getScrollX(), getScrollY());
        inverse.mapPoints(pontos);
        currentPoint = new PointF(pontos[0], pontos[1]);
        // Step since the previous event; 0 when no earlier point is known.
        float dx = lastPoint != null ? currentPoint.x - lastPoint.x : 0;
        float dy = lastPoint != null ? currentPoint.y - lastPoint.y : 0;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastPoint = new PointF(pontos[0], pontos[1]);
            actionHandle = 0;

            // Hit zones are the 3x3 grid of thirds of the crop rectangle; corners are tested
            // first, so a point on a shared border picks the corner. A touch outside every zone
            // leaves actionHandle at 0.
            if (getBottomRightRect().contains(currentPoint.x, currentPoint.y)) {
                actionHandle = 4;
            } else if (getBottomLeftRect().contains(currentPoint.x, currentPoint.y)) {
                actionHandle = 3;
            } else if (getTopLeftRect().contains(currentPoint.x, currentPoint.y)) {
                actionHandle = 1;
            } else if (getTopRightRect().contains(currentPoint.x, currentPoint.y)) {
                actionHandle = 2;
            } else if (getCenterRect().contains(currentPoint.x, currentPoint.y)) {
                actionHandle = 5;
            }else if(getRightCenterRect().contains(currentPoint.x,currentPoint.y)){
                actionHandle=9;
            }else if(getLeftCenterRect().contains(currentPoint.x,currentPoint.y)){
                actionHandle=8;
            }else if(getTopCenterRect().contains(currentPoint.x,currentPoint.y)){
                actionHandle=6;
            }else if(getBottomCenterRect().contains(currentPoint.x,currentPoint.y)){
                actionHandle=7;
            }

            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // With a locked ratio, a corner's vertical step is derived from its horizontal one.
            // Top-right and bottom-left grow with their vertical edge moving opposite to the
            // horizontal one, so the sign flips: at proportion 0.75, dx=40 gives dy=30 for
            // bottom-right and -30 for top-right.
            if(proportion!=0 && actionHandle!=5){ // Atualiza o y proporcional se necessario
                dy = proportion*dx;
                if(actionHandle==2||actionHandle==3){
                    dy*=-1;
                }
            }



                // Minimum crop size: a quarter of the bitmap's width and height.
                int limitador_x = (int) (bitmapOriginal.getWidth() * 0.25f);
                int limitador_y = (int) (bitmapOriginal.getHeight() * 0.25f);

                switch (actionHandle) {
                    case 1: // top-left
                        // Each corner step is applied whole or not at all. If it would leave the
                        // bitmap or go below the minimum on either axis, the rectangle stays put
                        // instead of being clamped, so a fast drag may stop short of the edge.
                        if (cropRect.left + dx >= 0 && cropRect.top + dy >= 0 && cropRect.left + dx <= cropRect.right - limitador_x && cropRect.top + dy <= cropRect.bottom - limitador_y) {
                            cropRect.left += dx;
                            cropRect.top += dy;
                        }
                        break;
                    case 2: // top-right
                        if (cropRect.right + dx <= bitmapOriginal.getWidth() && cropRect.top + dy >= 0 && cropRect.right + dx >= cropRect.left + limitador_x && cropRect.top + dy <= cropRect.bottom - limitador_y) {
                            cropRect.right += dx;
                            cropRect.top += dy;
                        }
                        break;
                    case 3: // bottom-left
                        if (cropRect.left + dx >= 0 && cropRect.bottom + dy <= bitmapOriginal.getHeight() && cropRect.left + dx <= cropRect.right - limitador_x && cropRect.bottom + dy >= cropRect.top + limitador_y) {
                            cropRect.left += dx;
                            cropRect.bottom += dy;
                        }
                        break;
                    case 4: // bottom-right
                        if (cropRect.right + dx <= bitmapOriginal.getWidth() && cropRect.bottom + dy <= bitmapOriginal.getHeight() && cropRect.right + dx >= cropRect.left + limitador_x && cropRect.bottom + dy >= cropRect.top + limitador_y) {
                            cropRect.right += dx;
                            cropRect.bottom += dy;
                        }
                        break;

                    case 5:
                        // Moving checks each axis on its own, so the rectangle can still slide
                        // along an edge it is pressed against.
                        if (cropRect.right + dx <= bitmapOriginal.getWidth() && cropRect.left + dx >= 0) {
                            cropRect.offset(dx, 0);
                        }

                        if (cropRect.bottom + dy <= bitmapOriginal.getHeight() && cropRect.top + dy >= 0) {
                            cropRect.offset(0, dy);
                        }
                        break;

                }
            // Prepares dx/dy for the edge handles. With a locked ratio, the two perpendicular
            // edges each move half the needed amount: left/right use dy = proportion*dx/2, and
            // top/bottom take the raw vertical step with dx = dy/proportion/2. At proportion 0.5,
            // dragging the top up 20 gives dy=-20 and dx=-20, so the width grows 40 and the height
            // 20. Without a lock, only the dragged axis moves.
            if(proportion!=0){
                if(actionHandle==8||actionHandle==9){
                    dy /= 2;

                }else if(actionHandle==6||actionHandle==7){
                    if(lastPoint != null){
                        dy = currentPoint.y - lastPoint.y;
                    }
                    else{
                        dy = 0;
                    }
                    dx = dy/proportion/2;
                }else{
                    dy = 0;
                }
            }else{
                if(actionHandle==8||actionHandle==9){
                    dy = 0;
                }else if(actionHandle==6||actionHandle==7){
                    dx = 0;
                }
            }

                switch (actionHandle) {
                    case 6:/* top-center*/
                        // Edge steps are likewise all-or-nothing; the minimum size is checked only
                        // along the dragged axis.
                        if (cropRect.top + dy >= 0 && cropRect.left + dx >= 0 && cropRect.right - dx <= bitmapOriginal.getWidth() && cropRect.top + dy <= cropRect.bottom - limitador_y) {
                            cropRect.top += dy;
                            cropRect.left += dx;
                            cropRect.right -= dx;
                        }
                        break;
                    case 7: /* bottom-center*/
                        if (cropRect.bottom + dy <= bitmapOriginal.getHeight() && cropRect.left -dx  >= 0 && cropRect.right + dx <= bitmapOriginal.getWidth() && cropRect.bottom + dy >= cropRect.top + limitador_y) {
                            cropRect.bottom += dy;
                            cropRect.left -= dx;
                            cropRect.right += dx;
                        }
                        break;
                    case 8:/* left-center*/
                        if (cropRect.left + dx >= 0 && cropRect.top + dy >= 0 && cropRect.bottom - dy <= bitmapOriginal.getHeight() && cropRect.left + dx <= cropRect.right - limitador_x) {
                            cropRect.left+=dx;
                            cropRect.top+=dy;
                            cropRect.bottom-=dy;
                        }
                        break;
                    case 9:/* right-center*/
                        if (cropRect.right + dx <= bitmapOriginal.getWidth() && cropRect.top - dy  >= 0 && cropRect.bottom + dy <= bitmapOriginal.getHeight() && cropRect.right + dx >= cropRect.left + limitador_x) {
                            cropRect.right += dx;
                            cropRect.top -= dy;
                            cropRect.bottom += dy;
                        }
                        break;
                }


            // Stored even when no step was applied, so the next delta is measured from here rather
            // than from the start of the drag.
            lastPoint = currentPoint;
            // Rebuilds the full composed bitmap on every move event.
            renderCrop();
            return true;
        }
        // lastPoint is kept after release; the next ACTION_DOWN replaces it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            return true;
        }
        return false;
    }

    /**
     * Top-left cell of the crop's 3x3 grid; each helper below returns its matching cell, built
     * fresh from the current cropRect on every call.
     */
    private RectF getTopLeftRect() {
        return new RectF(
                cropRect.left,
                cropRect.top,
                cropRect.left + (cropRect.width() / 3),
                cropRect.top + (cropRect.height() / 3)
        );
    }

    private RectF getTopRightRect() {
        return new RectF(
                cropRect.right - (cropRect.width() / 3),
                cropRect.top,
                cropRect.right,
                cropRect.top + (cropRect.height() / 3)
        );
    }

    private RectF getBottomRightRect() {
        return new RectF(
                cropRect.right - (cropRect.width() / 3),
                cropRect.bottom - (cropRect.height() / 3),
                cropRect.right,
                cropRect.bottom
        );
    }

    private RectF getBottomLeftRect() {
        return new RectF(
                cropRect.left,
                cropRect.bottom - (cropRect.height() / 3),
                cropRect.left + (cropRect.width() / 3),
                cropRect.bottom
        );
    }

    /**
     * Middle cell, which starts a move instead of a resize.
     */
    private RectF getCenterRect() {
        float w = cropRect.width() / 3;
        float h = cropRect.height() / 3;
        return new RectF(
                cropRect.left + w,
                cropRect.top + h,
                cropRect.right - w,
                cropRect.bottom - h
        );
    }

    private RectF getTopCenterRect(){
        float w = cropRect.width() / 3;
        return new RectF(
                cropRect.left+w,
                cropRect.top,
                cropRect.right -w,
                cropRect.top+(cropRect.height()/3)
        );
    }

    private RectF getBottomCenterRect(){
        float w = cropRect.width() / 3;
        return new RectF(
                cropRect.left+w,
                cropRect.bottom-(cropRect.height()/3),
                cropRect.right -w,
                cropRect.bottom
        );
    }
    private RectF getLeftCenterRect(){
        float h = cropRect.height() / 3;
        return new RectF(
                cropRect.left,
                cropRect.top + h,
                cropRect.left + (cropRect.width()/3),
                cropRect.bottom - h
        );
    }
    private RectF getRightCenterRect(){
        float h = cropRect.height() / 3;
        return new RectF(
                cropRect.right - (cropRect.width()/3),
               cropRect.top+h,
                cropRect.right,
                cropRect.bottom-h
        );
    }
}
