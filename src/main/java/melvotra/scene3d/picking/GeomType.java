package melvotra.scene3d.picking;

/** Kind of geometric feature a pick hits. */
public enum GeomType
{
   VERTEX, EDGE, EDGE_VERTEX, FACE, FACE_EDGE, FACE_VERTEX, FACE_CENTROID
}
