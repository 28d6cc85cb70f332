/*
 * Checks UtilJson's typed getters with defaults, its put and copy helpers, and
 * JsonSerializable.Factory turning a mixed JSONArray into CallType objects and back, with optional
 * filters on both directions.
 */
package jalnenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lormelin.AppTestBase;
import com.lormelin.item.CallType;

import jalnenia.util.json.JsonSerializable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UtilJsonTest extends AppTestBase {

    @Test
    public void valuesFallBackToDefaultsAndNullsStayKeys() throws Exception {
        // Values are stored as other types on purpose. "7" is read as int 7, 3.9 as long 3
        // (truncated), and "TRUE" as true. A JSON null falls back to the default.
        JSONObject json = new JSONObject("{\"name\":\"A\",\"count\":\"7\",\"ratio\":3.9,\"flag\":\"TRUE\",\"empty\":null}");

        assertEquals("A", UtilJson.getString(json, "name", "x"));
        assertEquals("x", UtilJson.getString(json, "empty", "x"));
        assertEquals(7, UtilJson.getInt(json, "count", 0));
        assertEquals(3, UtilJson.getLong(json, "ratio", 0));
        assertEquals(-1, UtilJson.getInt(json, "missing", -1));
        assertTrue(UtilJson.getBoolean(json, "flag", false));
        // A key holding a string gives null from getJSONArray instead of throwing.
        assertNull(UtilJson.getJSONArray(json, "name"));
        assertFalse(UtilJson.put(null, "a", 1));

        // Putting a null String keeps the key with a JSON null value instead of removing it.
        UtilJson.put(json, "name", (String) null);
        assertTrue(json.has("name") && json.isNull("name"));

        JSONObject nested = new JSONObject();
        // The result holds the entries of both objects, and the nested object is the same
        // instance, so the copy is shallow.
        JSONObject copy = UtilJson.copy(new JSONObject().put("n", nested).put("name", "B"), new JSONObject().put("keep", 1));
        assertSame(nested, copy.get("n"));
        assertEquals("B", copy.getString("name"));
        assertEquals(1, copy.getInt("keep"));
    }

    @Test
    public void serializableListsSkipWhatDoesNotBuild() throws Exception {
        // Of four elements, the bare string and the object without an id don't build, so only ids
        // 1 and 4 remain.
        JSONArray array = new JSONArray("[{\"id\":1,\"name\":\"Fraud\"},\"old style\",{\"name\":\"no id\"},{\"id\":4,\"name\":\"Survey\"}]");

        List<CallType> types = JsonSerializable.Factory.fromJsonArray(array, CallType.class, null);
        assertEquals(2, types.size());
        assertEquals(4, types.get(1).getId());
        // The filter sees both the source and the built object; keeping ids above 1 leaves only id
        // 4.
        assertEquals(1, JsonSerializable.Factory.fromJsonArray(array, CallType.class, (source, type) -> type.getId() > 1).size());

        // The filter gets the array built so far and is true only while it is empty, so only
        // "Fraud" is written.
        JSONArray back = JsonSerializable.Factory.toJsonArray(types, (built, json) -> built.length() == 0);
        assertEquals(1, back.length());
        assertEquals("Fraud", back.getJSONObject(0).getString("name"));
        // An empty object builds nothing and gives null.
        assertNull(JsonSerializable.Factory.fromJson(new JSONObject(), CallType.class));
    }
}
