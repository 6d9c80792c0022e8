package melvotra.legacy.v16.cad;

/** The IFC entity types of files before version 17, named with their "Ifc" prefix. */
public enum BIMType {
    UNKNOWN,
    IfcAnnotation, IfcGrid, IfcProxy, IfcSite, IfcBuilding, IfcBuildingStorey, IfcSpace,
    IfcBeam, IfcBuildingElementProxy, IfcColumn, IfcCovering, IfcCurtainWall, IfcDoor, IfcFooting, IfcMember,
    IfcPile, IfcPlate, IfcRailing, IfcRamp, IfcRampFlight, IfcRoof, IfcSlab, IfcStair, IfcStairFlight, IfcWall,
    IfcWallStandardCase, IfcWindow, IfcDistributionElement, IfcDistributionFlowElement, IfcFlowSegment,
    IfcFlowTerminal, IfcElementAssembly, IfcOpeningElement, IfcFurnishingElement, IfcTransportElement,
    IfcVirtualElement;

    public melvotra.cad.bim.BIMType convert() {
        return this == UNKNOWN ? melvotra.cad.bim.BIMType.UNKNOWN : melvotra.cad.bim.BIMType.valueOf(name().substring(3));
    }
}
