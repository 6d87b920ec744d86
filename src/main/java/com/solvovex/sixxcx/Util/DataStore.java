package com.solvovex.sixxcx.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table: rows of DataObject plus a type list naming each column's type ("string", "number",
 * "boolean" or "null"). The type list is written as "column:type,column:type", which needs no
 * escaping inside an XML attribute.
 */
public class DataStore {
    private final List<DataObject> rows = new ArrayList<>();
    private String typeList;

    public void addRow(DataObject row) {
        rows.add(row);
    }

    public int rowCount() {
        return rows.size();
    }

    public DataObject get(int row) {
        return rows.get(row);
    }

    public String getString(int row, String column) {
        return rows.get(row).getString(column);
    }

    public void setTypeList(String typeList) {
        this.typeList = typeList;
    }

    /** The type list set, or when none was set, one derived from the first non-null value of each column. */
    public String getTypeList() {
        if (typeList != null) {
            return typeList;
        }
        Map<String, String> types = new LinkedHashMap<>();
        for (DataObject row : rows) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (!"null".equals(types.getOrDefault(e.getKey(), "null"))) {
                    continue;
                }
                Object value = e.getValue();
                String type = value == null ? "null"
                        : value instanceof Number ? "number"
                        : value instanceof Boolean ? "boolean" : "string";
                types.put(e.getKey(), type);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : types.entrySet()) {
            sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    /** Column name to type, parsed from the type list; empty when there is none. */
    public Map<String, String> getTypeMap() {
        Map<String, String> map = new LinkedHashMap<>();
        String list = getTypeList();
        for (String part : list.split(",")) {
            int colon = part.lastIndexOf(':');
            if (colon > 0) {
                map.put(part.substring(0, colon), part.substring(colon + 1));
            }
        }
        return map;
    }
}
