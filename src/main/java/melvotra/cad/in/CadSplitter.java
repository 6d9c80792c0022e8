/*
 * Splits imported scene nodes, geometry nodes and geometries into a part that holds only faces and
 * a part that holds only non-face primitives, keeping per-primitive properties and elements lined
 * up with each half. splitNode walks the Node tree and splits each node's display geometry through
 * splitDisplay, which uses splitGeomNode, which in turn uses splitGeom on the local geometry. Each
 * level records faceOffsets, the flat indices of the faces among all primitives of the original,
 * and getItems uses them to cut matching slices from property and element sources. invertOffsets
 * turns those indices into the non-face indices. Three identity-keyed caches, kept for the life of
 * the splitter, make a shared object split once and always return the same result.
 */
package melvotra.cad.in;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import melvotra.cad.in.IGeomImportSession.Node;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class CadSplitter {
    /**
     * Identity maps key on the object, not on equals(), so two equal but distinct inputs are split
     * separately, while an instance used in many places is split once; entries are never removed.
     */
    private final Map<IGeom,SplitGeom> geomSplitCache = new IdentityHashMap();
    private final Map<IGeomNode,SplitNodeGeom> gnodeSplitCache = new IdentityHashMap();
    private final Map<Node,Pair<Node,Node>> nodeSplitCache = new IdentityHashMap();
    
    /**
     * Gives one pair per input node, in the collection's iteration order; a node that appears
     * twice gets the same cached pair twice.
     */
    public List<Pair<Node,Node>> splitGeom(Collection<Node> nodes) {
        List<Pair<Node,Node>> result = new ArrayList(nodes.size());
        
        for (Node node : nodes) {
            result.add(splitNode(node));
        }
        
        return result;
    }
    
    public Pair<Node,Node> splitNode(Node node) {
        Pair<Node,Node> cached = nodeSplitCache.get(node);        
        if (cached != null)
            return cached;
        
        // primitive type masks: 1 = faces, 6 = non-face primitives, 7 = all primitives
        int numFaces = getNumPrims(node, 1),
            numNonFaces = getNumPrims(node, 6);
        Pair<Node,Node> result;       
        // Counts include all descendants, so only a subtree holding both kinds is rebuilt; a node
        // with no primitives at all falls to the last branch and becomes (null, node).
        if (numFaces > 0 && numNonFaces > 0) {            
            // The node's own display geometry may be purely one kind, so either side can be null;
            // those are replaced by DisplayGeom.EMPTY below.
            Pair<DisplayGeom,DisplayGeom> splitDisplay = splitDisplay(node.dg);
            List<Node> faceChildren = new ArrayList(), nonFaceChildren = new ArrayList();
            
            for (Node child : node.children) {
                // A child that is purely one kind lands in only one of the two child lists.
                Pair<Node,Node> splitChild = splitNode(child);
                                
                if (splitChild.v1 != null)
                    faceChildren.add(splitChild.v1);
                if (splitChild.v2 != null)
                    nonFaceChildren.add(splitChild.v2);
            }
                                    
            // Both halves copy the same id, name, transform and props, so the two output nodes
            // share an id.
            Node faceNode = new Node(node.id, node.name,
                    node.transform,
                    node.props,
                    splitDisplay.v1 != null ? splitDisplay.v1 : DisplayGeom.EMPTY,
                    faceChildren);
            Node nonFaceNode = new Node(node.id, node.name,
                    node.transform,
                    node.props,
                    splitDisplay.v2 != null ? splitDisplay.v2 : DisplayGeom.EMPTY,
                    nonFaceChildren);            
           
            result = new Pair(faceNode, nonFaceNode);
        } else if (numFaces > 0) {
            // Pure cases return the input node unchanged with null in the other slot, and callers
            // must handle that null.
            result = new Pair(node, null);
        } else {
            result = new Pair(null, node);
        }
        
        nodeSplitCache.put(node, result);
        
        return result;
    }
    
    /**
     * Sums the counts over the node's own display geometry and every descendant, recursively.
     */
    private static int getNumPrims(Node node, int types) {
        int count = node.dg.node.getNumPrims(types);

        for (Node child : node.children)
            count += getNumPrims(child, types);
        
        return count;
    }
    
    public Pair<DisplayGeom,DisplayGeom> splitDisplay(DisplayGeom dg) {
        SplitNodeGeom splitGNode = splitGeomNode(dg.node);
        
        // The props are cut to match the split geometry node; the split itself comes from the
        // cache when it is already there.
        return splitGNode.split(dg.props);
    }
    
    public SplitNodeGeom splitGeomNode(IGeomNode gnode) {
        SplitNodeGeom cached = gnodeSplitCache.get(gnode);
        if (cached != null) {
            return cached;
        }
        
        int numFaces = gnode.getNumPrims(1),
            numNonFaces = gnode.getNumPrims(6);
        SplitNodeGeom result;
        if (numFaces > 0 && numNonFaces > 0) {
            SplitGeom sgeom = splitGeom(gnode.getLocalGeom());
            ArrayList<IGeomNode> faceNodes = new ArrayList(), nonFaceNodes = new ArrayList();
            List<Integer> faceOffsets = new ArrayList();
            
            // Local offsets come from the split geometry; when those are null but faces exist, the
            // local geometry is all faces, so its offsets are simply 0..n-1.
            if (sgeom.faceOffsets != null) {
                for (int fo : sgeom.faceOffsets) {
                    faceOffsets.add(fo);
                }
            } else if (sgeom.faces != null) {
                int numLocalFaces = sgeom.faces.getNumPrims(1);
                
                for (int i = 0; i < numLocalFaces; i++) {
                    faceOffsets.add(i);
                }
            }
                        
            // Offsets count local primitives first and then each child in turn. For example, if
            // the local geometry has 3 primitives and the first child has faces at 0 and 2, the
            // offsets 3 and 5 are recorded, and the second child starts at 3 plus the first
            // child's count.
            int primOffset = gnode.getLocalGeom().getNumPrims(7);
            
            for (IGeomNode child : gnode.getChildren()) {
                SplitNodeGeom splitChildNode = splitGeomNode(child);
                
                if (splitChildNode.faces != null) {
                    faceNodes.add(splitChildNode.faces);
                    
                    if (splitChildNode.faceOffsets != null) {
                        for (int foffset : splitChildNode.faceOffsets) {
                            faceOffsets.add(foffset + primOffset);
                        }
                    } else {
                        int numChildFaces = splitChildNode.faces.getNumPrims(1);

                        for (int i = 0; i < numChildFaces; i++) {
                            faceOffsets.add(i + primOffset);
                        }
                    }
                }
                if (splitChildNode.nonFaces != null)
                    nonFaceNodes.add(splitChildNode.nonFaces);
                
                // The offset advances by the child's full primitive count even when the child
                // added no faces, which keeps later offsets aligned with the original order.
                primOffset += child.getNumPrims(7);
            }    
            
            faceNodes.trimToSize();
            nonFaceNodes.trimToSize();
            
            // Local elements are cut with the split geometry's own offsets, which refer only to
            // the local primitives and not to the children.
            IGeomNode faceNode = GeomNodeUtil.newNode(gnode.getLocalTransform(),
                    sgeom.faces != null ? sgeom.faces : EmptyGeom.INSTANCE,
                    sgeom.getFaceProps(new ElBuilder(), gnode.getLocalElements()),
                    faceNodes);
            IGeomNode nonFaceNode = GeomNodeUtil.newNode(gnode.getLocalTransform(),
                    sgeom.nonFaces != null ? sgeom.nonFaces : EmptyGeom.INSTANCE,
                    sgeom.getNonFaceProps(new ElBuilder(), gnode.getLocalElements()),
                    nonFaceNodes);
            
            // The offsets span the local geometry and all children, matching the primitive order
            // used by the props that split() slices.
            result = new SplitNodeGeom(gnode, faceNode, nonFaceNode, theUtil.toIntArray(faceOffsets));
        } else if (numFaces > 0) {
            // A null offsets array means every primitive is taken in order; getItems then does one
            // whole add.
            result = new SplitNodeGeom(gnode, gnode, null, null);
        } else {
            result = new SplitNodeGeom(gnode, null, gnode, null);
        }
        
        gnodeSplitCache.put(gnode, result);
        
        return result;
    }
    
    public SplitGeom splitGeom(IGeom geom) {
        SplitGeom cached = geomSplitCache.get(geom);       
        if (cached != null) {
            return cached;
        }
        
        int numFaces = geom.getNumPrims(1),
            numNonFaces = geom.getNumPrims(6);
        SplitGeom result;
        if (numFaces > 0 && numNonFaces > 0) {
            // Groups are split child by child, so a child that is purely one kind is reused as is
            // rather than exploded into primitives.
            if (geom instanceof GeomGroup) {
                GeomGroup group = (GeomGroup) geom;
                List<IGeom> faces = new ArrayList(), nonFaces = new ArrayList();
                List<Integer> faceOffsets = new ArrayList();
                int primOffset = 0;
                
                for (IGeom child : group.children) {
                    SplitGeom splitChild = splitGeom(child);
                    
                    if (splitChild.faces != null) {
                        faces.add(splitChild.faces);
                        
                        if (splitChild.faceOffsets != null) {
                            for (int foffset : splitChild.faceOffsets) {
                                faceOffsets.add(foffset + primOffset);
                            }
                        } else {
                            int numChildFaces = splitChild.faces.getNumPrims(1);

                            for (int i = 0; i < numChildFaces; i++) {
                                faceOffsets.add(i + primOffset);
                            }
                        }                        
                    }
                    if (splitChild.nonFaces != null)
                        nonFaces.add(splitChild.nonFaces);
                    
                    // As in the node case, the offset advances by the child's full count so that
                    // offsets stay in original primitive order.
                    primOffset += child.getNumPrims(7);
                }
                                
                assert !faces.isEmpty() && !nonFaces.isEmpty();
                
                result = new SplitGeom(geom, GeomUtil.group(faces), GeomUtil.group(nonFaces), theUtil.toIntArray(faceOffsets));
            } else {
                // Non-group geometry is exploded into all primitives, and each face's position is
                // recorded. For example, the primitives [face, line, face] give faceOffsets [0,
                // 2], a faces group of 2 and a nonFaces group of 1. The array length is numFaces,
                // so the exploded face count must match it.
                List<IGeom> faces = new ArrayList(numFaces), nonFaces = new ArrayList(numNonFaces);
                int[] faceOffsets = new int[numFaces];
                List<IPrimitive> prims = GeomUtil.explodeToTypes(geom, 7);
                
                for (int i = 0; i < prims.size(); i++) {
                    IPrimitive prim = prims.get(i);
                    
                    if (prim instanceof IFace) {
                        faceOffsets[faces.size()] = i;
                        faces.add(prim);
                    } else {
                        nonFaces.add(prim);
                    }
                }
                
                result = new SplitGeom(geom, GeomUtil.group(faces), GeomUtil.group(nonFaces), faceOffsets);
            }
        } else if (numFaces > 0) {
            result = new SplitGeom(geom, geom, null, null);
        } else {
            result = new SplitGeom(geom, null, geom, null);
        }   
        
        geomSplitCache.put(geom, result);
        
        return result;
    }
    
    public static class SplitNodeGeom {
        public final IGeomNode original, faces, nonFaces;
        public final int[] faceOffsets;

        public SplitNodeGeom(IGeomNode original, IGeomNode faces, IGeomNode nonFaces, int[] faceOffsets) {
            this.original = original;
            this.faceOffsets = faceOffsets;
            this.faces = faces;
            this.nonFaces = nonFaces;
        }
        
        public Pair<DisplayGeom,DisplayGeom> split(IPropsSrc props) {
            if (faces != null && nonFaces != null) {
                // The total, faces plus non-faces, is the range the face offsets are inverted over
                // to find the non-face items.
                int numFaces = faces.getNumPrims(7),
                    numNonFaces = nonFaces.getNumPrims(7);
                IPropsSrc fprops = CadSplitter.getFaceProps(new PropBuilder(), props, numFaces, faceOffsets),
                        nfprops = CadSplitter.getNonFaceProps(new PropBuilder(),props, numFaces + numNonFaces, numNonFaces, faceOffsets);
                
                return new Pair(new DisplayGeom(faces, fprops),
                        new DisplayGeom(nonFaces, nfprops));
            } else if (faces != null) {
                // In the pure cases the original node and props are passed through unchanged
                // rather than rebuilt.
                return new Pair(new DisplayGeom(original, props), null);
            } else {
                return new Pair(null, new DisplayGeom(original, props));
            }
        }
    }
    
    public static class SplitGeom {
        public final IGeom original, faces, nonFaces;
        public final int[] faceOffsets;

        public SplitGeom(IGeom original, IGeom faces, IGeom nonFaces, int[] originalFaceOffsets) {
            this.original = original;
            this.faces = faces;
            this.nonFaces = nonFaces;
            this.faceOffsets = originalFaceOffsets;
        }        
        
        public <SrcT> SrcT getFaceProps(ItemBuilder<SrcT> builder, SrcT src) {
            // The face count is used only when faceOffsets is null; otherwise the offsets decide
            // which items are taken.
            return CadSplitter.getFaceProps(builder, src, faces != null ? faces.getNumPrims(7) : 0, faceOffsets);
        }
                
        public <SrcT> SrcT getNonFaceProps(ItemBuilder<SrcT> builder, SrcT src) {
            // The original's total primitive count bounds the complement of faceOffsets that
            // selects the non-face items.
            return CadSplitter.getNonFaceProps(builder, src, original.getNumPrims(7), nonFaces != null ? nonFaces.getNumPrims(7) : 0, faceOffsets);
        }
    }
    
    /**
     * Collects per-primitive items from a source: the two-argument add takes the first count
     * items, the ranged add takes count items starting at offset, and finalizeItems returns the
     * combined result.
     */
    public static interface ItemBuilder<SrcT> {
        void add(SrcT src, int count);
        void add(SrcT src, int offset, int count);
        SrcT finalizeItems();
    }
    
    private static <SrcT> SrcT getFaceProps(ItemBuilder<SrcT> builder, SrcT srcProps, int numFaces, int[] faceOffsets) {
        return getItems(builder, srcProps, numFaces, faceOffsets);
    }
    
    private static <SrcT> SrcT getNonFaceProps(ItemBuilder<SrcT> builder, SrcT srcProps, int totNumPrim, int numNonFaces, int[] faceOffsets) {
        // Non-face items are every index in [0, totNumPrim) that is not a face offset; null
        // offsets stay null, meaning the whole source is taken.
        int[] offsets = faceOffsets != null ? invertOffsets(faceOffsets, totNumPrim) : null;
        
        return getItems(builder, srcProps, numNonFaces, offsets);
    }
    
    private static <SrcT> SrcT getItems(ItemBuilder<SrcT> builder, SrcT srcProps, int primCount, int[] offsets) {
        if (offsets == null) {
            builder.add(srcProps, primCount);
        } else {
            // Runs of consecutive offsets are merged into one ranged add; offsets [0,1,2,5,6]
            // become add(src,0,3) and add(src,5,2).
            for (int i = 0; i < offsets.length;) {
                int[] range = getSequentialRange(offsets, i);
                int fo = offsets[range[0]], count = range[1] - range[0];

                builder.add(srcProps, fo, count);
                
                // Jumping to the run's exclusive end makes each offset belong to exactly one add.
                i = range[1];
            }
        }
        
        return builder.finalizeItems();
    }
    
    /**
     * Returns [begin, end) for the longest run of values that each rise by one from begin; end is
     * exclusive and is at least begin+1.
     */
    private static int[] getSequentialRange(int[] offsets, int begin) {
        int prev = offsets[begin];
        
        for (int i = begin + 1; i < offsets.length; i++) {
            int next = offsets[i];
            
            if (next != prev + 1) {
                return new int[]{begin, i};
            }

            prev = next;
        }
        
        return new int[] {begin, offsets.length};
    }
    
    /**
     * Requires faceOffsets to be strictly ascending and below primCount. For example, faceOffsets
     * [1,3] with primCount 5 gives [0,2,4].
     */
    private static int[] invertOffsets(int[] faceOffsets, int primCount) {
        int[] inverted = new int[primCount - faceOffsets.length];
        int ix = 0, offset = 0;
        
        for (int i = 0; i < faceOffsets.length; i++) {
            for (; offset < faceOffsets[i]; offset++) {
                inverted[ix++] = offset;
            }
            // Steps past the face index itself so it is left out of the inverted list.
            offset++;
        }
        
        // Indices after the last face are all non-faces.
        for (; offset < primCount; offset++)
            inverted[ix++] = offset;
        
        return inverted;
    }   

    private static class PropBuilder implements ItemBuilder<IPropsSrc> {
        private final PropsBuilder d_builder = new PropsBuilder();
        
        @Override
        public void add(IPropsSrc src, int count) {
            d_builder.add(src, count);
        }

        @Override
        public void add(IPropsSrc src, int offset, int count) {
            // The ranged add takes a subset of the source props and then adds that subset with its
            // own count.
            d_builder.add(src.subset(offset, count), count);
        }

        @Override
        public IPropsSrc finalizeItems() {
            return d_builder.finalizeProps();
        }        
    }    
    
    private static class ElBuilder implements ItemBuilder<IPropertySet> {
        private final ElementsBuilder d_builder = new ElementsBuilder();
        
        @Override
        public void add(IPropertySet src, int count) {
            d_builder.add(src, count);
        }

        @Override
        public void add(IPropertySet src, int offset, int count) {
            // Elements support ranged copying directly, so no subset object is built here.
            d_builder.addRange(src, offset, count);
        }

        @Override
        public IPropertySet finalizeItems() {
            return d_builder.finish();
        }        
    }
}
