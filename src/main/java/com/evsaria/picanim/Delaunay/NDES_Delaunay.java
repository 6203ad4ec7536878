/*
 * Keeps two copy-on-write lists: the points inserted so far and the textured triangles covering a
 * source bitmap. Because the lists are copy-on-write, the loops here can run while triangles are
 * added and removed. The constructor seeds the triangles from createTriangulations. addPoint then
 * refines them, and legalizeEdge, findNeighbor and flipEdge rewrite the shared triangle list in
 * place. rebuild and removePoints discard every triangle and replay the recorded points in their
 * earlier order. render draws only triangles whose allFixed is true, and setBitmap and recycle
 * forward to every triangle.
 */
package com.evsaria.picanim.Delaunay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evsaria.picanim.beans.NDES_BitmapTriangulation;
import com.evsaria.picanim.beans.NDES_Point;
import com.evsaria.picanim.beans.NDES_Edge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds a triangulation over the bitmap one point at a time. Each point splits the triangle
 * holding it into three, and then flips edges that fail the Delaunay test.
 */
public class NDES_Delaunay {

    /**
     * Every point ever passed to addPoint, in call order, including points that fell outside all
     * triangles. rebuild replays exactly this order.
     */
    private   List<NDES_Point>                  points;
    /**
     * Copy-on-write, so a for-each loop over this list keeps iterating its snapshot even while
     * flipEdge and addPoint add and remove entries during the same pass.
     */
    private   List<NDES_BitmapTriangulation>    triangulations;
    private   Bitmap                            bitmap;

    public NDES_Delaunay(Bitmap bitmap){

        this.points         = new CopyOnWriteArrayList<>();
        this.triangulations = new CopyOnWriteArrayList<>();
        this.bitmap         = bitmap;

        this.triangulations.addAll(NDES_BitmapTriangulation.createTriangulations(bitmap));

    }

    /**
     * Triangles and points are kept. Only each triangle's cache is reset before the VM is asked
     * for a collection.
     */
    public void recycle() {
        for(NDES_BitmapTriangulation triangulation : triangulations)
            triangulation.resetCache();

        System.gc();
    }

