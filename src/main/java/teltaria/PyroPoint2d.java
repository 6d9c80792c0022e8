package teltaria;

public class PyroPoint2d {
    public final double x, y;

    public PyroPoint2d(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
