/*
 * Keeps a copy of the project's bitmap, scaled so its longer side is 800 px, and a Delaunay
 * triangulation built over it, and renders both still previews and looping animation frames. Every
 * getInstance(project) call rebuilds the scaled bitmap and triangulation through updateProject.
 * startAnimation runs prepareFrames, then a CountDownTimer calls renderFrameAt on each tick, hands
 * the frame to the listener and restarts the loop when it ends. renderFrameAt uses the layers,
 * paint and scale factor that prepareFrames sets, so prepareFrames must run first. The point
 * methods read and change the points held by the triangulation.
 */
package com.evsaria.picanim.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.Log;

import com.evsaria.picanim.Delaunay.NDES_Delaunay;
import com.evsaria.picanim.beans.NDES_BitmapTriangulation;
import com.evsaria.picanim.beans.NDES_Point;
import com.evsaria.picanim.beans.NDES_project;

import java.util.LinkedList;
import java.util.List;

/**
 * Controla a animação da imagem e do processo de triangulação de Delaunay.
 * E também toda a manipulação dos pontos.
 */
public class NDES_AnimacaoController {
    /**
     * Shared instance. getInstance() without arguments returns null until getInstance(project) has
     * run, and getScaledWidth and getScaledHeight dereference it.
     */
    private static NDES_AnimacaoController instance;
    public NDES_Delaunay delaunay;
    public NDES_project project;
    public NDES_FrameController frameController;

    //tempo total da animação em milisegundos
    public int duration = 10000;

    private Paint paint;
    private Bitmap scaledBitmap;
    private Canvas canvas;
    private NDES_Point highlightPoint;
    private CountDownTimer timer;
    // The layers that prepareFrames builds and renderFrameAt draws from.
    private Bitmap.Config config;
    private Paint portionPaint, framePaint;
    private Bitmap newMaskedAnimation, currentFrame;
    private Canvas canvasMount;
    private float qualidade;
    public AnimateListener listener = null;

