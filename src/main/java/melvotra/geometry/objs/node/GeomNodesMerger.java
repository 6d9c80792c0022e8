/*
 * Collapses an ordered sequence of geom nodes into one node. Runs of consecutive childless nodes
 * with equal local transforms are pooled into a single node that groups their geoms and
 * concatenates their element properties. A node with children is passed through unchanged and ends
 * the current run. Callers feed nodes in order through add and then call finish once. If exactly
 * one node results, it is returned itself rather than wrapped.
 */
package melvotra.geometry.objs.node;

import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/**
 * Used to construct a list of merged geom nodes, merging consecutive nodes
 * that share the same transform and have no child nodes
 */
public class GeomNodesMerger
{
    private final ArrayList<IGeomNode> nodes = new ArrayList<>();
    /**
     * Open run of childless nodes sharing one transform; null when no run is open.
     */
    private NodeBuilder builder = null;

    public GeomNodesMerger() { }

    public void add(IGeomNode geom, int numPrims)
    {
        if(!geom.getChildren().isEmpty())
        {
            // The open run is flushed before the parent node is appended, so the output keeps the
            // input order.
            if(this.builder != null) this.nodes.add(this.builder.finish());
            this.builder = null;

            this.nodes.add(geom);
        }
        else
        {
            // Runs are split on ITransform.equals. Two TranslateXform(1,0,0) nodes merge, but a
            // different offset starts a new run.
            if(this.builder != null && !this.builder.xform.equals(geom.getLocalTransform()))
            {
                this.nodes.add(this.builder.finish());
                this.builder = null;
            }
            if(this.builder == null)
            {
                this.builder = new NodeBuilder(geom.getLocalTransform());
            }
            this.builder.add(geom.getLocalGeom(), numPrims, geom.getLocalElements());
        }
    }

    public IGeomNode finish()
    {
        if(this.builder != null) this.nodes.add(this.builder.finish());

        // With no input at all, nodes is empty and newNode receives an empty list.
        if(this.nodes.size() == 1) return this.nodes.get(0);
        this.nodes.trimToSize();
        return GeomNodeUtil.newNode(this.nodes);
    }

    private static class NodeBuilder
    {
        ITransform xform = null;
        ElementsBuilder elems = null;
        List<IGeom> geoms = null;

        public NodeBuilder(ITransform xform)
        {
            this.xform = xform;
            this.elems = new ElementsBuilder();
            this.geoms = new ArrayList<>();
        }

        public void add(IGeom geom, int numPrims, IPropertySet elements)
        {
            this.geoms.add(geom);

            // Geoms and their element sets are appended in step, so the grouped geom and the
            // finished elements follow the same order.
            this.elems.add(elements, numPrims);
        }

        public IGeomNode finish()
        {
            return GeomNodeUtil.newNode(this.xform, GeomUtil.group(this.geoms),
                    this.elems.finish());
        }
    }
}
