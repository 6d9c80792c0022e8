package melvotra.cad.bim;

/** Kinds of IFC transport elements (IfcTransportElementTypeEnum). */
public enum BIMTransportType {
   UNKNOWN, ELEVATOR, ESCALATOR, MOVINGWALKWAY, CRANEWAY, LIFTINGGEAR, USERDEFINED, NOTDEFINED
}