    private NDES_AnimacaoController(NDES_project project) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        updateProject(project);
        //frame controller singleton
        frameController = NDES_FrameController.getInstance();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        // SRC_IN draws the source only where the destination already has pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public static NDES_AnimacaoController getInstance(NDES_project project) {
        if (instance == null) {
            instance = new NDES_AnimacaoController(project);
        } else {
            instance.updateProject(project);
        }
        return instance;
    }

    public static NDES_AnimacaoController getInstance() {
        return instance;
    }

    /**
     * Scales by 800 over the longer side. For 1600x1200, escala is 0.5, giving 800x600; a square
     * image takes the height branch. The old triangulation is recycled before it is replaced.
     */
    private void updateProject(NDES_project project) {
        this.project = project;

        float width = project.getBitmap().getWidth();
        float height = project.getBitmap().getHeight();

        float escala = 1;
        if (width > height) {
            escala = 800 / width;
        } else {
            escala = 800 / height;
        }

        scaledBitmap = Bitmap.createScaledBitmap(project.getBitmap(), Math.round(width * escala), Math.round(height * escala), true);

        if (delaunay != null) {
            delaunay.recycle();
        }

        delaunay = new NDES_Delaunay(scaledBitmap);
        for (NDES_Point e : project.getPoints()) {
            // Stored points are multiplied by 1 / getQuality() to match the scaled bitmap's
            // coordinates.
            delaunay.addPoint(e.scale(1 / project.getQuality()));
        }
    }

    /**
     * Works on a copy, so scaledBitmap itself is never drawn on. Points are updated before
     * drawing. Arrows appear only for non-fixed points. The highlight point is drawn last, on top
     * of the others.
     */
    public Bitmap render(boolean drawWireframe, float scale) {
        Bitmap r = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        delaunay.updatePoints();
        canvas = new Canvas(r);
        if (drawWireframe) {
            for (NDES_BitmapTriangulation p : delaunay.getTriangulations()) {
                p.draw(canvas, scale);
            }
        }
        for (NDES_Point e : delaunay.getPoints()) {
            if (!e.isFixed()) {
                e.drawArrow(canvas, 255, scale);
            }
            e.drawPoint(canvas, 255, scale);
        }
        if (highlightPoint != null) {
            highlightPoint.drawPoint(canvas, 255, scale);
        }
        return r;
    }

    /**
     * Fills a copy of b with cor, then draws the crop area of b back at its own position, so only
     * pixels outside the crop rectangle take the colour. The rectangle is multiplied by 1 /
     * quality; with quality 2, left 100 becomes 50. Without a crop rectangle, b is returned as is.
     */
    public Bitmap drawWithColor(int cor, Bitmap b) {
        Rect relacao = project.getCropRect();

        if (relacao == null) {
            return b;
        }

        Paint paintColor = new Paint(Paint.FILTER_BITMAP_FLAG);
        paintColor.setColor(cor);

        Bitmap result = b.copy(Bitmap.Config.ARGB_8888, true);

        Canvas imageCanvas = new Canvas(result);

        imageCanvas.drawPaint(paintColor);

        float qual = 1 / project.getQuality();

        Bitmap croppedBitmap = Bitmap.createBitmap(b, (int) (relacao.left * qual), (int) (relacao.top * qual), (int) (relacao.width() * qual), (int) (relacao.height() * qual));
        imageCanvas.drawBitmap(croppedBitmap, relacao.left * qual, relacao.top * qual, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * The timer is cancelled before recycling, so no further tick renders from the recycled
     * triangulation.
     */
    public void release(Context c) {
        if (timer != null) {
            timer.cancel();
        }
        delaunay.recycle();
    }

    /**
     * Inicia a animação da imagem utilizando o reamostramento de Delaunay
     */
    public void startAnimation() {
        // Cancels the previous timer so only one loop drives the listener.
        if (timer != null) {
            timer.cancel();
        }
        prepareFrames();

        // A 33 ms tick is about 30 frames per second. The elapsed time is duration minus
        // millisUntilFinished.
        timer = new CountDownTimer(duration, 33) {
            @Override
            public void onTick(long millisUntilFinished) {
                Bitmap resultCopyFrame = renderFrameAt(duration - millisUntilFinished);
                if (listener != null) {
                    listener.onFrame(resultCopyFrame);
                }
            }

            @Override
            public void onFinish() {
                // Restarting calls prepareFrames again, so each loop rebuilds its layers.
                startAnimation();
            }
        }.start();
    }

    /**
     * Builds the layers that every frame of a loop is drawn from, for the preview and the export.
     */
    public void prepareFrames() {
        config = Bitmap.Config.ARGB_8888;
        // The triangulation's texture becomes the region extracted with the tool mask, so
        // renderFrame warps only that region.
        delaunay.setBitmap(NDES_Utils.extractAnimatedRegion(scaledBitmap, NDES_ToolsController.getMaskBitmap(), config));

        final Bitmap maskedAnimation = delaunay.render(config);

        // This layer is drawn over newMaskedAnimation here and over every frame in renderFrameAt.
        final Bitmap bitmapInitialPortion = NDES_Utils.extractStaticRegion(scaledBitmap, NDES_ToolsController.getMaskBitmap(), config);

        portionPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        newMaskedAnimation = Bitmap.createBitmap(maskedAnimation);
        new Canvas(newMaskedAnimation).drawBitmap(bitmapInitialPortion, 0, 0, portionPaint);

        // currentFrame starts as the full scaled image and is never cleared, so each frame is
        // drawn over the previous one.
        currentFrame = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), config);
        canvasMount = new Canvas(currentFrame);
        canvasMount.drawBitmap(scaledBitmap, 0, 0, portionPaint);


        framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        framePaint.setFilterBitmap(true);
        framePaint.setAntiAlias(true);
        framePaint.setDither(true);


        // Cached so renderFrameAt can convert the crop rectangle to scaled coordinates.
        qualidade = 1 / project.getQuality();
    }

    /**
     * The frame tempoAtual milliseconds into the loop, cropped; prepareFrames must have run.
     */
    public Bitmap renderFrameAt(float tempoAtual) {
        long tempo = System.currentTimeMillis();
        // Dois quadros defasados em meia duração, mesclados pelo alfa de cada um
        final Bitmap frameBitmap1 = frameController.renderFrame(delaunay, duration, 30, tempoAtual, config);

        // Half a loop apart. With duration 10000, time 2000 gives 7000 and 8000 gives 3000.
        // renderFrame moves the point bases, so after this call they sit at tempoDefasado.
        float tempoDefasado = (tempoAtual + (duration / 2.0F)) % duration;
        final Bitmap frameBitmap2 = frameController.renderFrame(delaunay, duration, 30, tempoDefasado, config);

        // With fadePercent 50 and duration 10000, time 2000 gives alpha 102 and 7000 gives 153.
        // The two alphas add up to 255, so the blend hides the jump when the loop restarts.
        framePaint.setAlpha(frameController.computeAlpha(duration, tempoAtual));
        canvasMount.drawBitmap(frameBitmap1, 0, 0, framePaint);

        int alpha2 = frameController.computeAlpha(duration, tempoDefasado);
        framePaint.setAlpha(alpha2);
        canvasMount.drawBitmap(frameBitmap2, 0, 0, framePaint);

        Log.i("ANIMACAO", "tempoAtual: " + tempoAtual + " ALPHA2:" + alpha2);
        // Drawn last, so the combined masked layer covers the two warped frames.
        canvasMount.drawBitmap(newMaskedAnimation, 0, 0, portionPaint);

        Rect relacao = project.getCropRect();
        // Each frame gets its own copy, because currentFrame keeps being drawn on by later
        // frames.
        Bitmap resultCopyFrame = currentFrame.copy(Bitmap.Config.ARGB_8888, true);
        if (relacao != null) {
            // The crop rectangle is converted with the cached qualidade, as in drawWithColor.
            resultCopyFrame = Bitmap.createBitmap(resultCopyFrame, (int) (relacao.left * qualidade), (int) (relacao.top * qualidade), (int) (relacao.width() * qualidade), (int) (relacao.height() * qualidade));
        }
        return resultCopyFrame;
    }

    /**
     * Needs getInstance(project) to have run, otherwise instance is null.
     */
    public static int getScaledWidth() {
        return instance.scaledBitmap.getWidth();
    }

    public static int getScaledHeight() {
        return instance.scaledBitmap.getHeight();
    }

    public void setAnimateListener(AnimateListener animateListener) {
        listener = animateListener;
    }

    /**
     * Visits the triangulation's live point objects, so changes made by loop affect the
     * triangulation directly.
     */
    public void forEachPoint(IteradorDePonto loop) {
        for (NDES_Point e : delaunay.getPoints()) {
            loop.visit(e);
        }
    }

    /**
     * Builds a new list of the points whose isSelected() is true, in triangulation order.
     */
    public List<NDES_Point> getSelectedPoints() {
        LinkedList<NDES_Point> points = new LinkedList<NDES_Point>();
        for (NDES_Point aPoint : delaunay.getPoints()) {
            if (aPoint.isSelected()) {
                points.add(aPoint);
            }
        }
        return points;
    }

    /**
     * Linear scan that relies on NDES_Point.equals.
     */
    public boolean contains(NDES_Point point) {
        for (NDES_Point aPoint : delaunay.getPoints()) {
            if (aPoint.equals(point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first selected point.
     */
    public boolean hasSelected() {
        for (NDES_Point aPoint : delaunay.getPoints()) {
            if (aPoint.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every point for which isSelected() is true from the triangulation.
     */
    public void removeSelected() {
        // The selection is copied into a separate list first, so delaunay.removePoints does not
        // receive the list it is iterating over.
        removePoints(getSelectedPoints());
    }

    public void removePoints(List<NDES_Point> selectedPoints) {
        delaunay.removePoints(selectedPoints);
    }

    public void setHighlightPoint(NDES_Point highlightPoint) {
        this.highlightPoint = highlightPoint;
    }

    /**
     * The point is added as given, with no 1 / quality scaling, unlike the points loaded in
     * updateProject.
     */
    public void addPoint(NDES_Point point) {
        delaunay.addPoint(point);
    }

    /**
     * The running timer keeps its length until the next startAnimation, but renderFrameAt reads
     * the new duration on the next tick.
     */
    public void setDuration(int durationMillis) {
        duration = durationMillis;
    }

    /**
     * Receives a fresh, cropped copy of each frame from the timer ticks.
     */
    public interface AnimateListener {
        void onFrame(Bitmap bitmap);
    }

    /**
     * Callback used by forEachPoint, called once for each point.
     */
    public static interface IteradorDePonto {
        void visit(NDES_Point e);
    }

}
