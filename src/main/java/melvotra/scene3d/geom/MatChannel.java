package melvotra.scene3d.geom;

/** The channels of a material; each may hold a color or value, a texture and a fade between them. */
public enum MatChannel {
   DIFFUSE,
   SPECULAR,
   NORMAL,
   OPACITY,
   AMBIENT,
   EMISSIVE,
   REFLECTION,
   SHININESS,
   BUMP,
   PARALLAX,
   METALLIC,
   ROUGHNESS,
   GLOSSINESS,
   AMBIENT_OCCLUSION,
}
