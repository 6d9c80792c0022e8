/*
 * Pairs two frames with a blend fraction; calcT returns 0 when both times match, avoiding division
 * by zero.
 */
package melvotra.animate;

public record InterpInfo<TFrame>(TFrame frame1, TFrame frame2, double interpT) {

    public static double calcT(double time, double time1, double time2) {
        if (time2 - time1 == 0) {
            return 0;
        }
        return (time - time1) / (time2 - time1);
    }
}
