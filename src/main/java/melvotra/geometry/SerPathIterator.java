package melvotra.geometry;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerPathIterator implements Serializable {

    static final long serialVersionUID = 1L;

    public static class PathSegment implements Serializable {

        static final long serialVersionUID = 1L;

        public final int segType;
        public final float[] coords; // Deprecated in favor of double precision dcoords.

        // The following array data members should be declared as 'final'.
        // But the deserialization of older objects will not be able to re-write
        // and convert the values to double precision in that case.
        // Instead, we set the 'final' qualified variables, and separately maintain
        // a set of double precision coords.
        public double[] dcoords;

        public PathSegment(int segType, double[] coords) {
            this.segType = segType;
            this.dcoords = coords;
            this.coords = null; // Deprecated in favor of double precision dcoords.
        }

        /**
         * Older streams hold only float coords. They are widened here so every loaded segment has
         * dcoords set.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();

            if (this.dcoords == null) {
                assert this.coords != null;
                this.dcoords = new double[this.coords.length];
                for (int m = 0; m < this.coords.length; m++) {
                    this.dcoords[m] = this.coords[m];
                }
            }
        }

        public int getNumPoints() {
            // Counts points, not coordinates, since each point is one x,y pair in dcoords. Unknown
            // types count as zero.
            switch (segType) {
                // SEG_MOVETO/SEG_LINETO take 2 coords
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    return 1;

                // SEG_QUADTO takes 4 coords
                case PathIterator.SEG_QUADTO:
                    return 2;

                // SEG_CUBICTO takes 6 coords
                case PathIterator.SEG_CUBICTO:
                    return 3;

               // SEG_CLOSE takes 0 args (although it implies a SEG_LINETO)
                case PathIterator.SEG_CLOSE:
                    return 0;
            }
            return 0;
        }

        public void getPoint(int ix, double[] dstCoords) {
            // Checked only when assertions are enabled; otherwise an out-of-range ix fails on the
            // array access.
            assert ix < getNumPoints() && dstCoords.length >= 2;
            // Point ix sits at dcoords[2*ix] and dcoords[2*ix+1]; e.g. the end point of a cubic
            // (ix 2) is at indices 4 and 5.
            final int offset = ix * 2;
            dstCoords[0] = dcoords[offset];
            dstCoords[1] = dcoords[offset+1];
        }

        public void setPoint(int ix, double[] srcCoords) {
            assert ix < getNumPoints() && srcCoords.length >= 2;
            final int offset = ix * 2;
            dcoords[offset] = srcCoords[0];
            dcoords[offset+1] = srcCoords[1];
        }
    }

    private final List<PathSegment> segs;
    private final int windRule;

    public SerPathIterator(PathIterator pi) {
        // A null iterator leaves segs null and windRule -1; toPath then returns null.
        if (pi == null) {
            segs = null;
            windRule = -1;
        } else {
            segs = new ArrayList<>();
            windRule = pi.getWindingRule();

            // currentSegment writes up to six values into this shared buffer. Each segment
            // therefore gets its own copy, trimmed to the length its op uses.
            double[] coords6 = new double[6]; // Allocate one array to receive PathIterator data.
            while (! pi.isDone()) {
                final int op = pi.currentSegment(coords6);
                // An unrecognized op makes opArgs return -1, and allocating a negative length
                // throws NegativeArraySizeException.
                final double[] coords= new double[opArgs(op)]; // Allocate new array each time.
                System.arraycopy(coords6, 0, coords, 0, coords.length);
                segs.add(new PathSegment(op, coords));
                pi.next();
            }
        }
    }

    public List<PathSegment> getSegs() {
        return segs;
    }

    public int getWindRule() {
        return windRule;
    }

    public void dump(PrintStream out) {
        // segs must be non-null here; an instance built from a null iterator throws.
        for (PathSegment seg : segs) {
            out.println(op2str(seg.segType) + "  " + Arrays.toString(seg.dcoords));
        }
    }

    // Number of coords used by each segment type.
    private int opArgs(int op) {
        switch (op) {
            // SEG_MOVETO/SEG_LINETO take 2 coords
        case PathIterator.SEG_MOVETO:
        case PathIterator.SEG_LINETO:
            return 2;

        // SEG_QUADTO takes 4 coords
        case PathIterator.SEG_QUADTO:
            return 4;

        // SEG_CUBICTO takes 6 coords
        case PathIterator.SEG_CUBICTO:
            return 6;

        // SEG_CLOSE takes 0 args (although it implies a SEG_LINETO)
        case PathIterator.SEG_CLOSE:
            return 0;
        }
        return -1;
    }

    private String op2str(int op) {
        switch (op) {
            // SEG_MOVETO/SEG_LINETO take 2 coords
        case PathIterator.SEG_MOVETO:
            return "SEG_MOVETO";
        case PathIterator.SEG_LINETO:
            return "SEG_LINETO";

        // SEG_QUADTO takes 4 coords
        case PathIterator.SEG_QUADTO:
            return "SEG_QUADTO";

        // SEG_CUBICTO takes 6 coords
        case PathIterator.SEG_CUBICTO:
            return "SEG_CUBICTO";

        // SEG_CLOSE takes 0 args (although it implies a SEG_LINETO)
        case PathIterator.SEG_CLOSE:
            return "SEG_CLOSE";
        }
        return "Invalid function input: op2str(" + op + ")";
    }

    public Path2D.Double toPath() {
        // This check runs before the Path2D is created, so the -1 wind rule of a null-built
        // instance never reaches it.
        if (segs == null) {
            return null;
        } else {
            // Segment types not listed below are skipped without error.
            Path2D.Double gp = new Path2D.Double(windRule, segs.size());
            for (PathSegment seg : segs) {
                switch (seg.segType) {
                case PathIterator.SEG_MOVETO:
                    gp.moveTo(seg.dcoords[0], seg.dcoords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    gp.lineTo(seg.dcoords[0], seg.dcoords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    gp.quadTo(seg.dcoords[0], seg.dcoords[1], seg.dcoords[2], seg.dcoords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    gp.curveTo(seg.dcoords[0], seg.dcoords[1],
                               seg.dcoords[2], seg.dcoords[3],
                               seg.dcoords[4], seg.dcoords[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    gp.closePath();
                    break;
                }
            }
            return gp;
        }
    }
}
