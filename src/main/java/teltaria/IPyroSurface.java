package teltaria;

import java.awt.Color;

public interface IPyroSurface {
    public String getName();

    @Deprecated public Color getColor();

    public double[] getDimensions();

    public static class Prop<T> {
        public final String key;
        
        public Prop(String key){
            this.key = key;
        }
    }
    public <T> T getAttribute(Prop<T> prop);
    
    @Deprecated public PyroTexture getDiffuseTexture();
}
