package com.evsaria.picanim.Delaunay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evsaria.picanim.beans.NDES_BitmapTriangulation;
import com.evsaria.picanim.beans.NDES_Score;
import com.evsaria.picanim.beans.NDES_Vertice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds a triangulation over the bitmap one score at a time. Each score splits the triangle
 * holding it into three, and then flips edges that fail the Delaunay test.
 */
public class NDES_Delaunay {

    private   List<NDES_Score>                  scores;
    private   List<NDES_BitmapTriangulation>    triangulations;
    private   Bitmap                            bitmap;

    public NDES_Delaunay(Bitmap bitmap){

        // Copy-on-write lists give each loop a snapshot, so adding or removing triangles
        // mid-iteration never throws ConcurrentModificationException.
        this.scores         = new CopyOnWriteArrayList<>();
        this.triangulations = new CopyOnWriteArrayList<>();
        this.bitmap         = bitmap;

        this.triangulations.addAll(NDES_BitmapTriangulation.createTriangulations(bitmap));

    }

    public void recycle() {
        for(NDES_BitmapTriangulation triangulation : triangulations)
            triangulation.resetCache();

        System.gc();
    }

    public Bitmap render(Bitmap.Config config) {

        // The output matches the source size. Triangles that are not all visible are skipped, so
        // their pixels stay blank.
        Bitmap bitmap = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), config);
        final Canvas canvas = new Canvas(bitmap);
        List<NDES_BitmapTriangulation> triangulations = this.getTriangulations();

        for(NDES_BitmapTriangulation triangulation : triangulations) {

            if(triangulation.allVisible())
                triangulation.drawTexture(canvas, config);


        }
        return bitmap;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public List<NDES_BitmapTriangulation> getTriangulations() { return triangulations; }

    public List<NDES_Score>getScores() {
        return scores;
    }

    public void rebuild()  {

        // Copy before clearing, since the replay reads this list while addScore appends to
        // this.scores again.
        List<NDES_Score> scores = new CopyOnWriteArrayList<>(this.scores);

        triangulations.clear();
        this.scores.clear();
        triangulations.addAll(NDES_BitmapTriangulation.createTriangulations(bitmap));

        // Re-inserting in the original order rebuilds the same sequence of splits from a fresh
        // base triangulation.
        for (NDES_Score score : scores)
            this.addScore(score);
    }

    public void setBitmap(Bitmap bitmap) {

        this.bitmap = bitmap;

        for(NDES_BitmapTriangulation triangulation : triangulations)
            triangulation.setBitmap(bitmap);

    }

    public void updateScores() {

        for (NDES_Score score : this.getScores()) {

            // Midpoints keep their earlier base; only other scores take their current position as
            // base.
            if (!score.isMidpoint()) {
                score.setBase(score.getX(),score.getY());
            }
        }
    }

    public void removeScores(List<NDES_Score> removedScores) {

        scores.removeAll(removedScores);
        // No triangles are removed piecemeal here; every remaining score is re-inserted.
        this.rebuild();

    }

    public void addScore(final NDES_Score inScore)
    {

        // The score is recorded even when no triangle contains it; the triangulation then stays
        // unchanged.
        scores.add(inScore);

        NDES_BitmapTriangulation targetTriangulation = null;
        for (NDES_BitmapTriangulation triangulation : triangulations) {
            if (triangulation.contains(inScore))
            {
                targetTriangulation = triangulation;
                break;
            }
        }

        if (targetTriangulation != null) {
            final NDES_BitmapTriangulation ab = new NDES_BitmapTriangulation(bitmap, targetTriangulation.getVertexA(), targetTriangulation.getVertexB(), inScore);
            final NDES_BitmapTriangulation bc = new NDES_BitmapTriangulation(bitmap, targetTriangulation.getVertexB(), targetTriangulation.getVertexC(), inScore);
            final NDES_BitmapTriangulation ca = new NDES_BitmapTriangulation(bitmap, targetTriangulation.getVertexC(), targetTriangulation.getVertexA(), inScore);

            triangulations.add(ab);
            triangulations.add(bc);
            triangulations.add(ca);
            // The old triangle must be gone before legalizing, or findNeighbor could return it as
            // the neighbour across an outer edge.
            triangulations.remove(targetTriangulation);


            legalizeEdge(inScore, ab, new NDES_Vertice(targetTriangulation.getVertexA(), targetTriangulation.getVertexB()));
            legalizeEdge(inScore, bc, new NDES_Vertice(targetTriangulation.getVertexB(), targetTriangulation.getVertexC()));
            legalizeEdge(inScore, ca, new NDES_Vertice(targetTriangulation.getVertexC(), targetTriangulation.getVertexA()));

        }




    }

    private void legalizeEdge(NDES_Score mPoint, NDES_BitmapTriangulation mTriangle, NDES_Vertice mEdge)
    {
        final NDES_BitmapTriangulation neighbor = findNeighbor(mTriangle, mEdge);

        if (neighbor != null)
        {
            final NDES_Score oppositeVertex = neighbor.oppositeVertex(mEdge);
            final double angle = mTriangle.angle(mEdge) + neighbor.angle(mEdge);

            // An edge is flipped when the opposite vertex lies beyond it, or when the two angles
            // facing it sum past pi.
            if (isCovered(mTriangle, oppositeVertex) || angle > Math.PI)
            {
                final List<NDES_BitmapTriangulation> flipped = flipEdge(neighbor, mTriangle);
                final NDES_Vertice neighborEdge = new NDES_Vertice(mPoint, oppositeVertex);
                final NDES_Score leftPoint = flipped.get(0).oppositeVertex(neighborEdge);
                final NDES_Score rightPoint = flipped.get(1).oppositeVertex(neighborEdge);

                final NDES_Vertice newEdgeA = new NDES_Vertice(leftPoint, oppositeVertex);
                final NDES_Vertice newEdgeB = new NDES_Vertice(oppositeVertex, rightPoint);

                // Only the two edges away from mPoint can turn illegal after a flip. Recursion
                // stops at the hull or once an edge passes.
                legalizeEdge(mPoint, flipped.get(0), newEdgeA);
                legalizeEdge(mPoint, flipped.get(1), newEdgeB);
            }
        }
    }

    private boolean isCovered(NDES_BitmapTriangulation mTriangle, NDES_Score point)
    {
        return mTriangle.isBeyondEdge(point);
    }

    private NDES_BitmapTriangulation findNeighbor(NDES_BitmapTriangulation mTriangle, NDES_Vertice mEdge)
    {
        for (NDES_BitmapTriangulation triangle : triangulations)
        {
            // Skip mTriangle itself, which always has mEdge.
            if (!triangle.equals(mTriangle) && triangle.hasEdge(mEdge.start, mEdge.end))
                return triangle;
        }

        return null;
    }

    private List<NDES_BitmapTriangulation> flipEdge(NDES_BitmapTriangulation A, NDES_BitmapTriangulation B)
    {
        final List<NDES_BitmapTriangulation> result = new CopyOnWriteArrayList<>();
        triangulations.remove(A);
        triangulations.remove(B);
        // Cached data of the removed triangles is dropped, since they no longer take part in
        // rendering.
        A.resetCache();
        B.resetCache();

        final NDES_Vertice flipEdge = A.sharedEdge(B);
        final NDES_Score noneSharedPointA = A.oppositeVertex(flipEdge);
        final NDES_Score noneSharedPointB = B.oppositeVertex(flipEdge);
        // Both new triangles share the edge between the two unshared points, replacing the old
        // shared edge.
        final NDES_BitmapTriangulation AA = new NDES_BitmapTriangulation(bitmap, noneSharedPointA, flipEdge.start, noneSharedPointB);
        final NDES_BitmapTriangulation BB = new NDES_BitmapTriangulation(bitmap, noneSharedPointA, flipEdge.end, noneSharedPointB);

        triangulations.add(AA);
        triangulations.add(BB);

        result.add(AA);
        result.add(BB);

        return result;
    }
}
