/*
 * A control point on the photo with an optional arrow from its start to its end, plus a base
 * position, a tb_ponto row id, and fixed and selected flags. It draws itself as a dot or an arrow
 * whose sizes shrink with zoom down to a floor. It parcels its id, start, end and fixed flag, and
 * offers distance, slope and midpoint helpers that read start coordinates. scale copies it into
 * another coordinate space.
 */
package com.evsaria.picanim.beans;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point that can carry an arrow from its start to its end. The end equals the start for a plain
 * point. The base is a separate reference position.
 */
public class NDES_Point implements Parcelable, Cloneable {

    /**
     * The tb_ponto schema keeps both start and end coordinates. id_projeto must name an existing
     * tb_projeto row.
     */
    public static String CREATE_TABLE =
        "CREATE TABLE tb_ponto(id INTEGER PRIMARY KEY,"
                + "id_projeto INTEGER NOT NULL,"
                + "xInit REAL NOT NULL,"
                + "yInit REAL NOT NULL,"
                + "xFim REAL NOT NULL,"
                + "yFim REAL NOT NULL,"
                + "estatico INTEGER NOT NULL, "
                + "FOREIGN KEY(id_projeto) REFERENCES tb_projeto(id))";

    /**
     * Dot radius and line width in canvas units at zoom 1; drawPoint and drawArrow divide them by
     * zoom.
     */
    private static float POINT_RADIUS = 4.8f;
    private static float LINE_WIDTH = 3.2f;

    /**
     * Start coordinates are what getX and getY return and what every distance, slope, midpoint and
     * equality test uses.
     */
    private float startX;
    private float startY;

    /**
     * Set to the start by both constructors and by scale, and moved afterwards only through
     * setBase; a point read from a parcel has base 0,0.
     */
    private float baseX;
    private float baseY;

    private float endX;

    private float endY;

    /**
     * Row id in tb_ponto; 0 until stored, and equals does not match by id while it is 0.
     */
    private long pointId;
    /**
     * Fixed points draw in red and are stored with estatico set to 1.
     */
    private boolean fixed = false;
    /**
     * Paints belong to each instance; drawArrow changes strokePaint's colour, width and style on
     * every call.
     */
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Neither parceled nor copied by scale; a selected point draws grey, with its dot twice as
     * large.
     */
    private boolean selected = false;

    /**
     * Base starts at the start position, and fixed is false.
     */
    public NDES_Point(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;

        this.endX = endX;
        this.endY = endY;

        this.baseX = startX;
        this.baseY = startY;

        this.fixed = false;
        initPaints();
    }

    /**
     * Start, end and base all coincide, so the arrow this point draws has zero length.
     */
    public NDES_Point(float x, float y, boolean fixed) {
        this.startX = x;
        this.startY = y;

        this.endX = x;
        this.endY = y;

        this.baseX = x;
        this.baseY = y;

        this.fixed = fixed;
        initPaints();
    }

    /**
     * Reads in the same order writeToParcel writes. Base and selected are not in the parcel.
     */
    public NDES_Point(Parcel in) {
        pointId = in.readLong();
        startX = in.readFloat();
        startY = in.readFloat();
        fixed = in.readInt() == 1;
        endX = in.readFloat();
        endY = in.readFloat();
        initPaints();
    }

    @Override
    public NDES_Point clone() throws CloneNotSupportedException {
        // super.clone copies fields one by one, so the copy shares fillPaint and strokePaint with
        // this point.
        return (NDES_Point) super.clone();
    }

    @Override
    public String toString() {
        return "P" + pointId + ": ("+getX()+","+getY()+")";
    }

    @Override
    public boolean equals(Object o) {
        NDES_Point p = (NDES_Point) o;
        // Matches by same instance, equal start coordinates, or a shared nonzero pointId. End
        // coordinates are ignored, and an id of 0 never matches by id.
        return super.equals(o) || (this.startX == p.startX && this.startY == p.startY) || (pointId != 0 && this.pointId == p.pointId);
    }

    /**
     * Start and end are multiplied and base resets to the scaled start. Id and fixed are kept,
     * selected is not. Scale 2 turns (3,4)->(5,6) into (6,8)->(10,12).
     */
    public NDES_Point scale(float scale) {
        // The four-argument constructor resets base to the scaled start and clears fixed, so fixed
        // is copied back afterwards.
        NDES_Point point = new NDES_Point(startX * scale, startY * scale, endX * scale, endY * scale);
        point.pointId = this.pointId;
        point.fixed = this.fixed;
        return point;
    }

