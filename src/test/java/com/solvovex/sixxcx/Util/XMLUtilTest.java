/*
 * Round-trip tests for XMLUtil between DataObject/DataStore and XML. Typed parsing restores
 * DataStore columns from the type list carried in the XML, while single top-level values and
 * untyped parsing give text back. Declared boolean columns, a null input and a refused Long value
 * are checked as well.
 */
package com.solvovex.sixxcx.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XMLUtilTest {

    /**
     * Takes alternating key/value arguments; keys must be Strings and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static DataObject row(Object... keysAndValues) {
        DataObject row = new DataObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    @Test
    public void singleValuesAndTableRoundTripWithTypes() throws Exception {
        DataStore ds = new DataStore();
        // The text mixes XML special characters, a newline and a surrogate pair, so escaping and
        // characters beyond the BMP are checked through the full round trip.
        ds.addRow(row("name", "a&b <\"c\">\n\uD83D\uDE00", "n", 3, "z", null));
        ds.addRow(row("name", null, "n", 4, "z", null));
        DataObject pdo = row("dsbh", "210800", "count", 5, "none", null, "rows", ds);
        // The type list is inferred from the values: the String column is string, the Integer
        // column number, and a column holding only nulls is null.
        assertEquals("name:string,n:number,z:null", ds.getTypeList());

        String xml = XMLUtil.DataObjectToXmlString(pdo);
        assertTrue(XMLUtil.isAllDataStoreWithTypeList(xml));
        DataObject vdo = XMLUtil.xmlStringToDataObjectWithDSTypeConvert(xml);

        assertEquals("210800", vdo.getString("dsbh"));
        // Only DataStore columns are converted by type; the top-level count 5 comes back as the
        // text "5", and a null value keeps its key.
        assertEquals("5", vdo.get("count"));
        assertTrue(vdo.containsKey("none"));
        assertNull(vdo.get("none"));
        DataStore back = vdo.getDataStore("rows");
        assertEquals(2, back.rowCount());
        assertEquals("a&b <\"c\">\n\uD83D\uDE00", back.getString(0, "name"));
        // Number columns come back as Double, so 3 becomes 3.0.
        assertEquals(Double.valueOf(3), back.get(0).get("n"));
        assertNull(back.get(0).get("z"));
        assertNull(back.getString(1, "name"));
        assertEquals(Double.valueOf(4), back.get(1).get("n"));
        assertEquals("name:string,n:number,z:null", back.getTypeList());

        // The untyped parse gives every value back as text.
        assertEquals("3", XMLUtil.xmlStringToDataObject(xml).getDataStore("rows").getString(0, "n"));
    }

    @Test
    public void declaredBooleanColumnComesBackAsBoolean() throws Exception {
        DataStore ds = new DataStore();
        // Both columns are declared boolean; per the asserts "TRUE" becomes true and "yes" becomes
        // false.
        ds.setTypeList("flag:boolean,other:boolean");
        ds.addRow(row("flag", "TRUE", "other", "yes"));
        String xml = XMLUtil.DataObjectToXmlString(row("t", ds));
        DataObject back = XMLUtil.xmlStringToDataObjectWithDSTypeConvert(xml).getDataStore("t").get(0);
        assertEquals(Boolean.TRUE, back.get("flag"));
        assertEquals(Boolean.FALSE, back.get("other"));
    }

    @Test
    public void nullDataObjectGivesEmptyRoot() throws Exception {
        String xml = XMLUtil.DataObjectToXmlString(null);
        // A null DataObject is written as a GBK-declared header with an empty p root, which parses
        // back to an empty object.
        assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><p></p>", xml);
        assertTrue(XMLUtil.xmlStringToDataObjectWithDSTypeConvert(xml).isEmpty());
    }

    @Test
    public void longValueIsRefused() {
        try {
            // A Long must be refused with a message containing "不合法格式", while the Integer values
            // above are accepted.
            XMLUtil.DataObjectToXmlString(row("id", 1L));
            fail("a Long must be refused");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("不合法格式"));
        }
    }
}
