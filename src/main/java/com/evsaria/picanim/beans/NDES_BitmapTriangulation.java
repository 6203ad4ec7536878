/*
 * Represents one triangle of a mesh laid over a source bitmap. It draws either as an outline or
 * translucent mask on an editing canvas, or as a texture patch cut from the bitmap and warped from
 * the vertices' current positions to their base positions. The constructor records the vertices'
 * bounding box, which cropping uses and may adjust. A static factory seeds a two-triangle mesh,
 * and a set of geometric tests over vertex equality and coordinates supports the mesh code. The
 * cropped texture is cached until resetCache or setBitmap clears it.
 */
package com.evsaria.picanim.beans;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evsaria.picanim.controllers.NDES_ToolsController;

import java.util.ArrayList;

public class NDES_BitmapTriangulation implements Cloneable {

    private Bitmap croppedBitmap;
    private NDES_Point vertexA, vertexB, vertexC;
    public static float dashLength = 8f;
    private Bitmap sourceBitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BitmapShader bitmapShader;
    private boolean hidden = false;
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG), strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG), fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    /**
     * Bounding box of the vertices; the minimums start at Float.MAX_VALUE so the first vertex sets
     * them, but the maximums start at 0, so a box lying wholly at negative coordinates keeps a
     * maximum of 0.
     */
    private float minX = Float.MAX_VALUE, maxX = 0, minY = Float.MAX_VALUE, maxY = 0;
    private static float strokeWidth = 0.8f;
    private float cropWidth;
    private float cropHeight;

    public NDES_BitmapTriangulation(Bitmap sourceBitmap, NDES_Point vertexA, NDES_Point vertexB, NDES_Point vertexC) {
        this.sourceBitmap = sourceBitmap;
        bitmapShader = new BitmapShader(sourceBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
        paint.setStrokeWidth(10);
        this.vertexA = vertexA;
        this.vertexB = vertexB;
        this.vertexC = vertexC;
        NDES_Point vertices[] = {this.vertexA, this.vertexB, this.vertexC};
        for (int i = 0; i < 3; i++) {
            minX = minX < vertices[i].getX() ? minX : vertices[i].getX();
            minY = minY < vertices[i].getY() ? minY : vertices[i].getY();
            maxX = maxX > vertices[i].getX() ? maxX : vertices[i].getX();
            maxY = maxY > vertices[i].getY() ? maxY : vertices[i].getY();
        }
        // Only the minimums are clamped, because the crop origin must lie inside the bitmap;
        // overshoot on the far side is cut later, when the crop size is computed.
        minX = minX < 0 ? 0 : minX;
        minY = minY < 0 ? 0 : minY;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setFilterBitmap(true);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength * 2}, 0));
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.BLUE);
        fillPaint.setStrokeWidth(strokeWidth);
        strokePaint.setFilterBitmap(true);
        fillPaint.setColor(NDES_ToolsController.getMaskColor());
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    @NonNull
    @Override
    public NDES_BitmapTriangulation clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy shares the vertex objects, paints,
        // path and cached crop with this triangle.
        return (NDES_BitmapTriangulation) super.clone();
    }

    @NonNull
    @Override
    public String toString() {
        return vertexA + " " + vertexB + " " + vertexC;
    }

    public static ArrayList<NDES_BitmapTriangulation> createTriangulations(Bitmap sourceBitmap) {
        ArrayList<NDES_BitmapTriangulation> triangulations = new ArrayList<>();
        int orientation = sourceBitmap.getWidth() / sourceBitmap.getHeight();
        // The margin is 10% of the width on all four sides, height included; for a 1000x500 bitmap
        // it is 100, giving corners (-100,-100), (1100,-100), (1100,600) and (-100,600).
        float margin = 0.1f * sourceBitmap.getWidth();
        NDES_Point vertexA, vertexB, vertexC, vertexD;
        vertexA = new NDES_Point(-1 * margin, -1 * margin, true);
        vertexB = new NDES_Point(sourceBitmap.getWidth() + margin, -1 * margin, true);
        vertexC = new NDES_Point(sourceBitmap.getWidth() + margin, sourceBitmap.getHeight() + margin, true);
        vertexD = new NDES_Point(-1 * margin, sourceBitmap.getHeight() + margin, true);
        NDES_BitmapTriangulation triangularization1 = new NDES_BitmapTriangulation(sourceBitmap, vertexA, vertexB, vertexC);
        NDES_BitmapTriangulation triangularization2 = new NDES_BitmapTriangulation(sourceBitmap, vertexC, vertexD, vertexA);
        triangularization1.setHidden(true);
        triangularization2.setHidden(true);
        triangulations.add(triangularization1);
        triangulations.add(triangularization2);
        return triangulations;
    }

    public void setBitmap(Bitmap bitmap) {
        resetCache();
        sourceBitmap = bitmap;
        bitmapShader = new BitmapShader(sourceBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(bitmapShader);
    }

    public boolean hasEdge(NDES_Point vertex1, NDES_Point vertex2) {
        return hasVertex(vertex1) && hasVertex(vertex2);
    }

    public boolean hasVertex(NDES_Point vertex) {
        return vertex.equals(vertexA) || vertex.equals(vertexB) || vertex.equals(vertexC);
    }

    /**
     * Takes the distance from vertexA to the circumcenter as the radius and asks the point whether
     * it lies within that distance of the center; a null point gives false.
     */
    public boolean isBeyondEdge(NDES_Point point) {
        if (point == null)
            return false;
        NDES_Point center = circumcenter();
        float pointDistanceToCircumcenter = vertexA.distanceTo(center);
        return point.isWithinDistance(center, pointDistanceToCircumcenter);
    }

    /**
     * Tries the other triangle's edges in the order AB, BC, CA and returns the first whose two
     * ends are both vertices here, keeping that triangle's vertex order; it returns null when none
     * match.
     */
    public NDES_Edge sharedEdge(NDES_BitmapTriangulation triangularization) {
        if (hasEdge(triangularization.getVertexA(), triangularization.getVertexB()))
            return new NDES_Edge(triangularization.getVertexA(), triangularization.getVertexB());
        else if (hasEdge(triangularization.getVertexB(), triangularization.getVertexC()))
            return new NDES_Edge(triangularization.getVertexB(), triangularization.getVertexC());
        else if (hasEdge(triangularization.getVertexC(), triangularization.getVertexA()))
            return new NDES_Edge(triangularization.getVertexC(), triangularization.getVertexA());
        return null;
    }

    /**
     * Returns the first of A, B and C that equals neither end of the edge, or null if all three
     * match an end.
     */
    public NDES_Point oppositeVertex(NDES_Edge edge) {
        if (!vertexA.equals(edge.start) && !vertexA.equals(edge.end))
            return vertexA;
        else if (!vertexB.equals(edge.start) && !vertexB.equals(edge.end))
            return vertexB;
        else if (!vertexC.equals(edge.start) && !vertexC.equals(edge.end))
            return vertexC;
        return null;
    }

    /**
     * With slopes 1 and -2, the absolute values sum to 3 and the result is atan(3), about 1.25
     * radians; with no opposite vertex, both slopes stay 0 and the result is 0.
     */
    public double angle(NDES_Edge edge) {
        float startSlope = 0;
        float endSlope = 0;
        NDES_Point opposite = oppositeVertex(edge);
        if (opposite != null) {
            startSlope = Math.abs(new NDES_Edge(opposite, edge.start).slope());
            endSlope = Math.abs(new NDES_Edge(opposite, edge.end).slope());
        }


        return Math.atan(startSlope + endSlope);
    }

    /**
     * Intersects the perpendicular bisectors of AB and BC, each written as y = m*x + b through its
     * midpoint; when -1 over an edge slope is infinite, that edge's bisector is replaced by CA's.
     */
    public NDES_Point circumcenter() {
        NDES_Point e1Midpoint = vertexA.midpointWith(vertexB);
        NDES_Point e2Midpoint = vertexB.midpointWith(vertexC);
        float e1PerpendicularBisectorSlope = -1 / vertexA.slopeTo(vertexB);
        if (Float.isInfinite(e1PerpendicularBisectorSlope)) {
            e1Midpoint = vertexC.midpointWith(vertexA);
            e1PerpendicularBisectorSlope = -1 / vertexC.slopeTo(vertexA);
        }
        float e2PerpendicularBisectorSlope = -1 / vertexB.slopeTo(vertexC);
        if (Float.isInfinite(e2PerpendicularBisectorSlope)) {
            e2Midpoint = vertexC.midpointWith(vertexA);
            e2PerpendicularBisectorSlope = -1 / vertexC.slopeTo(vertexA);
        }
        float e1B = e1Midpoint.getY() - e1Midpoint.getX() * e1PerpendicularBisectorSlope;
        float e2B = e2Midpoint.getY() - e2Midpoint.getX() * e2PerpendicularBisectorSlope;
        // This solves m1*x + b1 = m2*x + b2: for slopes -1 and 1 through midpoints (1,1) and
        // (3,1), b1 = 2 and b2 = -2, so x = 4/2 = 2 and y = 0.
        float x = (e1B - e2B) / (e2PerpendicularBisectorSlope - e1PerpendicularBisectorSlope);
        float y = e1PerpendicularBisectorSlope * x + e1B;
        return new NDES_Point(x, y, true);
    }

    public boolean allFixed() {
        return vertexA.isFixed() && vertexB.isFixed() && vertexC.isFixed();
    }

    private void drawEdge(Canvas canvas, NDES_Point vertice1, NDES_Point vertice2, boolean strokeIfPoints) {
        if (vertice1.isFixed() && vertice2.isFixed()) {
            canvas.drawLine(vertice1.getX(), vertice1.getY(), vertice2.getX(), vertice2.getY(), fillPaint);
        } else if (strokeIfPoints)
            canvas.drawLine(vertice1.getX(), vertice1.getY(), vertice2.getX(), vertice2.getY(), strokePaint);
    }

    public void draw(Canvas canvas, float scaleFactor) {
        // Until every vertex passes isFixed, only edges between two such vertices are drawn, in
        // the fill paint; the others are skipped.
        if (!allFixed()) {
            // Dash and stroke sizes are divided by scaleFactor so they keep their on-screen size
            // on a scaled canvas; at scale 2 the stroke is 0.4 and the dashes are 4 on, 8 off.
            strokePaint.setPathEffect(new DashPathEffect(new float[]{dashLength / scaleFactor, dashLength * 2 / scaleFactor}, 0));
            strokePaint.setStrokeWidth(strokeWidth / scaleFactor);
            drawEdge(canvas, vertexA, vertexB, false);
            drawEdge(canvas, vertexB, vertexC, false);
            drawEdge(canvas, vertexC, vertexA, false);
        } else if (!hidden) {
            fillPaint.setStrokeWidth(strokeWidth / scaleFactor);
            fillPaint.setAlpha(NDES_ToolsController.getMaskAlpha());
            path.reset();
            path.moveTo(vertexA.getX(), vertexA.getY());
            path.lineTo(vertexB.getX(), vertexB.getY());
            path.lineTo(vertexC.getX(), vertexC.getY());
            path.close();
            canvas.drawPath(path, fillPaint);
        }
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void drawTexture(Canvas canvas, Bitmap.Config config) {
        Matrix matrix = new Matrix();
        // The crop comes first, since it may move minX or minY to keep inside the bitmap.
        Bitmap croppedBitmap = createCroppedBitmap(config);
        // Sources are the current vertex positions shifted into crop coordinates and destinations
        // are the base positions, so three pairs give the affine map that carries the patch back
        // to the base layout.
        float m[] = new float[]{
                (vertexA.getX() - minX), (vertexA.getY() - minY),
                vertexB.getX() - minX, vertexB.getY() - minY,
                (vertexC.getX() - minX), (vertexC.getY() - minY)
        };
        float m2[] = new float[]{
                vertexA.getBaseX(), vertexA.getBaseY(),
                vertexB.getBaseX(), vertexB.getBaseY(),
                vertexC.getBaseX(), vertexC.getBaseY()
        };
        matrix.setPolyToPoly(m, 0, m2, 0, 3);
        // Scaling about the crop center by (size + 3) / size adds 1.5 pixels per side, so
        // neighbouring patches overlap slightly along shared edges; a 100-pixel-wide crop gets a
        // factor of 1.03.
        float factor = (croppedBitmap.getWidth() + 3f) / croppedBitmap.getWidth();
        float factorY = (croppedBitmap.getHeight() + 3f) / croppedBitmap.getHeight();
        matrix.preScale(factor, factorY, croppedBitmap.getWidth() / 2, croppedBitmap.getHeight() / 2);
        canvas.drawBitmap(croppedBitmap, matrix, bitmapPaint);
    }

    private Bitmap createCroppedBitmap(Bitmap.Config config) {
        // The crop is built once and reused; if building it throws, the exception is logged and
        // the field stays null, so the next call tries again.
        if (croppedBitmap == null) {
            Bitmap fullImage = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), config);
            Path path = new Path();
            path.moveTo(vertexA.getX(), vertexA.getY());
            path.lineTo(vertexB.getX(), vertexB.getY());
            path.lineTo(vertexC.getX(), vertexC.getY());
            path.close();
            Canvas tempCanvas = new Canvas(fullImage);
            // Filling the triangle with the tiled source shader on a new bitmap the size of the
            // source means only pixels inside the triangle take texture.
            tempCanvas.drawPath(path, paint);
            try {
                cropWidth = maxX - minX;
                cropHeight = maxY - minY;
                cropWidth = cropWidth < 1 ? 1 : cropWidth;
                cropHeight = cropHeight < 1 ? 1 : cropHeight;
                // Each size is cut so that the rounded origin plus size stays inside the image;
                // for a 1000x500 image and a box from (0,0) to (1100,600), the crop becomes 1000
                // by 500.
                cropHeight = Math.round(cropHeight) + Math.round(minY) > fullImage.getHeight() ? fullImage.getHeight() - Math.round(minY) : cropHeight;
                cropWidth = Math.round(cropWidth) + Math.round(minX) > fullImage.getWidth() ? fullImage.getWidth() - Math.round(minX) : cropWidth;
                // A box that starts at or past the right or bottom edge leaves a size below 1, so
                // the crop shrinks to the last column or row, which also moves minX or minY for
                // drawTexture.
                if (cropWidth < 1) {
                    cropWidth = 1;
                    minX = fullImage.getWidth() - 1;
                }
                if (cropHeight < 1) {
                    cropHeight = 1;
                    minY = fullImage.getHeight() - 1;
                }
                croppedBitmap = Bitmap.createBitmap(fullImage, (int) minX, (int) minY, (int) cropWidth, (int) cropHeight);
            } catch (Exception exc) {
                Log.e("INFO", exc.getMessage());
            }
        }
        return croppedBitmap;
    }

    private float crossProduct(NDES_Point target, NDES_Point vertice1, NDES_Point vertice2) {
        return (target.getX() - vertice2.getX()) * (vertice1.getY() - vertice2.getY()) - (vertice1.getX() - vertice2.getX()) * (target.getY() - vertice2.getY());
    }

    // The point is inside when it lies on the same side of all three edges.
    public boolean contains(NDES_Point target) {
        boolean side1, side2, side3;
        side1 = crossProduct(target, vertexA, vertexB) < 0;
        side2 = crossProduct(target, vertexB, vertexC) < 0;
        side3 = crossProduct(target, vertexC, vertexA) < 0;
        // A point exactly on an edge gets 0, which counts as the non-negative side, so whether
        // edge points count as inside depends on the triangle's winding.
        return side1 == side2 && side2 == side3;
    }

    public NDES_Point getVertexA() {
        return vertexA;
    }

    public NDES_Point getVertexB() {
        return vertexB;
    }

    public NDES_Point getVertexC() {
        return vertexC;
    }

    public void resetCache() {
        croppedBitmap = null;
    }
}
