/*
 * Casts a pick ray, or a screen-box frustum, into the geometry supplied by an IPickRoot and
 * reports what it hits. Every public query opens a session with beginPicking and begin, and ends
 * it in a finally block. For ray picks, each pick configuration trims the ray to its clipping
 * region. A tolerance hull or a bare line segment then drives the search, and RaySearchResult
 * passes candidates to the session, which reports hits into an IsectCollector. The hits from all
 * configurations are sorted by IsectSorter and can then be thinned by OcclusionFilter.
 * OcclusionFilter casts secondary rays toward each hit through findOccluder, which stops early by
 * throwing HaltException.
 */
package melvotra.scene3d.picking;

import static melvotra.scene3d.picking.GeomType.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Ray3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.TaskProgress;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class GeomPicker
{
  // Turn on for timing
  private static final boolean PROFILE = false;

  /**
   * Default filter used by the short pick and pickBox overloads.
   */
  public static final IIsectFilter ACCEPT_ALL = new DefaultFilter(Predicates.alwaysTrue());

  //-------------------------------------------------------
  public enum Mode {SNAP, PICK};

  /**
   * Supplies a fresh pick session for each query; the session is shared by every helper built
   * during that query.
   */
  private final IPickRoot d_geometry;

  private final View     d_view;
  private final theTimer d_timer;
  private final Runnable profileStart;
  private final Runnable profileEnd;
  /**
   * Starts true; when false, pick returns the sorted hits without casting any occlusion rays.
   */
  private boolean        d_occlusionFilterEnabled;

  public GeomPicker(IPickRoot geometry, View view)
  {
    d_geometry = geometry;
    d_view     = view;
    // With profiling off there is no timer, and the two hooks below are no-op lambdas, so pick
    // never has to test PROFILE itself.
    d_timer     = PROFILE? new theTimer() : null;
    profileStart = PROFILE? this::resetPickTimer : () -> {};
    profileEnd   = PROFILE? this::printPickTime  : () -> {};
    d_occlusionFilterEnabled = true;
  }
  public void setOcclusionFilteringEnabled(boolean enabled)
  {
    d_occlusionFilterEnabled = enabled;
  }
  public boolean isOcclusionFilteringEnabled()
  {
    return d_occlusionFilterEnabled;
  }
  public IPickRoot getGeomSource()
  {
    return d_geometry;
  }

  //-------------------------------------------------------
  // The screen point indicates the ray along which to do the search
  public Collection<IsectInfo> pick(Runnable validateProgress,
                                          Mode searchMode,
                                          Point2d viewScr, double screenTol)
  {
    // Uses no filter restriction, lets guides pass the occlusion test unoccluded and runs a full
    // (not quick) search.
    return pick(validateProgress, searchMode, viewScr, screenTol, ACCEPT_ALL, false, false);
  }

  /**
   * Queries the filter with a null source, so only type-level rules count. The result is true when
   * the given type is accepted and every other GeomType is rejected. For example, a FACE-only
   * filter gives true, while a filter also accepting EDGE gives false.
   */
  private static boolean acceptsOnly(IIsectFilter filter, GeomType type)
  {
    if (!filter.acceptGeomType(null, type)) { return false; }
    for (GeomType gtype : GeomType.values())
    {
      if (gtype==type) { continue; }
      if (filter.acceptGeomType(null, gtype)) { return false; }
    }

    return true;
  }

  /**
   * Returns the hits along the ray through viewScr, best first: by mode priority, then by
   * proximity, then by the session's object order. When nothing survives, it returns the immutable
   * empty list. With quick set, the flag is handed to each configuration's find.
   */
  public Collection<IsectInfo> pick(Runnable validateProgress,
                                          Mode searchMode,
                                          Point2d viewScr, double screenTol,
                                          IIsectFilter filter, boolean occludeGuides,
                                          boolean quick)
  {
    profileStart.run();

    // Skip tolerance if user is only searching for faces.
    if (screenTol > 0 && acceptsOnly(filter, FACE))
    { screenTol = 0; }

    // Runs from the unprojected screen point at depth 0 to the same point at depth 1.
    Ray3d ray = getPickRay(viewScr);

    //--------- perform search/get all intersect points ---------------
    List<IsectInfo> allIsects = new ArrayList<>();

    // Work between begin and the finally's end belongs to this session; the end runs even when the
    // search or a progress callback throws.
    IPickSession session = d_geometry.beginPicking();
    session.begin();

    try
    {
      for (IPickConfig pickConfig : session.getPickConfigs())
      {
        // trim the ray to the IPickConfig region
        Ray3d clipRay = trim(ray, pickConfig.getClippingRegion());
        // trim returns null when this configuration's region rejects everything or misses the ray.
        if (clipRay == null) { continue; }

        final ITest<AABox> test;
        final IRayProxDetector proxDet;
        // A positive tolerance searches a frustum around viewScr, clipped to the region. The
        // detector gets the untrimmed ray origin, so reported distances are measured from the
        // original ray start.
        if (screenTol > 0)
        {
          Box3d frustum =
            d_view.toFrustum(viewScr, screenTol);

          ConvexHull ch = intersect(frustum, pickConfig.getClippingRegion());
          test    = new CHTest(ch);
          proxDet = new RayTolProxDetector(d_view, ray.origin, viewScr, screenTol, ch);
        }
        else
        {
          test    = new LineSegRTreeTest(clipRay.p1(), clipRay.p2());
          // Passing the original origin lets RayProxDetector re-measure distances from the
          // untrimmed start when clipRay begins later.
          proxDet = new RayProxDetector(ray.origin, clipRay);
        }


        // Visibility and wireframe state depend on the configuration, so the caller's filter is
        // rewrapped for each one.
        IIsectFilter cfilter       = new VisibilityFilter(filter, session, pickConfig);
        RaySearchResult result     = new RaySearchResult(validateProgress, d_view, session,
                                                         searchMode, cfilter, clipRay,
                                                         test, proxDet, pickConfig);

        pickConfig.find(test, result, quick); // NOPMD

        allIsects.addAll(result.getIsects());
      } // end for

      // Hits from all configurations are merged before sorting, so the order is global rather than
      // per configuration.
      IsectSorter sorter = new IsectSorter(searchMode, session);

      IsectInfo[] isectArr = theUtil.toArray(allIsects, IsectInfo.class);

      // Sorted as an array and rewrapped as a fixed-size list; the comparator must be consistent
      // because parallel sorting relies on it.
      Arrays.parallelSort(isectArr, sorter);

      allIsects = Arrays.asList(isectArr);

      //---------- filter out occluded geometry -----------------------
      Optional<OcclusionFilter> occlFilter = Optional.empty();

      Collection<IsectInfo> isects;

      if (! d_occlusionFilterEnabled)
      { isects = allIsects; }
      else
      {
        // The occlusion test runs over the hits in sorted order. Occluders found for earlier hits
        // are kept inside the filter and tried first for later ones.
        occlFilter = Optional.of(new OcclusionFilter(session, validateProgress, ray, occludeGuides));
        isects = theUtil.filter(allIsects, Filters.cache(occlFilter.get()));
      }

      if (isects.isEmpty())
      { return Collections.EMPTY_LIST; }

      // Swaps in a no-op progress callback, so any later call to the filter no longer invokes
      // validateProgress.
      occlFilter.ifPresent(f -> f.setProgress(() -> { }));

      profileEnd.run();

      return isects;
    }
    finally
    { session.end(); }
  }

  /**
   * Returns the part of ls inside ch, measured in the same distance units as ls.length. It gathers
   * the end points that lie inside, plus the plane crossings that lie on the hull. The result
   * spans from the smallest to the largest of these. Example: a ray of length 10 that crosses a
   * slab at t=3 and t=7, with both ends outside, gives a ray from ls.get(3) of length 4. It
   * returns ls itself for an accept-all hull and null for an accept-none hull or a miss.
   */
  private static Ray3d trim(Ray3d ls, ConvexHull ch)
  {
    if (ch.acceptsAll())
    { return ls; }

    if (ch.acceptsNone())
    { return null; }

    Vector3d lineDir = ls.dir;

    // Starts as an inverted range, so no accepted t leaves min above max.
    double[] ts = {Double.MAX_VALUE, -Double.MAX_VALUE};

    DoubleConsumer addT = t ->
    {
      if (t < ts[0])
      { ts[0] = t; }
      if (t > ts[1])
      { ts[1] = t; }
    };

    BooleanSupplier isDone = () -> ts[0] <= 0  && ts[1] >= 1;

    // An end point inside the hull bounds the range at 0 or at the full length.
    if (ch.contains(ls.p1(), 1.0e-9))
    { addT.accept(0); }
    if (ch.contains(ls.p2(), 1.0e-9))
    { addT.accept(ls.length); }

    Plane3d[] planes = ch.getPlanes();
    for (int m = 0;  m < planes.length && ! isDone.getAsBoolean(); ++m)
    {
      Plane3d plane = planes[m];
      double distt = Inter3D.linePlaneIntersectionT(ls.origin, lineDir, plane, 1.0e-9);
      // A NaN result gives no usable crossing with this plane.
      if (Double.isNaN(distt)) { continue; }

      // Only crossings within the segment, from 0 to length within tolerance, can extend the
      // range.
      if (!theUtil.ge0(distt, 1.0e-9) ||
          !theUtil.le (distt, ls.length, 1.0e-9))
      { continue; }

      Point3d isectPt = ls.evaluate(distt);

      // A crossing counts only if it lies on the hull itself, not outside one of the other planes.
      if (ch.contains(isectPt, 1.0e-9))
      { addT.accept(distt); }
    }

    if (ts[0] > ts[1]) // not intersected
    { return null; }

    return new Ray3d(ls.get(ts[0]), ls.dir, ts[1] - ts[0]);
  }

  private static ConvexHull intersect(Box3d box, ConvexHull ch)
  { return box.toConvexHull().intersect(ch, true); }

  //-------------------------------------------------------
  // returns a collection of objects that lie within the specified screen box
  public Collection<Object> pickBox(Point2d viewScr1, Point2d viewScr2)
  {
    return pickBox(viewScr1, viewScr2, ACCEPT_ALL);
  }

  public Collection<Object> pickBox(Point2d viewScr1, Point2d viewScr2,
                                          IIsectFilter filter)
  {
    Box3d frustum = d_view.toFrustum(viewScr1, viewScr2);

    IPickSession session = d_geometry.beginPicking();
    session.begin();

    try
    {//--------- perform search/get all objects ---------------
      IPickConfig[] configs = session.getPickConfigs();

      // With several configurations the same object may be reported more than once, so a set
      // collects them. A single configuration can use a plain list.
      Collection<Object> allObjs = configs.length == 1 ? new ArrayList<>() : new LinkedIdentityHashSet<>();

      for (IPickConfig config : configs)
      {
        IIsectFilter cfilter = new VisibilityFilter(filter, session, config);
        ConvexHull ch = intersect(frustum, config.getClippingRegion());
        BoxSearchResult result = new BoxSearchResult(d_view, cfilter, ch, session);

        // The last argument disables the quick search mode for box picks.
        config.find(new CHTest(ch), result, false); // NOPMD

        allObjs.addAll(result.d_objs);
      }

      return allObjs;
    }
    finally
    { session.end(); }
  }

  //-------------------------------------------------------
  private Ray3d getPickRay(Point2d viewScr)
  {
    Point3d rayBegin = d_view.screenToWorld(new Point3d(viewScr.x, viewScr.y, 0));
    Point3d rayEnd = d_view.screenToWorld(new Point3d(viewScr.x, viewScr.y, 1));

    return new Ray3d(rayBegin, rayEnd);
  }

  //--------------------------------------------------------------
  public double findOccluderDistSq(Point3d p)
  {
    IsectInfo occluder = findOccluder(() -> { }, p);

    if (occluder == null)
    { return Double.NaN; }

    return occluder.isectPoint.distanceSquared(p);
  }

  public IsectInfo findOccluder(Runnable progress, Point3d p)
  { return findOccluder(progress, p, false); }

  /**
   * Projects p to the screen, sets its depth to 0 and projects it back. This gives the near-plane
   * point over p, so the search covers only the stretch from there to p. With findClosest the
   * whole search runs; otherwise the first qualifying hit ends it.
   */
  public IsectInfo findOccluder(Runnable progress, Point3d p, boolean findClosest)
  {
    Matrix4d wsXform = d_view.getTransform(3, 0);
    Matrix4d swXform = d_view.getTransform(0, 3);

    Point3d screen = Util3D.xform(wsXform, p, true);
    screen.z = 0;
    Point3d nearP = Util3D.xform(swXform, screen, true);

    Ray3d ray = new Ray3d(nearP, p);

    return findOccluder(progress, ray, findClosest);
  }

  /**
   * Returns the occluder that OccludedPointIsectFilter recorded, or null. The HaltException is
   * caught outside the configuration loop, so halting also skips any remaining configurations.
   */
  protected IsectInfo findOccluder(Runnable progress, Ray3d ray, boolean findClosest)
  {
    IPickSession session = d_geometry.beginPicking();
    session.begin();

    try
    {
      // The ray's end is the tested point; hits within 1e-6 of it are not treated as occluders.
      Point3d p = ray.p2();

      OccludedPointIsectFilter occlfilter = new OccludedPointIsectFilter(session, p, findClosest);

      try
      {
        IPickConfig[] configs = session.getPickConfigs();

        for (IPickConfig config : configs)
        {
          Ray3d trimRay = trim(ray, config.getClippingRegion());
          if (trimRay == null) { continue; }

          LineSegRTreeTest test       = new LineSegRTreeTest(trimRay.p1(), trimRay.p2());
          RayProxDetector proxDet = new RayProxDetector(ray.origin, trimRay);
          IIsectFilter filter     = new VisibilityFilter(occlfilter, session, config);
          // Mode.SNAP is passed, but the filter never accepts an intersection, so the mode only
          // affects how the search is set up.
          RaySearchResult result  = new RaySearchResult(progress, d_view, session,
                                                        Mode.SNAP, filter, trimRay,
                                                        proxDet, config);

          config.find(test, result, false);
        }
      }
      catch (HaltException e)
      { TeciLogging.logFlowControlException(e); }

      return occlfilter.occluder;
    }
    finally
    { session.end(); }
  }

  /**
   * Final, so subclasses cannot override it; it performs no search and always yields NaN.
   */
  @Deprecated
  final protected double findOccluderDistSq(TaskProgress progress,
                                              Ray3d originalRay,
                                              melvotra.geometry.objs.IFace prim,
                                              Ray3d ray)
  { return Double.NaN; }

  /**
   * Tests a single known face against the ray. It returns the squared distance from the ray end to
   * the first qualifying face hit, or NaN. OcclusionFilter uses it to try cached occluders before
   * running a full session search.
   */
  protected double findOccluderDistSq(Runnable progress,
                                      Ray3d originalRay,
                                      IFace prim, IPrimProps faceProps, Ray3d ray,
                                      Function<Point3d, Vector3d> getViewVector)
  {
    Point3d p = ray.p2();
    LineSegRTreeTest test = new LineSegRTreeTest(ray.origin, p);
    // A one-slot array lets the anonymous collector record the hit, because captured locals must
    // be effectively final.
    Point3d[] primIsect = { null };

    melvotra.geometry.objs.IIsectCollector result =
      new melvotra.geometry.objs.IIsectCollector() {
        @Override
        public void validate() throws CancellationException
        { progress.run(); }

        @Override
        public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
        {
          // The call below passes a FACE-only filter, so reports of other kinds are only asserted
          // against.
          assert false;
        }

        @Override
        public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
          assert false;
        }

        @Override
        public void addFace(Object obj, Point3d ip, int primIx,
                              Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements)
        {
          // A hit within 1e-6 of the ray end is the tested point itself, not something in front of
          // it.
          if (ip.distance(p) <= 1.0e-6) { return; } // ray starts from face
          // When option 2 is set, faces whose normal does not point against the view vector are
          // skipped, matching IsectCollector.addFace.
          if (faceProps.testOptions(2))
          {
            Vector3d normal = getNormal.get();
            Vector3d viewDir = getViewVector.apply(ip);
            if (normal.dot(viewDir) >= 0) { return; }
          }

          primIsect[0] = ip;
          // The first qualifying hit is enough; throwing abandons the rest of the face's points
          // and is caught below.
          throw new HaltException();
        }
      };

    try
    { prim.pickPoints(result, new DefaultFilter(FACE), null, Elements.ALL_CREASE, ray.origin, ray.dir, ray.length, test); }
    catch (HaltException e)
    { TeciLogging.logFlowControlException(e); }

    return (primIsect[0] == null) ? Double.NaN : primIsect[0].distanceSquared(p);
  }

  private void printPickTime()
  {
    // Printed only when PROFILE installs this hook; the timer reading is multiplied by 1e3 for
    // milliseconds.
    double telapsed = d_timer.curr();
    System.out.printf("pick time = %.1f ms%n", telapsed*1.0e3);
  }

  private void resetPickTimer()
  { d_timer.reset(); }

  //**************************************************************
  private static class CHTest implements ITest<AABox>
  {
    /**
     * Adapts the hull to the spatial-search test interface; bounds are classified by ch.test with
     * a default tolerance of 1e-9.
     */
    public final ConvexHull ch;
    public final double tol;

    public CHTest(ConvexHull ch)
    { this(ch, 1.0e-9); }

    public CHTest(ConvexHull ch, double tol)
    {
      this.ch = ch;
      this.tol = tol;
    }

    @Override
    public Containment test(AABox bounds)
    { return ch.test(bounds, tol); }
  }

  //--------------------------------------
  // restricts the base filter to visible objects and skips faces of wireframe objects
  private static class VisibilityFilter implements IIsectFilter
  {
    /**
     * This is the pick session, queried for per-configuration visibility and wireframe state.
     */
    private final IPickSession d_display;
    private final IIsectFilter d_baseFilter;
    private final IPickConfig  d_config;

    public VisibilityFilter(IIsectFilter baseFilter, IPickSession geom, IPickConfig config)
    {
      d_display    = geom;
      d_baseFilter = baseFilter;
      d_config     = config;
    }

    @Override
    public boolean acceptIntersection(IsectInfo info)
    { return d_baseFilter.acceptIntersection(info); }

    @Override
    public boolean acceptGeomType(Object source, GeomType type)
    {
      // With a null source only the base filter decides, which keeps type-only queries such as
      // acceptsOnly unaffected by wireframe state.
      if (source != null)
      {
        if (type == FACE)
        {
          // Faces of objects shown as wireframe in this configuration are never pickable.
          if (d_display.isWireframe(d_config, source))
          { return false; }
        }
      }
      return d_baseFilter.acceptGeomType(source, type);
    }

    @Override
    public boolean acceptPickObjType(Class type)
    { return d_baseFilter.acceptPickObjType(type); }

    @Override
    public boolean acceptPickObject(Object obj)
    {
      // An object must pass the caller's filter and also be visible in this configuration.
      return d_baseFilter.acceptPickObject(obj) &&
             d_display.isVisible(d_config, obj);
    }
  }

  //**************************************************************
  private class OcclusionFilter implements Predicate<IsectInfo>
  {
    /**
     * Not final, so pick can replace the callback once filtering is done.
     */
    private       Runnable     d_progress;
    private final IPickSession d_session;
    private final Ray3d        d_originalRay;
    /**
     * Keyed by hit point, so several hits at an equal point share one occlusion result.
     */
    private final Map<Point3d, Boolean> d_occludedCache   = new HashMap<>();
    /**
     * Faces that occluded earlier hits; each new ray is tried against these before a full
     * findOccluder search.
     */
    private final List<IsectInfo>      d_foundOccluders = new ArrayList<>();
    private final Matrix4d             d_wsXform;
    private final Matrix4d             d_swXform;
    private final Function<Point3d, Vector3d> d_getViewVector;
    private final boolean                     d_occludeGuides;

    public OcclusionFilter(IPickSession session, Runnable progress,
                           Ray3d originalRay, boolean occludeGuides)
    {
      d_session       = session;
      d_progress      = progress;
      d_wsXform       = d_view.getTransform(3, 0);
      d_swXform       = d_view.getTransform(0, 3);
      d_originalRay    = originalRay;
      d_getViewVector = d_view.getCamera().getViewVectorFunction();
      d_occludeGuides = occludeGuides;
    }

    public void setProgress(Runnable progress)
    { d_progress = progress; }

    @Override
    public boolean test(IsectInfo o)
    {
      d_progress.run();

      // Each test runs inside its own begin/end bracket on the shared session.
      d_session.begin();

      try
      {
        // Objects that are not occlusion targets always pass.
        if (! d_session.isOcclusionTarget(o.obj, d_occludeGuides))
        { return true; }

        Boolean occluded = d_occludedCache.get(o.isectPoint);

        if (occluded == null)
        {
          Ray3d ray;
          // Zero screen offset means the hit lies on the pick ray, so the original ray is cut off
          // at the hit. Off-ray tolerance hits instead get a new ray from the near plane to the
          // hit point.
          if (o.prox.getRDist() == 0)
          { ray = new Ray3d(d_originalRay.origin, d_originalRay.dir, d_originalRay.distance(o.isectPoint)); }
          else
          {
            // reproject the point onto the near plane and cast from there
            Point3d screen  = Util3D.xform(d_wsXform, o.isectPoint, true);
            screen.z = 0;
            Point3d nearP   = Util3D.xform(d_swXform, screen, true);

            ray = new Ray3d(nearP, o.isectPoint);
          }

          try
          {
            for (IsectInfo occluder : d_foundOccluders)
            {
              // Cached occluders come from FACE-only searches, hence the IFace cast; any hit means
              // this point is occluded.
              double distSq = findOccluderDistSq(d_progress, d_originalRay, (IFace) occluder.getPrim.get(), occluder.props, ray, d_getViewVector);
              if (! Double.isNaN(distSq))
              { occluded = true; break; }
            }
            if (occluded == null)
            {
              IsectInfo occluder = findOccluder(d_progress, ray, false);

              // Only occluders with a primitive supplier can be retested later, so only those are
              // kept.
              if (occluder != null && occluder.getPrim != null)
              { d_foundOccluders.add(occluder); }

              occluded = occluder != null;
            }
            d_occludedCache.put(o.isectPoint, occluded);
          }
          catch (HaltException e)
          { occluded = true; }
        }

        return ! occluded;
      }
      finally
      { d_session.end(); }
    }
  }

  //**************************************************************
  private static class HaltException extends RuntimeException
  {
    // empty class for interrupting loops
    private static final long serialVersionUID = 9214616345186185418L;
  }

  //**************************************************************
  private static class OccludedPointIsectFilter extends DefaultFilter
  {
    /**
     * The pick session, used to decide which objects can occlude.
     */
    private final IPickSession d_pickRoot;
    private final Point3d     d_searchPoint;
    private final boolean     d_findClosest;
    /**
     * Result read by findOccluder once the search finishes or halts.
     */
    public IsectInfo occluder = null;

    public OccludedPointIsectFilter(IPickSession pickRoot, Point3d searchPoint,
                                    boolean findClosest)
    {
      // Restricts the search to faces.
      super(FACE);
      d_pickRoot    = pickRoot;
      d_searchPoint = searchPoint;
      d_findClosest = findClosest;
    }

    @Override
    public boolean acceptPickObject(Object obj)
    { return d_pickRoot.isOcclusionSource(obj); }

    /**
     * Always returns false, so the collector keeps nothing; the filter records the hit itself. It
     * keeps the hit farthest from the search point, which is the one nearest the ray start.
     */
    @Override
    public boolean acceptIntersection(IsectInfo info)
    {
      // ignore intersections at the search point itself
      double dist = info.isectPoint.distance(d_searchPoint);
      if (dist > 1.0e-6)
      {
        if (occluder == null ||
            dist > occluder.isectPoint.distance(d_searchPoint))
        { occluder = info; }
        // Without findClosest, the first qualifying hit ends the whole search.
        if (! d_findClosest) { throw new HaltException(); }
      }
      return false;
    }
  }

  //**************************************************************
  private static class BoxSearchResult implements IResult<IPickable>
  {
    /**
     * Filled by mark and by BoxCollector, then read by pickBox.
     */
    public final List<Object> d_objs;

    private final ConvexHull  d_tester;
    private final IIsectFilter d_searchFilter;
    private final IPickSession d_display;
    private final BoxCollector    d_result;

    public BoxSearchResult(View view, IIsectFilter searchFilter,
                           ConvexHull tester, IPickSession display)
    {
      d_tester       = tester;
      d_objs         = new ArrayList<>();
      d_searchFilter = searchFilter;
      d_display      = display;
      d_result       = new BoxCollector(view, this);
    }

    @Override
    public void mark(IPickable obj, Containment ctmt)
    {
      // A candidate fully inside the hull adds all its filtered objects without per-primitive
      // tests; any other containment state asks the session to test its primitives through
      // BoxCollector.
      switch (ctmt)
      {
        case INSIDE:
          obj.getAll(d_objs::add, d_searchFilter); // NOPMD
          break;

        default:
          d_display.pickBox(obj, d_result, d_searchFilter, d_tester);
      }
    }
  }

  /**
   * Returns null for a point outside the search region; otherwise it returns the distance from the
   * ray origin and the screen offset.
   */
  private static interface IRayProxDetector
  { public RayPointProx getProximity(Point3d p, GeomType gtype, boolean infinite); }

  //**************************************************************
  private static class RaySearchResult implements IResult<IPickable>
  {
    private final IPickSession d_session;
    private final Runnable            d_progress;
    private final ITest<AABox>  d_tester;
    private final Ray3d         d_ray;
    private final IsectCollector d_isectCollector;

    public RaySearchResult(Runnable progress,
                           View view, IPickSession root, Mode searchMode,
                           IIsectFilter searchFilter,
                           Ray3d ray, IRayProxDetector proxDet, IPickConfig config)
    {
      // Derives the bounds test from the ray's own end points.
      this(progress, view, root, searchMode, searchFilter, ray, new LineSegRTreeTest(ray.p1(), ray.p2()), proxDet, config);
    }

    public RaySearchResult(Runnable progress,
                           View view, IPickSession root, Mode searchMode,
                           IIsectFilter searchFilter,
                           Ray3d ray, ITest<AABox> tester, IRayProxDetector proxDet,
                           IPickConfig config)
    {
      d_session        = root;
      d_progress       = progress;
      d_tester         = tester;
      d_ray            = ray;
      d_isectCollector =
        new IsectCollector(progress, view, d_session, searchFilter, proxDet, config);
    }

    public List<IsectInfo> getIsects()
    { return d_isectCollector.getIsects(); }

    @Override
    public void mark(IPickable pickObj, Containment ctmt)
    {
      // The progress callback runs once per candidate object, giving it a chance to cancel the
      // search.
      d_progress.run();

      // The session intersects the ray with this object's primitives and reports the hits to the
      // collector, using the collector's own filter.
      d_session.pickPoints(pickObj, d_isectCollector, d_isectCollector.d_searchFilter,
                           d_ray.origin, d_ray.dir, d_ray.length, d_tester);
    }
  }

  //**************************************************************
  public static class BoxCollector implements IBoxCollector
  {
    private final BoxSearchResult    d_result;

    public BoxCollector(View view, BoxSearchResult result)
    { d_result = result; }

    @Override
    public void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking
    { addObj(obj); }

    @Override
    public void addFace(Object obj, int primIx,
                        Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
                        IPrimElements faceElements, IPrimProps faceProps) throws CancelObjectPicking
    { addObj(obj); }

    /**
     * One reported primitive is enough to include the object. The exception ends picking for this
     * object, so the object is added once rather than once per primitive.
     */
    private void addObj(Object obj) throws CancelObjectPicking
    {
      d_result.d_objs.add(obj);
      throw new CancelObjectPicking();
    }
  }

  //**************************************************************
  //! Collects all the points of intersections of the ray and the geometry
  public static class IsectCollector implements IIsectCollector
  {
    private final Runnable            d_progress;
    private final IPickSession d_pickRoot;
    private final View                d_view;
    private final IPickConfig  d_config;
    private final IIsectFilter     d_searchFilter;

    /**
     * Filled in the order the session reports hits; pick sorts them afterwards.
     */
    private final List<IsectInfo> d_points;

    private final IRayProxDetector d_proxDet;

    private final Function<Point3d, Vector3d> d_getViewVector;

    public IsectCollector(Runnable progress,
                          View view, IPickSession pickRoot, IIsectFilter filter,
                          IRayProxDetector proximityDetector, IPickConfig config)
    {
      d_view         = view;
      d_pickRoot     = pickRoot;
      d_searchFilter = filter;
      d_progress     = progress;
      d_proxDet      = proximityDetector;
      d_points       = new ArrayList<>();
      d_config       = config;

      // Function queried per point
      d_getViewVector = d_view.getCamera().getViewVectorFunction();
    }

    @Override
    public void validate() throws CancellationException
    { d_progress.run(); }

    public List<IsectInfo> getIsects()
    { return d_points; }

    /**
     * Props given to non-face and infinite hits, which carry none of their own.
     */
    private static final IPrimProps.GenericProps DEF_PROPS =
      new IPrimProps.GenericProps(Color.BLACK,
                                                         null, 1.0, -1, 1.0, 0);

    @Deprecated
    public final void add(Object obj, Point3d p, GeomType type)
    { }

    //-------------------------------------------------------
    @Override
    public void addInfinite(Object obj, Point3d p, GeomType type,
                                               IPrimitive prim)
    { add(obj, p, type, prim != null ? () -> prim : null, null, IPrimElements.NONE, DEF_PROPS, true); }


    @Override
    public void addNonFace(Object obj, Point3d p, GeomType type,
                                               int primIx, IPrimElements primElements)
    { add(obj, p, type, null, null, primElements, DEF_PROPS, false); }

    @Override
    public void addFace(Object obj, Point3d p, int primIx,
                                             Supplier<IFace> getPrim,
                                             Supplier<Vector3d> getNormal,
                                             IPrimElements faceElements,
                                             IPrimProps faceProps)
    {
      // When option 2 is set, faces whose normal does not point against the view vector are
      // dropped.
      if (faceProps.testOptions(2))
      {
        Vector3d fnorm    = getNormal.get();
        Vector3d viewDir  = d_getViewVector.apply(p);
        if (viewDir.dot(fnorm) >= 0.0)
        { return; } // Back Face Culled
      }

      add(obj, p, GeomType.FACE, getPrim, getNormal, faceElements, faceProps, false);
    }

    //-------------------------------------------------------
    private void add(Object obj, Point3d p, GeomType type,
                     Supplier<? extends IPrimitive> getPrim,
                     Supplier<Vector3d> getFaceNormal,
                     IPrimElements primElements,
                     IPrimProps props,
                     boolean infinite)
    {
      // Lets the progress callback cancel at every reported point.
      validate();

      // prox is null when the point lies outside the search region
      RayPointProx prox = d_proxDet.getProximity(p, type, infinite);

      if (prox != null)
      {
        // On wireframe objects, face edges and face vertices are reported as plain edges and edge
        // vertices. In PICK mode this moves a FACE_EDGE from priority 4 to 1.
        if ((type == FACE_EDGE || type == FACE_VERTEX) &&
            d_pickRoot.isWireframe(d_config, obj))
        {
          if (type == FACE_EDGE)
          { type = EDGE; }
          else
          { type = EDGE_VERTEX; }
        }

        IsectInfo si = new IsectInfo(type, obj, p,
                                               getPrim, getFaceNormal, primElements, props,
                                               prox);
        // The filter judges the finished IsectInfo, so it can look at type, point and proximity.
        if (d_searchFilter.acceptIntersection(si))
        { d_points.add(si); }
      }
    }
  }

  /**
   * Accepts only points lying on the segment within 1e-9 and reports their distance along the ray
   * with a zero screen offset.
   */
  private static class RayProxDetector implements IRayProxDetector
  {
    private final Point3d d_rayOriginWorld;
    private final Ray3d   d_ray;

    public RayProxDetector(Point3d rayOriginWorld, Ray3d ray)
    {
      d_rayOriginWorld  = rayOriginWorld;
      d_ray             = ray;
    }

    @Override
    public RayPointProx getProximity(Point3d p, GeomType gtype, boolean infinite)
    {
      // Example: an original ray from O is clipped to start at t=3 with length 4. A point at
      // original t=5 gets dist 2 here, within 0..4, and is then re-measured from O as 5.
      double dist = d_ray.distance(p);

      if (theUtil.lt0(dist, 1.0e-9) ||
          theUtil.gt (dist, d_ray.length, 1.0e-9) ||
          (d_ray.get(dist).distance(p) > 1.0e-9))
      { return null; }

      // Identity comparison: trim returns the same ray when the region accepts everything, and
      // then no re-measure is needed.
      if (d_rayOriginWorld != d_ray.origin)
      { dist = Inter3D.nearestTOnLine(d_rayOriginWorld, d_ray.dir, p); }

      if (Double.isNaN(dist))
      {
        assert false;
        return null;
      }
      return new RayPointProx(dist, 0);
    }
  }

  private static class RayTolProxDetector implements IRayProxDetector
  {
    /**
     * Unbounded frustum, used for infinite geometry.
     */
    private final ConvexHull d_infTolFrustum;
    /**
     * The tolerance frustum already clipped to the configuration region, used for finite geometry.
     */
    private final ConvexHull d_tolFrustum;
    private final Point3d             d_rayOriginWorld;

    private final Point2d d_rayOriginSc;
    /**
     * Stored squared, so the comparison with the screen offset needs no square root.
     */
    private final double  d_tolScrSq;
    private final Matrix4d d_wsXform;

    public RayTolProxDetector(View v,
                              Point3d rayOriginWorld, Point2d viewScrPos,
                              double tolScreen, ConvexHull test)
    {
      d_rayOriginWorld  = rayOriginWorld;
      d_infTolFrustum   = v.toInfiniteFrustum(viewScrPos, tolScreen);
      d_tolFrustum      = test;
      d_rayOriginSc     = viewScrPos;
      d_tolScrSq        = tolScreen*tolScreen;
      d_wsXform         = v.getTransform(3, 0);
    }

    @Override
    public RayPointProx getProximity(Point3d p, GeomType gtype, boolean infinite)
    {
      // A point must be within the screen tolerance and also inside the matching frustum within
      // 1e-6.
      RayPointProx prox = testTolerance(p, gtype);

      if (prox == null)
      { return null; }
      if ((infinite && d_infTolFrustum.contains(p, 1.0e-6)) ||
          (! infinite && d_tolFrustum.contains(p, 1.0e-6)))
      { return prox; }
      return null;
    }

    private RayPointProx testTolerance(Point3d p, GeomType gtype)
    {
      // FACE have zero tolerance in screen space
      double proximitySq;

      // Faces always count as zero screen offset. Example: for a non-face with tolerance 5 that
      // projects 3 and 4 pixels away, proximitySq is 25, which is not above 25, so it is kept with
      // offset 5.
      if (gtype == GeomType.FACE)
      { proximitySq = 0;}
      else
      {
        Point3d isectScreen = Util3D.xform(d_wsXform, p, true);

        double dx = isectScreen.x - d_rayOriginSc.x;
        double dy = isectScreen.y - d_rayOriginSc.y;
        proximitySq = dx*dx + dy*dy;
      }

      if (proximitySq > d_tolScrSq)
      { return null; }

      // Straight-line distance from the ray origin, not a distance along the ray.
      double zDist = d_rayOriginWorld.distance(p);
      if (Double.isNaN(zDist) || Double.isNaN(proximitySq))
      {
        assert false;
        return null;
      }
      return new RayPointProx(zDist, Math.sqrt(proximitySq));
    }
  }

  //**************************************************************
  public static class IsectSorter implements Comparator<IsectInfo>
  {
    /**
     * Lower values sort first. In snap mode every vertex kind comes first, then edges, then faces;
     * any GeomType not assigned here keeps priority 0.
     */
    private static final int[] s_snapTypePriorities;
    private static final int[] s_selTypePriorities;
    static
    {
      s_snapTypePriorities = new int[GeomType.values().length];
      s_snapTypePriorities[VERTEX.ordinal()]          = 0;
      s_snapTypePriorities[FACE_VERTEX.ordinal()]     = 0;
      s_snapTypePriorities[EDGE_VERTEX.ordinal()]     = 0;
      s_snapTypePriorities[EDGE.ordinal()]          = 1;
      s_snapTypePriorities[FACE_EDGE.ordinal()]       = 1;
      s_snapTypePriorities[FACE.ordinal()]          = 2;

      // In selection mode plain vertices and edges lead, then edge vertices, then faces; face
      // edges and face vertices come last.
      s_selTypePriorities = new int[GeomType.values().length];
      s_selTypePriorities[VERTEX.ordinal()]          = 0;
      s_selTypePriorities[EDGE.ordinal()]          = 1;
      s_selTypePriorities[EDGE_VERTEX.ordinal()]     = 2;
      s_selTypePriorities[FACE.ordinal()]          = 3;
      s_selTypePriorities[FACE_EDGE.ordinal()]       = 4;
      s_selTypePriorities[FACE_VERTEX.ordinal()]     = 4;
    }

    private final int[]                d_searchPriorities;
    private final IPickSession d_geometry;

    public IsectSorter(Mode searchMode, IPickSession geom)
    {
      d_searchPriorities = searchMode == Mode.SNAP?
                           s_snapTypePriorities :
                           s_selTypePriorities;
      d_geometry         = geom;
    }

    @Override
    public int compare(IsectInfo o1, IsectInfo o2)
    {
      int prior1 = d_searchPriorities[o1.searchType.ordinal()];
      int prior2 = d_searchPriorities[o2.searchType.ordinal()];

      if (prior1 == prior2)
      {
        int proxCompare = o1.prox.compareTo(o2.prox);
        if (proxCompare == 0)
        {
          return (o1.obj == o2.obj)? 0 : d_geometry.compare(o1.obj, o2.obj);
        }
        else { return proxCompare;}
      }
      else { return prior1-prior2;}
    }
  }
}
