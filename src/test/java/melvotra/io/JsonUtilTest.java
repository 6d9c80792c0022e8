package melvotra.io;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.vecmath.Point3d;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class JsonUtilTest {
   enum Kind { WALL, SLAB }

   @Test
   void readsTypedPropsAndValues() throws Exception {
      JSONObject obj = (JSONObject)new JSONParser().parse(
            "{\"count\": 3, \"scale\": 2, \"origin\": [1, 2.5, -3], \"kind\": \"SLAB\", \"ids\": [4, 5]}");
      assertEquals(3, JsonUtil.get(obj, new JsonUtil.Prop<>("count", Integer.class, 0)));
      assertEquals(2.0, JsonUtil.get(obj, new JsonUtil.Prop<>("scale", Double.class, 1.0)));
      assertEquals(new Point3d(1, 2.5, -3), JsonUtil.get(obj, new JsonUtil.Prop<>("origin", Point3d.class, (Point3d)null)));
      JsonUtil.Prop<Double> missing = new JsonUtil.Prop<>("missing", Double.class, 7.0);
      assertFalse(JsonUtil.isDefined(obj, missing));
      assertEquals(7.0, JsonUtil.get(obj, missing));
      assertThrows(ClassCastException.class, () -> JsonUtil.get(obj, new JsonUtil.Prop<>("kind", Point3d.class, (Point3d)null)));
      assertEquals(Kind.SLAB, JsonUtil.getEnum(obj, "kind", Kind.class));
      assertEquals(List.of(4, 5), JsonUtil.getList(JsonUtil.toJson(4, 5), o -> ((Number)o).intValue()));
      assertEquals(new Point3d(1, 2.5, -3), JsonUtil.getPoint3d(JsonUtil.toJson(new Point3d(1, 2.5, -3))));
   }
}
