/*
 * Shows a bitmap magnified around a chosen point. The magnification level becomes a scale matrix
 * that places the point stored by setPosicaoLupaMove at the view's centre. init prepares a lens
 * image, a DST_IN mask paint and a 300-pixel offscreen buffer, and switches to matrix scaling so
 * the custom matrix is used for drawing.
 */
package com.evsaria.picanim.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.evsaria.picanim.R;

public class NDES_LupaImageView extends AppCompatImageView {

    /**
     * Side length of the lens bitmaps and the buffer, in pixels.
     */
    private static int lupaSize = 300;
    private static float maxZoom = 8;
    private static float defaultZoom = 2;

    private Paint maskPaint;
    private Bitmap lupaBitmap;
    private Bitmap maskBitmap;
    private Bitmap imageBitmap;
    private Matrix zoomMatrix;
    private Bitmap lupaBuffer;
    private Canvas lupaCanvas;
    private float zoom = defaultZoom;
    private float lupaPosX,lupaPosY;

    public NDES_LupaImageView(Context context) {
        super(context);
        init();
    }

    public NDES_LupaImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public NDES_LupaImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }


    private void init(){
        // Skips loading resources in the layout editor preview.
        if(isInEditMode()){
            return;
        }
        maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        maskPaint.setFilterBitmap(true);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        lupaBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.lupa),lupaSize,lupaSize,true);
        maskBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.lupa_mask),lupaSize,lupaSize,true);
        lupaBuffer = Bitmap.createBitmap(lupaSize,lupaSize,Bitmap.Config.ARGB_8888);
        lupaCanvas = new Canvas(lupaBuffer);
        zoom = defaultZoom;
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The black background shows wherever the zoomed image doesn't cover the view.
        canvas.drawColor(Color.BLACK);
        super.onDraw(canvas);
    }

    /**
     * Only stored here; it takes effect on the next two-argument setImageBitmap call.
     */
    public void setPosicaoLupaMove(float posX, float posY){
        this.lupaPosX = posX;
        this.lupaPosY = posY;
    }

    public void setImageBitmap(Bitmap imageBitmap,float zoomNivel) {

        // Zoom is twice the level, capped at 8: level 3 gives 6, level 5 gives 8.
        zoom = Math.min(defaultZoom * zoomNivel,maxZoom);
        setImageMatrix(new Matrix());
        setImageBitmap(imageBitmap);
        zoomMatrix = new Matrix();
        zoomMatrix.postScale(zoom,zoom);
        // A bitmap point p lands at p*zoom - pos*zoom + half the view size, so the stored position
        // appears at the centre; getWidth() / 2 is integer division.
        zoomMatrix.postTranslate(-lupaPosX*zoom + getWidth() / 2, -lupaPosY*zoom + getHeight() / 2);
        setImageMatrix(zoomMatrix);
    }


    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.imageBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

}
