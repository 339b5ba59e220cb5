package nz.telnevio.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of occluding rectangles. Answers whether a rect overlaps any of them, and cuts a rect into
 * the pieces no occluder covers via {@link #visiblePieces}.
 */
public final class OcclusionMask {

    // [x0, y0, x1, y1] each — edges, because queries are ranges.
    private final List<float[]> occluders = new ArrayList<>();

    public void clear() {
        occluders.clear();
    }

    public void add(float[] rect) {
        // The array itself is stored, so later writes to it move the occluder.
        if (rect != null) occluders.add(rect);
    }

    public void remove(float[] rect) {
        // List.remove compares with equals, which for arrays is identity: only the same array
        // instance is removed.
        if (rect != null) occluders.remove(rect);
    }

    public boolean isEmpty() {
        return occluders.isEmpty();
    }

    /** Whether ANY occluder overlaps the rect. */
    public boolean occluded(float x0, float y0, float x1, float y1) {
        for (float[] o : occluders) {
            // The comparisons are strict, so rects that only share an edge do not overlap.
            if (x0 < o[2] && o[0] < x1 && y0 < o[3] && o[1] < y1) return true;
        }
        return false;
    }

    /** Whether the rect needs cutting: there are occluders and one overlaps it. */
    public boolean cuts(float x0, float y0, float x1, float y1) {
        return !occluders.isEmpty() && occluded(x0, y0, x1, y1);
    }

    /** The buffers {@link #visiblePieces} rotates between, reused so the occlusion pass allocates
     *  no lists in the render loop. Callers must not hold the returned list past their next call. */
    private java.util.List<float[]> pieces = new java.util.ArrayList<>();
    private java.util.List<float[]> piecesSpare = new java.util.ArrayList<>();

    /**
     * The parts of the rect that are NOT under any occluder, tiling the remaining area: the four
     * bands around each hole. An empty list means the rect is fully hidden. Degenerate tiles may
     * come back; callers drop them with {@link #sliver} before drawing.
     */
    public java.util.List<float[]> visiblePieces(float x0, float y0, float x1, float y1) {
        java.util.List<float[]> pieces = this.pieces;
        java.util.List<float[]> next = this.piecesSpare;
        pieces.clear();
        // With no occluders, the result is the rect itself as a single piece.
        pieces.add(new float[]{x0, y0, x1, y1});
        for (float[] o : occluders) {
            next.clear();
            for (float[] p : pieces) {
                // Above and below span the piece's full width, while left and right cover only the
                // vertical overlap, so the bands never overlap. Piece 0,0,10,10 with hole 4,4,6,6
                // gives [0,0,10,4], [0,6,10,10], [0,4,4,6] and [6,4,10,6].
                if (p[0] < o[2] && o[0] < p[2] && p[1] < o[3] && o[1] < p[3]) {
                    // The four bands around the hole, in fixed order: above, below, left, right.
                    if (p[1] < o[1]) next.add(new float[]{p[0], p[1], p[2], o[1]});
                    if (o[3] < p[3]) next.add(new float[]{p[0], o[3], p[2], p[3]});
                    float bandTop = Math.max(p[1], o[1]);
                    float bandBottom = Math.min(p[3], o[3]);
                    if (p[0] < o[0]) next.add(new float[]{p[0], bandTop, o[0], bandBottom});
                    if (o[2] < p[2]) next.add(new float[]{o[2], bandTop, p[2], bandBottom});
                } else {
                    // Pieces this occluder misses pass through as the same array.
                    next.add(p);
                }
            }
            // Swap buffers: this pass's output becomes the next pass's input.
            java.util.List<float[]> used = pieces;
            pieces = next;
            next = used;
        }
        // Storing the swapped buffers back leaves the returned list as this.pieces, which the next
        // call clears.
        this.pieces = pieces;
        this.piecesSpare = next;
        return pieces;
    }

    /**
     * Whether a piece is a float-dust sliver — narrower or shorter than 0.05 — left over from a cut
     * at a shared edge.
     */
    public static boolean sliver(float[] p) {
        // The threshold is in the rect's own units. An inverted piece has a negative extent and
        // also counts as a sliver.
        return p[2] - p[0] < 0.05f || p[3] - p[1] < 0.05f;
    }
}
