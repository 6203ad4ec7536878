/*
 * An undirected segment between two points: slope reads only start coordinates, and equality
 * treats an edge and its reverse as the same.
 */
package com.evsaria.picanim.beans;

public class NDES_Edge {
    public NDES_Point start;
    public NDES_Point end;

    public NDES_Edge(NDES_Point start, NDES_Point end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Vertical edges give infinity, a degenerate edge gives NaN.
     */
    public float slope() {
        // Uses only the start coordinates of both points, so arrow ends do not affect it; (0,0) to
        // (2,4) gives 2.
        return (end.getY() - start.getY()) / (end.getX() - start.getX());
    }

    @Override
    public boolean equals(Object o) {
        // Direction does not matter: each end of o must equal either end of this, per
        // NDES_Point.equals. So reversed edges are equal.
        NDES_Edge v = (NDES_Edge) o;

        boolean startDiff = false;
        boolean endDiff = false;
        if (v.start.equals(this.start)){
            startDiff = true;
        } else if (v.start.equals(this.end)) {
            startDiff = true;
        }

        if (v.end.equals(this.start)){
            endDiff = true;
        } else if (v.end.equals(this.end)) {
            endDiff = true;
        }

        return startDiff && endDiff;
    }
}