    public Bitmap render(Bitmap.Config config) {

        // The output matches the source size. Triangles that are not all fixed are skipped, so
        // their pixels stay blank.
        Bitmap bitmap = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), config);
        final Canvas canvas = new Canvas(bitmap);
        // Iterating through the getter still walks a snapshot of the copy-on-write list.
        List<NDES_BitmapTriangulation> triangulations = this.getTriangulations();

        for(NDES_BitmapTriangulation triangulation : triangulations) {

            if(triangulation.allFixed())
                triangulation.drawTexture(canvas, config);


        }
        return bitmap;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public List<NDES_BitmapTriangulation> getTriangulations() { return triangulations; }

    public List<NDES_Point>getPoints() {
        return points;
    }

    public void rebuild()  {

        // Copy before clearing, since the replay reads this list while addPoint appends to
        // this.points again.
        List<NDES_Point> points = new CopyOnWriteArrayList<>(this.points);

        triangulations.clear();
        this.points.clear();
        // Reseeds from the current bitmap field, so a bitmap passed earlier to setBitmap is used
        // for the new base triangles.
        triangulations.addAll(NDES_BitmapTriangulation.createTriangulations(bitmap));

        // Replaying the same points in the same order repeats the same sequence of splits and
        // flips.
        for (NDES_Point point : points)
            this.addPoint(point);
    }

    /**
     * Swaps the image on the existing triangles without rebuilding them. The point list and the
     * geometry stay as they are.
     */
    public void setBitmap(Bitmap bitmap) {

        this.bitmap = bitmap;

        for(NDES_BitmapTriangulation triangulation : triangulations)
            triangulation.setBitmap(bitmap);

    }

    public void updatePoints() {

        for (NDES_Point point : this.getPoints()) {

            // Fixed points keep their earlier base; only other points take their current position
            // as base.
            if (!point.isFixed()) {
                point.setBase(point.getX(),point.getY());
            }
        }
    }

    /**
     * removeAll drops every entry equal to any element of removedPoints, including duplicates.
     * After that, the whole triangulation is regenerated.
     */
    public void removePoints(List<NDES_Point> removedPoints) {

        points.removeAll(removedPoints);
        // No triangles are removed piecemeal here; every remaining point is re-inserted.
        this.rebuild();

    }

    public void addPoint(final NDES_Point inPoint)
    {

        // The point is recorded even when no triangle contains it; the triangulation then stays
        // unchanged.
        points.add(inPoint);

        // Only the first triangle in list order whose contains returns true is split, so a point
        // found in several triangles goes to the earliest one.
        NDES_BitmapTriangulation targetTriangulation = null;
        for (NDES_BitmapTriangulation triangulation : triangulations) {
            if (triangulation.contains(inPoint))
            {
                targetTriangulation = triangulation;
                break;
            }
        }

        if (targetTriangulation != null) {
            // Splitting parent A,B,C around point P gives ABP, BCP and CAP. Each child keeps one
            // parent edge, so the parent's three edges become the outer edges of the children.
            final NDES_BitmapTriangulation ab = new NDES_BitmapTriangulation(bitmap, targetTriangulation.getVertexA(), targetTriangulation.getVertexB(), inPoint);
            final NDES_BitmapTriangulation bc = new NDES_BitmapTriangulation(bitmap, targetTriangulation.getVertexB(), targetTriangulation.getVertexC(), inPoint);
            final NDES_BitmapTriangulation ca = new NDES_BitmapTriangulation(bitmap, targetTriangulation.getVertexC(), targetTriangulation.getVertexA(), inPoint);

            triangulations.add(ab);
            triangulations.add(bc);
            triangulations.add(ca);
            triangulations.remove(targetTriangulation);


            // Only the three former parent edges can border a foreign triangle. The new edges to
            // inPoint lie inside the old parent and need no check.
            legalizeEdge(inPoint, ab, new NDES_Edge(targetTriangulation.getVertexA(), targetTriangulation.getVertexB()));
            legalizeEdge(inPoint, bc, new NDES_Edge(targetTriangulation.getVertexB(), targetTriangulation.getVertexC()));
            legalizeEdge(inPoint, ca, new NDES_Edge(targetTriangulation.getVertexC(), targetTriangulation.getVertexA()));

        }




    }

    private void legalizeEdge(NDES_Point mPoint, NDES_BitmapTriangulation mTriangle, NDES_Edge mEdge)
    {
        // A null result means mEdge lies on the outer boundary, so there is nothing to compare
        // against and no flip.
        final NDES_BitmapTriangulation neighbor = findNeighbor(mTriangle, mEdge);

        if (neighbor != null)
        {
            final NDES_Point oppositeVertex = neighbor.oppositeVertex(mEdge);
            // The angles that the two triangles report for the shared edge are added. A sum above
            // π, for example 100° + 95° = 195°, forces a flip.
            final double angle = mTriangle.angle(mEdge) + neighbor.angle(mEdge);

            if (isCovered(mTriangle, oppositeVertex) || angle > Math.PI)
            {
                // The new diagonal joins mPoint and the neighbour's far vertex, so the edge
                // rebuilt next as neighborEdge is that diagonal.
                final List<NDES_BitmapTriangulation> flipped = flipEdge(neighbor, mTriangle);
                final NDES_Edge neighborEdge = new NDES_Edge(mPoint, oppositeVertex);
                // Each flipped triangle's vertex opposite the diagonal is one end of the old
                // mEdge.
                final NDES_Point leftPoint = flipped.get(0).oppositeVertex(neighborEdge);
                final NDES_Point rightPoint = flipped.get(1).oppositeVertex(neighborEdge);

                // After the flip, the neighbour's two former outer edges border the new triangles.
                // They are checked recursively, and the recursion stops at a boundary or when the
                // test passes.
                final NDES_Edge newEdgeA = new NDES_Edge(leftPoint, oppositeVertex);
                final NDES_Edge newEdgeB = new NDES_Edge(oppositeVertex, rightPoint);

                legalizeEdge(mPoint, flipped.get(0), newEdgeA);
                legalizeEdge(mPoint, flipped.get(1), newEdgeB);
            }
        }
    }

    private boolean isCovered(NDES_BitmapTriangulation mTriangle, NDES_Point point)
    {
        return mTriangle.isBeyondEdge(point);
    }

    /**
     * A linear scan over the whole list. It returns the first other triangle that has both edge
     * endpoints, or null.
     */
    private NDES_BitmapTriangulation findNeighbor(NDES_BitmapTriangulation mTriangle, NDES_Edge mEdge)
    {
        for (NDES_BitmapTriangulation triangle : triangulations)
        {
            if (!triangle.equals(mTriangle) && triangle.hasEdge(mEdge.start, mEdge.end))
                return triangle;
        }

        return null;
    }

    /**
     * Replaces two triangles sharing an edge with two sharing the other diagonal. For example,
     * A=(P,Q,R) and B=(P,Q,S) sharing PQ become AA=(R,P,S) and BB=(R,Q,S). The result list is
     * ordered AA then BB.
     */
    private List<NDES_BitmapTriangulation> flipEdge(NDES_BitmapTriangulation A, NDES_BitmapTriangulation B)
    {
        final List<NDES_BitmapTriangulation> result = new CopyOnWriteArrayList<>();
        triangulations.remove(A);
        triangulations.remove(B);
        // The removed triangles are no longer in the list, so render never draws them, and their
        // caches are reset.
        A.resetCache();
        B.resetCache();

        final NDES_Edge flipEdge = A.sharedEdge(B);
        final NDES_Point unsharedPointA = A.oppositeVertex(flipEdge);
        final NDES_Point unsharedPointB = B.oppositeVertex(flipEdge);
        final NDES_BitmapTriangulation AA = new NDES_BitmapTriangulation(bitmap, unsharedPointA, flipEdge.start, unsharedPointB);
        final NDES_BitmapTriangulation BB = new NDES_BitmapTriangulation(bitmap, unsharedPointA, flipEdge.end, unsharedPointB);

        triangulations.add(AA);
        triangulations.add(BB);

        result.add(AA);
        result.add(BB);

        return result;
    }
}
