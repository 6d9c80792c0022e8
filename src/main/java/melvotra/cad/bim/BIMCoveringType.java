package melvotra.cad.bim;

/** Kinds of IFC coverings (IfcCoveringTypeEnum). */
public enum BIMCoveringType {
   UNKNOWN, CEILING, FLOORING, CLADDING, ROOFING, MOLDING, SKIRTINGBOARD, INSULATION, MEMBRANE, SLEEVING, WRAPPING,
   USERDEFINED, NOTDEFINED
}
