/*
 * Converts between DataObject maps and the compact XML text used as the service payload, in both
 * directions. Scalars travel as attributes of s elements under a p root. Each DataStore becomes a
 * d element whose k attribute is its key, with one r element per row and the columns as
 * attributes. Writing filters and escapes strings, marks null with a fixed token and adds a
 * typelistfor<key> scalar per table. Reading turns the token back into null, and the typed reader
 * also uses typelistfor to convert row cells.
 */
package com.solvovex.sixxcx.Util;

import android.annotation.SuppressLint;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtil {
    /**
     * Element and attribute names of the wire format; the reader and the writer must agree on
     * them.
     */
    private static final String Row_QName = "r";
    private static final String DataWindow_QName = "d";
    private static final String DataWindow_Name = "k";
    private static final String SingleValue_QName = "s";
    /**
     * Written for a null value and read back as null, so a real string equal to this token also
     * reads back as null.
     */
    private static final String NULL_CHAR = "`k";

    public static DataObject xmlStringToDataObject(String xmlString) throws Exception {
        return parseByDom4j(xmlString);
    }

    // Parses XML text; external entities are resolved to empty content
    private static Document parseText(String xmlString) throws DocumentException {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        // Because the text is read from a StringReader, the encoding named in the XML declaration
        // is not used to decode it.
        return reader.read(new StringReader(xmlString));
    }

    /**
     * Returns true when every d element has a matching attribute on some s element, and also when
     * there are no d elements. For a table with k="emp", the attribute it looks for is
     * typelistforemp.
     */
    public static boolean isAllDataStoreWithTypeList(String xmlString) throws Exception {
        Document document;
        try {
            document = parseText(xmlString);
        } catch (DocumentException e) {
            throw new Exception("解析XML出错,错误原因:[" + e.getMessage() + "]");
        }

        Element root = document.getRootElement();
        Set<String> singleParaNames = new HashSet<>();

        // The attribute names of all s elements are pooled, since the writer puts each scalar in
        // its own s element.
        List<Element> singleParaNodes = root.elements(SingleValue_QName);
        for (Iterator<Element> iterator = singleParaNodes.iterator(); iterator.hasNext(); ) {
            Element s = iterator.next();
            for (int i = 0; i < s.attributeCount(); i++) {
                Attribute attr = s.attribute(i);
                singleParaNames.add(attr.getName());
            }
        }

        boolean allFound = true;

        List<Element> datawindowNodes = root.elements(DataWindow_QName);
        for (Iterator<Element> iterator = datawindowNodes.iterator(); iterator.hasNext(); ) {
            Element dataWindowElement = iterator.next();
            String typeListName = "typelistfor" + dataWindowElement.attributeValue(DataWindow_Name);
            if (!singleParaNames.contains(typeListName)) {
                allFound = false;
                break;
            }
        }
        return allFound;
    }

    public static DataObject xmlStringToDataObjectWithDSTypeConvert(String xmlString) throws Exception {
        return parseByDom4jWithDSTypeConvert(xmlString);
    }

    @SuppressLint("UseValueOf")
    private static DataObject parseByDom4jWithDSTypeConvert(String xmlString) throws Exception {
        Document doc;
        try {
            doc = parseText(xmlString);
        } catch (DocumentException e) {
            throw new Exception("解析XML出错,错误原因:[" + e.getMessage() + "]");
        }

        DataObject result = new DataObject();
        Element root = doc.getRootElement();
        // Scalars are read first because each table's type list is one of them.
        List<Element> singleParaNodes = root.elements(SingleValue_QName);
        for (Iterator<Element> iterator = singleParaNodes.iterator(); iterator.hasNext(); ) {
            Element s = iterator.next();
            for (int i = 0; i < s.attributeCount(); i++) {
                Attribute attr = s.attribute(i);
                String data = attr.getData().toString();
                if (NULL_CHAR.equals(data)) {
                    result.put(attr.getName(), null);
                } else {
                    result.put(attr.getName(), data);
                }
            }
        }

        List<Element> datawindowNodes = root.elements(DataWindow_QName);
        for (Iterator<Element> it = datawindowNodes.iterator(); it.hasNext(); ) {
            Element dataWindowElement = it.next();
            DataStore vds = new DataStore();

            String typelist = result.getString("typelistfor" + dataWindowElement.attributeValue(DataWindow_Name));
            vds.setTypeList(typelist);

            List<Element> datawindowRowNodes = dataWindowElement.elements(Row_QName);
            for (Iterator<Element> iterator = datawindowRowNodes.iterator(); iterator.hasNext(); ) {
                Element rowElement = iterator.next();
                DataObject rowObject = new DataObject();
                for (int i = 0; i < rowElement.attributeCount(); i++) {
                    Attribute attr = rowElement.attribute(i);
                    String data = attr.getData().toString();
                    // The null token is checked before the type, so a null cell stays null
                    // whatever its column type.
                    if (NULL_CHAR.equals(data)) {
                        rowObject.put(attr.getName(), null);
                    } else {
                        // The column type comes from the DataStore's type map, keyed by attribute
                        // name; the match ignores case.
                        String type = vds.getTypeMap().get(attr.getName());
                        if (type.equalsIgnoreCase("string")) {
                            rowObject.put(attr.getName(), data);
                        } else if (type.equalsIgnoreCase("number")) {
                            // A number column yields a Double, so the text 3 becomes 3.0; text
                            // that is not a number throws NumberFormatException.
                            rowObject.put(attr.getName(), Double.valueOf(data));
                        } else if (type.equalsIgnoreCase("boolean")) {
                            // Boolean(String) gives true only for the text true in any case, and
                            // false for anything else.
                            rowObject.put(attr.getName(), new Boolean(data));
                        } else if (type.equalsIgnoreCase("null")) {
                            rowObject.put(attr.getName(), data);
                        } else {
                            rowObject.put(attr.getName(), data);
                        }
                    }
                }
                vds.addRow(rowObject);
            }
            result.put(dataWindowElement.attributeValue(DataWindow_Name), vds);
        }
        return result;
    }

    /**
     * Same layout as the typed reader, but every cell stays a String and any typelistfor entries
     * remain ordinary scalars.
     */
    private static DataObject parseByDom4j(String xmlString) throws Exception {
        Document doc;
        try {
            doc = parseText(xmlString);
        } catch (DocumentException e) {
            throw new Exception("解析XML出错,错误原因:[" + e.getMessage() + "]");
        }

        DataObject result = new DataObject();
        Element root = doc.getRootElement();

        List<Element> singleParaNodes = root.elements(SingleValue_QName);
        for (Iterator<Element> iterator = singleParaNodes.iterator(); iterator.hasNext(); ) {
            Element s = iterator.next();
            for (int i = 0; i < s.attributeCount(); i++) {
                Attribute attr = s.attribute(i);
                String data = attr.getData().toString();
                if (NULL_CHAR.equals(data)) {
                    result.put(attr.getName(), null);
                } else {
                    result.put(attr.getName(), data);
                }
            }
        }

        List<Element> datawindowNodes = root.elements(DataWindow_QName);
        for (Iterator<Element> it = datawindowNodes.iterator(); it.hasNext(); ) {
            Element dataWindowElement = it.next();
            DataStore vds = new DataStore();

            List<Element> datawindowRowNodes = dataWindowElement.elements(Row_QName);
            for (Iterator<Element> iterator = datawindowRowNodes.iterator(); iterator.hasNext(); ) {
                Element rowElement = iterator.next();
                DataObject rowObject = new DataObject();
                for (int i = 0; i < rowElement.attributeCount(); i++) {
                    Attribute attr = rowElement.attribute(i);
                    String data = attr.getData().toString();
                    if (NULL_CHAR.equals(data)) {
                        rowObject.put(attr.getName(), null);
                    } else {
                        rowObject.put(attr.getName(), data);
                    }
                }
                vds.addRow(rowObject);
            }
            result.put(dataWindowElement.attributeValue(DataWindow_Name), vds);
        }
        return result;
    }

    /**
     * Wraps the body in an XML declaration and the p root; a null DataObject gives an empty p
     * element.
     */
    public static String DataObjectToXmlString(DataObject result) throws Exception {
        StringBuffer sb = new StringBuffer(
                "<?xml version=\"1.0\" encoding=\"GBK\"?><p>");

        sb.append(doParseByDom4j(result)).append(
                "</p>");

        return sb.toString();
    }

    /**
     * Builds scalars and tables in separate buffers and joins them with the scalars first, so each
     * typelistfor entry comes before its table. For example, {name: a, emp: one row {id: 1}} gives
     * s elements for name and typelistforemp, then <d k="emp" ><r id="1" /></d>.
     */
    private static String doParseByDom4j(DataObject result) throws Exception {
        String xml = "";
        if (result == null)
            xml = "";
        else {
            StringBuffer sb_sp = new StringBuffer();
            StringBuffer sb_ds = new StringBuffer();
            for (Iterator<String> it = result.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                Object value = result.get(key);
                // A nested DataObject becomes one s element holding its own entries. Its key in
                // the parent is not written, so on reading those entries appear as top-level
                // scalars.
                if (value instanceof DataObject) { //如果是单对象
                    sb_sp.append("<").append(SingleValue_QName).append(" ");
                    DataObject childDataObject = (DataObject) value;
                    for (Iterator<String> childit = childDataObject.keySet().iterator(); childit.hasNext(); ) {
                        String childKey = childit.next();
                        Object childValue = childDataObject.get(childKey);
                        addValueToStringBuffer(sb_sp, childKey, childValue);
                    }
                    sb_sp.append("/>");
                    continue;
                }
                if (value instanceof DataStore) { //如果是数据表对象
                    sb_ds.append("<").append(DataWindow_QName).append(" ").append(DataWindow_Name).append("=\"").append(key).append("\" >");
                    // Rows are written in index order, and each cell must be an Integer, String or
                    // null.
                    for (int i = 0; i < ((DataStore) value).rowCount(); i++) {
                        DataObject childDataObject = ((DataStore) value).get(i);
                        Iterator<String> childit = childDataObject.keySet().iterator();
                        sb_ds.append("<").append(Row_QName).append(" ");
                        while (childit.hasNext()) {
                            String childKey = childit.next();
                            Object childValue = childDataObject.get(childKey);
                            addValueToStringBuffer(sb_ds, childKey, childValue);
                        }
                        sb_ds.append("/>");
                    }
                    //添加类型定义表
                    sb_ds.append("</").append(DataWindow_QName).append(">");
                    // The type list is written as a scalar so the typed reader can find it under
                    // typelistfor plus the key.
                    sb_sp.append("<").append(SingleValue_QName).append(" ").append("typelistfor").append(key).append("=\"").append(((DataStore) value).
                            getTypeList()).append("\" />");
                    continue;
                }
                sb_sp.append("<").append(SingleValue_QName).append(" ");
                addValueToStringBuffer(sb_sp, key, value);
                sb_sp.append("/>");
            }
            xml = sb_sp.append(sb_ds).toString();
        }
        return xml;
    }

    /**
     * Appends key="value" and a space. Strings are filtered and escaped, an Integer is written as
     * its text, and null is written as the null token. Any other type, such as the Double or
     * Boolean cells made by the typed reader, throws.
     */
    private static StringBuffer addValueToStringBuffer(StringBuffer sb, String key, Object value)
            throws Exception {
        if ((value instanceof Integer)) {
            sb.append(key).append("=\"").append(value).append(
                    "\" ");
        } else if ((value instanceof String)) {
            sb.append(key).append("=\"").append(replaceSpecialChr((String) value)).append(
                    "\" ");
        } else if (value == null) {
            sb.append(key).append("=\"").append(NULL_CHAR).append("\" ");
        } else {
            throw new Exception("服务传入参数中包含不合法格式的数据"
                    + ",可以接受的基本格式为：" + "int" + "," + "String");
        }
        return sb;
    }

    public static Object replaceSpecialChr(String o) {
        return stripNonValidXMLCharacters(o);
    }

    /**
     * Returns the entity or character reference for the five XML special characters and for tab,
     * newline and carriage return. The last three are written as references because
     * attribute-value normalization would otherwise turn them into spaces on reading.
     */
    private static String filterSpecialChars(char in) {
        String xml = null;
        switch (in) {
            case '"':
                xml = "&quot;";
                break;
            case '\'':
                xml = "&apos;";
                break;
            case '&':
                xml = "&amp;";
                break;
            case '<':
                xml = "&lt;";
                break;
            case '>':
                xml = "&gt;";
                break;
            case '\t':
                xml = "&#x9;";
                break;
            case '\n':
                xml = "&#xA;";
                break;
            case '\r':
                xml = "&#xD;";
                break;
            default:
                xml = String.valueOf(in);
        }
        return xml;
    }

    /**
     * Walks the input by code point, drops anything that is not a legal XML 1.0 character and
     * escapes the rest through filterSpecialChars. For example, a<b followed by U+0001 becomes
     * a&lt;b.
     */
    public static String stripNonValidXMLCharacters(String in) {


        StringBuffer out = new StringBuffer();

        String xml;
        // Null is not checked here; addValueToStringBuffer only passes a non-null String.
        if ("".equals(in))
            xml = "";
        else {
            for (int i = 0; i < in.length(); i += Character.charCount(in.codePointAt(i))) {
                int current = in.codePointAt(i);
                // The kept ranges are tab, newline, carriage return, U+0020 to U+D7FF, U+E000 to
                // U+FFFD and all supplementary code points. A lone surrogate falls in the gap
                // between these ranges and is dropped.
                if (((current == '\t') || (current == '\n') || (current == '\r')) ||
                        ((current >= ' ') && (current <= 0xD7FF)) ||
                        ((current >= 0xE000) && (current <= 0xFFFD)) ||
                        ((current >= Character.MIN_SUPPLEMENTARY_CODE_POINT) && (current <= Character.MAX_CODE_POINT))) {
                    // Supplementary characters are re-encoded as a surrogate pair and appended
                    // without escaping; other characters may be replaced by a reference.
                    out.append(current > Character.MAX_VALUE ? new String(Character.toChars(current)) : filterSpecialChars((char) current));
                }
            }
            xml = out.toString();
        }

        return xml;
    }
}
