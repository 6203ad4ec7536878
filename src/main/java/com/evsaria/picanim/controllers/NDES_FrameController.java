package com.evsaria.picanim.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evsaria.picanim.Delaunay.NDES_Delaunay;
import com.evsaria.picanim.beans.NDES_BitmapTriangulation;
import com.evsaria.picanim.beans.NDES_Point;

/**
 * Controla as informações dos frames usados na divisão da imagem usando Delaunay.
 */
public class NDES_FrameController {
    private static NDES_FrameController instance;

    //Valor máximo de alfa
    private int alphaMax = 255;
    /**
     * Quantidade em porcentagem(%) em que o opacidade o valor total é atingido e depois
     * começa a diminuir
     */
    private int fadePercent = 50;

    private NDES_FrameController() {
    }

    public static NDES_FrameController getInstance() {
        if (instance == null) {
            instance = new NDES_FrameController();
        }
        return instance;
    }

    /**
     * Computes alpha value based on current elapsed time
     * @param duration Total duration time (in milliseconds)
     * @param decorrido Total elapsed time (in milliseconds)
     * @return Calculated alpha value
     */
    public int computeAlpha(int duration, float decorrido) {
        // Integer arithmetic. With fadePercent 50 and duration 10000, fullIntervalo is 5000 and
        // the slope is 0.051 per ms. Alpha rises 0 to 255 over the first half and falls back to 0
        // over the second half, with no plateau: 2500 ms gives 128 and 5000 ms gives 255.
        // fadePercent * duration overflows int above about 42,949,672 ms.
        float fullIntervalo = fadePercent * duration / 100;
        float fadeSlope = alphaMax / fullIntervalo;
        float startFadeOut = duration - fullIntervalo;

        if (decorrido >= startFadeOut) return alphaMax + Math.round((startFadeOut - decorrido) * fadeSlope);
        else if (decorrido < fullIntervalo) return Math.round(fadeSlope * decorrido);
        return alphaMax;
    }

    public Bitmap renderFrame(NDES_Delaunay delaunay, int duration, float frameRate, float elapsedMilliseconds, Bitmap.Config bitmapOption) {
        // At 10000 ms and 30 fps, numFrames is 300 and 2000 ms gives 60 elapsed frames. Rounding
        // up makes the base move in steps of 1/numFrames.
        int numFrames = (int) Math.ceil(duration * frameRate / 1000f);
        int elapsedFrames = (int) Math.ceil(elapsedMilliseconds * frameRate / 1000f);

        for (NDES_Point e : delaunay.getPoints()) {
            if (!e.isFixed()) {
                // The start point mirrors the end through (x, y), so the base slides linearly from
                // 2x-endX to endX. For x=100 and endX=120 it goes from 80 to 120 and passes 100 at
                // mid-duration. Fixed points keep their base.
                float startX = e.getX() - (e.getEndX() - e.getX());
                float startY = e.getY() - (e.getEndY() - e.getY());
                e.setBase(startX + ((e.getEndX() - startX) / numFrames) * elapsedFrames,
                        startY + ((e.getEndY() - startY) / numFrames) * elapsedFrames);
            }
        }
        // A fresh bitmap on every call, sized to the triangulation's current bitmap. Only
        // triangles whose allFixed() is false are drawn on it.
        Bitmap inverseImageTemporary = Bitmap.createBitmap(delaunay.getBitmap().getWidth(), delaunay.getBitmap().getHeight(), bitmapOption);
        Canvas imageCanvas = new Canvas(inverseImageTemporary);

        for (NDES_BitmapTriangulation p : delaunay.getTriangulations()) {
            if (!p.allFixed()) {
                p.drawTexture(imageCanvas, bitmapOption);
            }
        }
        return inverseImageTemporary;
    }
}
