/*
 * Stand-in for the camera SDK's menu parser (tortenia GPCamLib): a device part, not rebuilt.
 * It reads the files that the stand-in CamWrapper writes, in the stand-in's own plain JSON:
 *   Menu.json     {"menu":[{"cid","id","type","name","value","max","desc","items":[...]}]}
 *                 an item is {"id","type","name","value","max","values":[{"name","value"}]};
 *                 the options of a top-level choice are its "items" (name and value only).
 *   desc_<id>.json {"desc":[{"name","text"}]}
 * A missing or unreadable file gives an empty list.
 */
package tortenia.com.GPCamLib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class GPJsonParse {

    public static class GPJsonValue {
        public String strName;
        public String strDefaultValue;
    }

    public static class GPJsonItem {
        public int i32ID;
        public int i32Type;
        public int i32Max;
        public String strName;
        public String strDefaultValue;
        public ArrayList<GPJsonValue> mvalues = new ArrayList<GPJsonValue>();
    }

    public static class GPJsonClassItem {
        public int i32CID;
        public int i32ID;
        public int i32Type;
        public int i32Max;
        public int DescID;
        public String strName;
        public String strDefaultValue;
        public ArrayList<GPJsonItem> mitems = new ArrayList<GPJsonItem>();
    }

    /** One entry of a description page: a title and its text. */
    public static class GPJsonDesc {
        public String strName;
        public String strDesc;

        @Override
        public String toString() {
            return strName + ": " + strDesc;
        }
    }

    public ArrayList<GPJsonClassItem> RdLoadData(String path) {
        ArrayList<GPJsonClassItem> list = new ArrayList<GPJsonClassItem>();
        JSONArray menu = read(path, "menu");
        for (int i = 0; i < menu.length(); i++) {
            JSONObject o = menu.optJSONObject(i);
            if (o == null) {
                continue;
            }
            GPJsonClassItem c = new GPJsonClassItem();
            c.i32CID = o.optInt("cid");
            c.i32ID = o.optInt("id");
            c.i32Type = o.optInt("type");
            c.i32Max = o.optInt("max");
            c.DescID = o.optInt("desc");
            c.strName = o.optString("name", "");
            c.strDefaultValue = o.optString("value", "");
            JSONArray items = o.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject io = items.optJSONObject(j);
                if (io == null) {
                    continue;
                }
                GPJsonItem item = new GPJsonItem();
                item.i32ID = io.optInt("id");
                item.i32Type = io.optInt("type");
                item.i32Max = io.optInt("max");
                item.strName = io.optString("name", "");
                item.strDefaultValue = io.optString("value", "");
                JSONArray values = io.optJSONArray("values");
                for (int k = 0; values != null && k < values.length(); k++) {
                    JSONObject vo = values.optJSONObject(k);
                    if (vo != null) {
                        GPJsonValue v = new GPJsonValue();
                        v.strName = vo.optString("name", "");
                        v.strDefaultValue = vo.optString("value", "");
                        item.mvalues.add(v);
                    }
                }
                c.mitems.add(item);
            }
            list.add(c);
        }
        return list;
    }

    public ArrayList<GPJsonDesc> RdLoadDesc(String path) {
        ArrayList<GPJsonDesc> list = new ArrayList<GPJsonDesc>();
        JSONArray desc = read(path, "desc");
        for (int i = 0; i < desc.length(); i++) {
            JSONObject o = desc.optJSONObject(i);
            if (o != null) {
                GPJsonDesc d = new GPJsonDesc();
                d.strName = o.optString("name", "");
                d.strDesc = o.optString("text", "");
                list.add(d);
            }
        }
        return list;
    }

    private static JSONArray read(String path, String key) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONArray a = new JSONObject(out.toString("UTF-8")).optJSONArray(key);
            return a != null ? a : new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
