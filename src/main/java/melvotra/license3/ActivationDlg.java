package melvotra.license3;

import melvotra.util.TypedProp;

public class ActivationDlg {
   /** Where the licence is looked for: "not_set", "server" or "file". */
   public static final TypedProp<String> PROP_LOCATION = new TypedProp<>("licenseLocation", "not_set");
}