    private void initPaints() {
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.YELLOW);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // This width only lasts until drawArrow sets its own before drawing.
        strokePaint.setStrokeWidth(2);
    }

    public float slopeTo(NDES_Point p) {
        // Float division: a vertical pair gives infinity and identical points give NaN, with no
        // exception.
        return (p.getY() - startY) / (p.getX() - startX);
    }

    public boolean isWithinDistance(NDES_Point p, double distance) {
        // Inclusive: a point exactly at the given distance counts as within it.
        return p.distanceTo(this) <= distance;
    }

    public float distanceTo(NDES_Point p) {
        // Uses start coordinates of both points; (0,0) to (3,4) gives 5.
        float dx = p.getX() - getX();
        float dy = p.getY() - getY();
        float dxSquared = dx * dx;
        float dySquared = dy * dy;
        return (float) Math.sqrt(dxSquared + dySquared);
    }

    public NDES_Point midpointWith(NDES_Point p2) {
        // Averages start coordinates only, so (0,0) and (4,2) give a midpoint at (2,1).
        return new NDES_Point((p2.getX() + getX()) / 2f, (p2.getY() + getY()) / 2f, true);
    }

    public void drawPoint(Canvas canvas, int alpha, float zoom) {
        // Selection takes precedence over fixed: grey when selected, otherwise red when fixed and
        // blue when not.
        if (selected) {
            fillPaint.setColor(Color.GRAY);
        } else {
            fillPaint.setColor(isFixed() ? Color.RED : Color.BLUE);
        }
        // Alpha is applied after setColor, which would otherwise replace it with the colour's own
        // alpha.
        fillPaint.setAlpha(alpha);

        // With radius 4.8 the dot shrinks as zoom grows but stops at 1.6. Zoom 1 gives 4.8, and
        // zoom 6 gives 1.6 instead of 0.8.
        float pointRadius = Math.max((POINT_RADIUS) / zoom, (POINT_RADIUS) / 3f);

        if (selected) {
            // Doubling comes after the zoom floor, so a selected dot at zoom 6 has radius 3.2.
            pointRadius *= 2;
        }

        canvas.drawCircle(getX(), getY(), pointRadius, fillPaint);
    }

    public void drawArrow(Canvas canvas, int alpha, float zoom) {
        if (selected) {
            strokePaint.setColor(Color.GRAY);
            // Selected lines are twice as thick: 3.2 at zoom 1 and never below 1.6, while others
            // give 1.6 and never below 0.8.
            strokePaint.setStrokeWidth(Math.max(LINE_WIDTH / zoom, LINE_WIDTH / 2f));
        } else {
            strokePaint.setColor(isFixed() ? Color.RED : Color.YELLOW);
            strokePaint.setStrokeWidth(Math.max((LINE_WIDTH / 2f) / zoom, (LINE_WIDTH / 4f)));
        }
        // Set after the colour for the same reason as in drawPoint.
        strokePaint.setAlpha(alpha);
        float sX = getX(),
                eX = getEndX(),
                sY = getY(),
                eY = getEndY();
        canvas.drawLine(sX, sY, eX, eY, strokePaint);

        float arrowLength = (float) Math.sqrt((eX - sX) * (eX - sX) + (eY - sY) * (eY - sY));
        // Head length in canvas units, never below 4. Zoom 1 gives 8.
        float arrowSize = Math.max((8f / zoom), 4);

        // (dx,dy) is the line direction at head length. Turned sideways, it sets the head's
        // half-width. (bX,bY) runs from start to the head's base. For (0,0)->(10,0) with size 4,
        // the corners are (6,-4) and (6,4) and the tip is (10,0). Equal start and end make
        // arrowLength 0 and these values NaN.
        float dx = (eX - sX) / (arrowLength / arrowSize);
        float dy = (eY - sY) / (arrowLength / arrowSize);
        float bX = (eX - sX) / arrowLength * (arrowLength - arrowSize);
        float bY = (eY - sY) / arrowLength * (arrowLength - arrowSize);

        // Arrow head: triangle from the two base corners to the end point
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // First base corner: the head's base point pushed sideways by the turned direction (dy,
        // -dx).
        path.moveTo(sX + bX + dy, sY + bY - dx);
        path.lineTo(eX, eY);
        path.lineTo(sX + bX - dy, sY + bY + dx);

        // The head is filled, and strokePaint keeps FILL after this call.
        strokePaint.setStyle(Paint.Style.FILL);
        path.close();
        canvas.drawPath(path, strokePaint);
    }

    public void setBase(float baseX, float baseY) {
        this.baseX = baseX;
        this.baseY = baseY;
    }

    public long getPointId() {
        return pointId;
    }

    public void setPointId(long pointId) {
        // Set from the new row after a tb_ponto insert, or from the stored id when points are
        // reloaded.
        this.pointId = pointId;
    }

    public float getBaseX() {
        return baseX;
    }

    public float getBaseY() {
        return baseY;
    }

    public float getX() {
        return startX;
    }

    public float getY() {
        return startY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnd(float endX, float endY) {
        this.endX = endX;
        this.endY = endY;
        // Giving a point an end clears its fixed flag, so it is drawn in normal colours.
        this.fixed = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match the Parcel constructor.
        out.writeLong(pointId);
        // Start comes before the fixed flag and end after it; the Parcel constructor reads in this
        // same order.
        out.writeFloat(startX);
        out.writeFloat(startY);
        out.writeInt(fixed ? 1 : 0);
        out.writeFloat(endX);
        out.writeFloat(endY);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public NDES_Point createFromParcel(Parcel in) {
            return new NDES_Point(in);
        }

        @Override
        public NDES_Point[] newArray(int size) {
            return new NDES_Point[size];
        }

    };
}
