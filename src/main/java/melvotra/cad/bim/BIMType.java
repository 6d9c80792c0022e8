package melvotra.cad.bim;

/**
 * IFC entity types (the IFC names without their "Ifc" prefix), each knowing its supertype.
 */
public enum BIMType {
   UNKNOWN(null),
   Root(null),
   Object(Root),
   Product(Object),
   Annotation(Product),
   Grid(Product),
   Proxy(Product),
   Port(Product),
   DistributionPort(Port),
   SpatialElement(Product),
   SpatialStructureElement(SpatialElement),
   Site(SpatialStructureElement),
   Building(SpatialStructureElement),
   BuildingStorey(SpatialStructureElement),
   Space(SpatialStructureElement),
   ExternalSpatialElement(SpatialElement),
   SpatialZone(SpatialElement),
   Element(Product),
   BuildingElement(Element),
   Beam(BuildingElement),
   BeamStandardCase(Beam),
   BuildingElementProxy(BuildingElement),
   Chimney(BuildingElement),
   Column(BuildingElement),
   ColumnStandardCase(Column),
   Covering(BuildingElement),
   CurtainWall(BuildingElement),
   Door(BuildingElement),
   DoorStandardCase(Door),
   Footing(BuildingElement),
   Member(BuildingElement),
   MemberStandardCase(Member),
   Pile(BuildingElement),
   Plate(BuildingElement),
   PlateStandardCase(Plate),
   Railing(BuildingElement),
   Ramp(BuildingElement),
   RampFlight(BuildingElement),
   Roof(BuildingElement),
   ShadingDevice(BuildingElement),
   Slab(BuildingElement),
   SlabElementedCase(Slab),
   SlabStandardCase(Slab),
   Stair(BuildingElement),
   StairFlight(BuildingElement),
   Wall(BuildingElement),
   WallElementedCase(Wall),
   WallStandardCase(Wall),
   Window(BuildingElement),
   WindowStandardCase(Window),
   CivilElement(Element),
   DistributionElement(Element),
   DistributionControlElement(DistributionElement),
   DistributionFlowElement(DistributionElement),
   DistributionChamberElement(DistributionFlowElement),
   EnergyConversionDevice(DistributionFlowElement),
   FlowController(DistributionFlowElement),
   FlowFitting(DistributionFlowElement),
   FlowMovingDevice(DistributionFlowElement),
   FlowSegment(DistributionFlowElement),
   FlowStorageDevice(DistributionFlowElement),
   FlowTerminal(DistributionFlowElement),
   FlowTreatmentDevice(DistributionFlowElement),
   ElementAssembly(Element),
   ElementComponent(Element),
   BuildingElementPart(ElementComponent),
   DiscreteAccessory(ElementComponent),
   Fastener(ElementComponent),
   MechanicalFastener(ElementComponent),
   ReinforcingElement(ElementComponent),
   ReinforcingBar(ReinforcingElement),
   ReinforcingMesh(ReinforcingElement),
   Tendon(ReinforcingElement),
   TendonAnchor(ReinforcingElement),
   VibrationIsolator(ElementComponent),
   FeatureElement(Element),
   FeatureElementAddition(FeatureElement),
   ProjectionElement(FeatureElementAddition),
   FeatureElementSubtraction(FeatureElement),
   OpeningElement(FeatureElementSubtraction),
   OpeningStandardCase(OpeningElement),
   VoidingFeature(FeatureElementSubtraction),
   SurfaceFeature(FeatureElement),
   FurnishingElement(Element),
   Furniture(FurnishingElement),
   SystemFurnitureElement(FurnishingElement),
   GeographicElement(Element),
   TransportElement(Element),
   VirtualElement(Element);

   public final BIMType parent;

   private BIMType(BIMType parent) {
      this.parent = parent;
   }

   /** @return whether this type is the given type or one of its subtypes */
   public boolean isDescendentOf(BIMType type) {
      for (BIMType t = this; t != null; t = t.parent)
         if (t == type)
            return true;
      return false;
   }
}
