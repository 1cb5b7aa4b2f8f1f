/*
 * Turns the text of a remote repository reply into Java objects. parse(String) splits the text at
 * the "<?noXML>\n" marker into an XML head and a raw object body, re-decodes the head and builds a
 * DOM that stays on the instance. Callers then walk the DOM through getTopElement,
 * getFirstElementNamed, countElements and getNamedValue. Each value element's "type" attribute
 * selects an IValueParser from a static map filled once when the class loads, and many parsers
 * recurse through parseValue or the shared parser fields for nested values. Only top-level named
 * values receive the raw body; nested values get null or whatever body their parent passes on.
 */
package com.norlabex.repository.remote;

import com.norlabex.common.repository.IVersion;
import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.repository.RepositoryEncoding;
import com.norlabex.common.session.gtx.ObjectPath;
import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.common.session.gtx.VersionControlChange;
import com.norlabex.common.util.SearchResult;
import com.norlabex.common.util.XML;
import com.norlabex.repository.BinaryProperty;
import com.norlabex.repository.BinaryRepositoryObject;
import com.norlabex.repository.ContentEntry;
import com.norlabex.repository.DateProperty;
import com.norlabex.repository.IPropertyData;
import com.norlabex.repository.IPropertyDefinition;
import com.norlabex.repository.ModuleRepositoryObject;
import com.norlabex.repository.PackageRepositoryObject;
import com.norlabex.repository.PropertyData;
import com.norlabex.repository.PropertyDefinition;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.TextProperty;
import com.norlabex.repository.TextRepositoryObject;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUnwrapper {
    /**
     * Maps each "type" attribute text to the parser for it; it is filled once by the static block
     * at the end of the class and only read after that.
     */
    private static Map parserMap;

    /**
     * These four parsers are kept in fields as well as in the map so that other parsers can call
     * them directly on child elements such as LISTING, DATE or MESSAGE, ignoring any type
     * attribute there.
     */
    static IValueParser listValueParser;
    static IValueParser dateValueParser;
    static IValueParser longStringValueParser;
    static IValueParser propertyMapValueParser;

    /**
     * The DOM built by the last parse call; getTopElement and getNamedValue need parse to have run
     * first.
     */
    private Document dom;

    /**
     * Raw body that followed the separator in the last parsed text, handed as content to top-level
     * values; it is only assigned when a separator is found, so an instance reused on text without
     * one keeps the earlier body.
     */
    protected String objectText;

    public XMLUnwrapper() {
    }

    /**
     * Needs non-empty text and throws ParseException otherwise; a failure in the XML parser also
     * surfaces as ParseException.
     */
    public void parse(String text) throws ParseException {

        if (text == null || text.length() == 0) {
            throw new ParseException("No content in text", null);
        }

        // The split needs the marker after at least one character: at index 0 the test below fails
        // and the whole text, marker included, goes to the XML parser.
        int seperatorIndex = text.indexOf("<?noXML>\n");
        String xmlText = null;
        if (seperatorIndex > 0) {
            xmlText = text.substring(0,seperatorIndex);
            // The body begins XMLWrapper.SEPERATOR_LENGTH characters after the marker starts, and
            // it is kept raw here; only the XML head is re-decoded on the next step.
            objectText = text.substring(seperatorIndex + XMLWrapper.SEPERATOR_LENGTH);
        } else {
            xmlText = text;
        }

        String decodedXmlText = XMLUnwrapper.decodeFromUTF8(xmlText);
        StringReader sr = new StringReader(decodedXmlText);
        InputSource inputSource = new InputSource(sr);
        parse(inputSource);
    }

    /**
     * Reads each char as one byte and decodes the byte run as UTF-8, so a UTF-8 file that was read
     * as ISO-8859-1 gets its characters back, e.g. the two chars 0xC3 0xA9 become the single char
     * é. Chars above 0xFF have no ISO-8859-1 byte and are lost in the getBytes step.
     */
    public static String decodeFromUTF8(String utf8Text) {
        if (utf8Text == null) {
            return null;
        }
        try {
            // Convert ISO8859-1 text to UTF-8
            byte[] bytes = utf8Text.getBytes("ISO8859-1");
            String text = new String(bytes,"UTF-8");
            return text;
        } catch (UnsupportedEncodingException e) {
            // Both charsets must be present on every Java platform, so this branch turns a checked
            // exception that cannot occur in practice into an unchecked one.
            throw new RuntimeException("Unknown encoding exception: " + e.getMessage(), e);
        }
    }

    /**
     * Every checked failure of XML.parse is wrapped in ParseException with the cause kept, so
     * callers only need to handle one exception type.
     */
    private void parse(InputSource inputSource) throws ParseException {

        try {
            dom = XML.parse(inputSource, null);
        } catch (ParserConfigurationException e) {
            throw new ParseException("Failed to parse document", e);
        } catch (SAXException e) {
            throw new ParseException("Failed to parse document", e);
        } catch (IOException e) {
            throw new ParseException("Failed to parse document", e);
        } catch (InvocationTargetException e) {
            throw new ParseException("Failed to parse document", e);
        }
    }

    protected Element getTopElement() {
        return dom.getDocumentElement();
    }

    /**
     * Looks only at direct children, in document order, and returns null when none has the tag.
     */
    protected static Element getFirstElementNamed(Element parent, String tag) {
        List nodes = getChildElementsWithTag(parent, tag);
        if (nodes.size() > 0) {
            return (Element)nodes.get(0);
        }
        return null;
    }

    /**
     * Counts direct children with the tag; deeper descendants are not counted.
     */
    protected int countElements(Element parent, String tag) {
        List nodes = getChildElementsWithTag(parent, tag);
        int count = nodes.size();
        return count;
    }

    /**
     * Returns the value of the first direct child with the tag whose "name" attribute matches, or
     * null when none matches; the match passes objectText along, so only values found here can
     * read the raw body.
     */
    protected Object getNamedValue(Element parent, String tag, String name) {
        List parameterNodes = getChildElementsWithTag(parent, tag);
        Iterator iter = parameterNodes.iterator();

        while (iter.hasNext()) {
            Element namedElement = (Element)iter.next();
            String nameAttribute = XML.getAttributeValue(namedElement,"name");
            if (nameAttribute.equals(name)) {
                Object value = parseValue(namedElement,objectText);
                return value;
            }
        }
        return null;
    }

    /**
     * A missing or empty type and a type with no registered parser both give null, so the two
     * cases look the same to the caller.
     */
    protected static Object parseValue(Element valueElement, String content) {
        String typeAttribute = XML.getAttributeValue(valueElement,"type");
        if (typeAttribute == null || typeAttribute.length() == 0) {
            // No type -> this is a null value -> no content in the XML text
            return null;
        }

        Object retval = null;
        IValueParser parser = (IValueParser)parserMap.get(typeAttribute);
        if (parser != null) {
            retval = parser.parse(valueElement,content);
        }
        return retval;
    }

    /**
     * The keys must match the type attribute texts exactly, case included; a type written under
     * another spelling falls into the null branch of parseValue.
     */
    private static void initParserMap() {
        listValueParser = new ListValueParser();
        dateValueParser = new DateValueParser();
        longStringValueParser = new LongStringValueParser();
        propertyMapValueParser = new PropertyMapValueParser();

        Map map = new HashMap();
        
        map.put("string",new StringValueParser());
        map.put("int",new IntValueParser());
        map.put("long",new LongValueParser());
        map.put("double",new DoubleValueParser());
        map.put("list",listValueParser);
        map.put("set",new SetValueParser());
        map.put("RepositoryEntry",new RepositoryEntryValueParser());
        map.put("TextRepositoryObject",new TextRepositoryObjectValueParser());
        map.put("BinaryRepositoryObject",new BinaryRepositoryObjectValueParser());
        map.put("ModuleRepositoryObject",new ModuleRepositoryObjectValueParser());
        map.put("PackageRepositoryObject",new PackageRepositoryObjectValueParser());
        map.put("TextProperty",new TextPropertyValueParser());
        map.put("DateProperty",new DatePropertyValueParser());
        map.put("BinaryProperty",new BinaryPropertyValueParser());
        map.put("longstring",longStringValueParser);
        map.put("IVersionHistory",new IVersionHistoryValueParser());
        map.put("IVersion",new IVersionValueParser());
        map.put("date",dateValueParser);
        map.put("boolean",new BooleanValueParser());
        map.put("byte[]",new ByteArrayValueParser());
        map.put("RepositoryUserInfo",new RepositoryUserInfoValueParser());
        map.put("IPropertyDefinition",new IPropertyDefinitionValueParser());
        map.put("ContentEntry",new ContentEntryValueParser());
        map.put("IPropertyData",new IPropertyDataValueParser());
        map.put("Properties",new PropertiesValueParser());
        map.put("PropertiesMap",propertyMapValueParser);
        map.put("VersionControlChange",new VersionControlChangeParser());
        map.put("SearchResult", new SearchResultParser());
        map.put("StringList", new StringListValueParser());
        parserMap = map;
    }

    /**
     * Each parser gets the value element and an optional raw body; most ignore the body and read
     * attributes or child elements instead.
     */
    interface IValueParser {
        Object parse(Element element, String content);
    }

    static class StringValueParser implements IValueParser {
        /**
         * The value comes from the "value" attribute, not from the element's text.
         */
        public Object parse(Element namedElement, String content) {
            String value = XML.getAttributeValue(namedElement,"value");
            return value;
        }
    }

    static class LongStringValueParser implements IValueParser {
        /**
         * A "nullvalue" attribute of any value gives null; otherwise the first text child is used,
         * and an element with no text gives "" rather than null.
         */
        public Object parse(Element element, String content) {
            String nullvalue = XML.getAttributeValue(element,"nullvalue");
            if (nullvalue != null) {
                return null;
            }

            Text textNode = findText(element);
            String text = XMLUnwrapper.getText(textNode);
            return text;
        }
    }

    static class IntValueParser implements IValueParser {
        public Object parse(Element namedElement, String content) {
            String textValue = XML.getAttributeValue(namedElement,"value");
            // Integer.decode also accepts hex and octal forms, so "0x1F" gives 31 and "010" gives
            // 8, unlike the Long and Double parsers below, which take decimal only.
            Integer value = Integer.decode(textValue);
            return value;
        }
    }

    static class LongValueParser implements IValueParser {
        public Object parse(Element namedElement, String content) {
            String textValue = XML.getAttributeValue(namedElement,"value");
            Long value = Long.valueOf(textValue);
            return value;
        }
    }

    static class DoubleValueParser implements IValueParser {
        public Object parse(Element namedElement, String content) {
            String textValue = XML.getAttributeValue(namedElement,"value");
            Double value = Double.valueOf(textValue);
            return value;
        }
    }

    static class BooleanValueParser implements IValueParser {
        public Object parse(Element namedElement, String content) {
            String textValue = XML.getAttributeValue(namedElement,"value");
            // Boolean.valueOf yields true only for "true" in any letter case; any other text, null
            // included, gives false.
            Boolean value = Boolean.valueOf(textValue);
            return value;
        }
    }

    static class RepositoryEntryValueParser implements IValueParser {
        public Object parse(Element valueElement, String content) {
            String name = XML.getAttributeValue(valueElement,"ename");
            String type = XML.getAttributeValue(valueElement,"etype");
            String extension = XML.getAttributeValue(valueElement,"extension");
            String isPackageText = XML.getAttributeValue(valueElement,"isPackage");
            String childrenText = XML.getAttributeValue(valueElement,"children");
            String versionedText = XML.getAttributeValue(valueElement, "versioned");
            String checkedOutText = XML.getAttributeValue(valueElement, "checkedOut");
            String canCheckOutText = XML.getAttributeValue(valueElement, "canCheckout");
            String modifiedText = XML.getAttributeValue(valueElement, "modified");
            String addedText = XML.getAttributeValue(valueElement, "added");
            String hasModifiedChildrenText = XML.getAttributeValue(valueElement, "hasModifiedChildren");
            String baseVersion = XML.getAttributeValue(valueElement, "baseVersion");
            String editor = XML.getAttributeValue(valueElement, "editor");

            // Each missing or unrecognised flag becomes false, as Boolean.valueOf is true only for
            // "true" in any letter case.
            boolean isPackage = Boolean.valueOf(isPackageText).booleanValue();
            boolean children = Boolean.valueOf(childrenText).booleanValue();
            boolean versioned = Boolean.valueOf(versionedText).booleanValue();
            boolean checkedOut = Boolean.valueOf(checkedOutText).booleanValue();
            boolean canCheckout = Boolean.valueOf(canCheckOutText).booleanValue();
            boolean modified = Boolean.valueOf(modifiedText).booleanValue();
            boolean added = Boolean.valueOf(addedText).booleanValue();
            boolean hasModifiedChildren = Boolean.valueOf(hasModifiedChildrenText).booleanValue();

            RepositoryEntry value = new RepositoryEntry(name,type,extension,isPackage,children,versioned, checkedOut, canCheckout, modified, added, hasModifiedChildren, baseVersion, editor);

            // Child entries are nested ChildRepositoryEntry elements parsed by this same parser
            // through recursion, so their own type attribute is not consulted and a whole tree is
            // built depth first in document order.
            List elementList = getChildElementsWithTag(valueElement,"ChildRepositoryEntry");
            Iterator iter = elementList.iterator();
            while (iter.hasNext()) {
                Element childElement = (Element)iter.next();
                RepositoryEntry childEntry = (RepositoryEntry)parse(childElement,null);
                value.addChildEntry(childEntry);
            }
            return value;
        }
    }

    /**
     * Scans direct children only, keeps document order and compares tag names exactly; text and
     * comment nodes are skipped.
     */
    static List getChildElementsWithTag(Element parent, String tag) {
        List list = new LinkedList();

        NodeList nodes = parent.getChildNodes();
        int size = nodes.getLength();
        for (int i = 0; i < size; i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                if (((Element)node).getTagName().equals(tag)) {
                    list.add(node);
                }
            }
        }
        return list;
    }

    static class ListValueParser implements IValueParser {
        public Object parse(Element listElement, String content) {
            List list = new LinkedList();
            parseCollectionValue(listElement,list);
            return list;
        }
    }

    static class SetValueParser implements IValueParser {
        /**
         * The HashSet drops VALUE elements that parse to equal objects, so the set may hold fewer
         * items than the XML has; the list parser above keeps them all in order.
         */
        public Object parse(Element setElement, String content) {
            Set set = new HashSet();
            parseCollectionValue(setElement,set);
            return set;
        }
    }

    /**
     * Each VALUE child is parsed by its own type with no body, so text or binary objects nested in
     * a collection never see objectText, and VALUE elements with no type add a null element.
     */
    static void parseCollectionValue(Element collectionElement, Collection collection) {
        List elementList = getChildElementsWithTag(collectionElement,"VALUE");
        Iterator iter = elementList.iterator();
        while (iter.hasNext()) {
            Element valueElement = (Element)iter.next();
            Object value = parseValue(valueElement,null);
            collection.add(value);
        }
    }

    static class PropertiesValueParser implements IValueParser {
        public Object parse(Element element, String content) {
            // A nullvalue attribute gives null rather than an empty Properties.
            String nullvalue = XML.getAttributeValue(element,"nullvalue");
            if (nullvalue != null) {
                return null;
            }

            Properties properties = new Properties();
            List elementList = getChildElementsWithTag(element,"PROPERTY");
            Iterator iter = elementList.iterator();
            while (iter.hasNext()) {
                Element propertyElement = (Element)iter.next();
                String name = XML.getAttributeValue(propertyElement, "name");
                Text text = findText(propertyElement);
                String value = XMLUnwrapper.getText(text);
                // A PROPERTY with no text stores "", and a name that appears twice keeps its later
                // value.
                properties.setProperty(name,value);
            }
            return properties;
        }
    }

    static class TextRepositoryObjectValueParser implements IValueParser {
        /**
         * The file text is the body passed in, not anything inside the element, so this only gets
         * content when reached through getNamedValue or a parent that forwards its body.
         */
        public Object parse(Element element, String content) {

            String name = XML.getAttributeValue(element,"objectname");
            String typename = XML.getAttributeValue(element,"typename");
            String extension = XML.getAttributeValue(element,"extension");
            String revision = XML.getAttributeValue(element,"revision");
            // Convert XML parsed respository contents
            if (!RepositoryEncoding.isRepositoryUTF8Enabled()) {
                content = decodeFromUTF8(content);
            }
            TextRepositoryObject obj = new TextRepositoryObject(name,typename,extension, content);
            obj.setRevision(revision);
            return obj;
        }
    }    

    static class SearchResultParser implements IValueParser {
        public Object parse(Element element, String content) {
            String name = XML.getAttributeValue(element,"ename");
            String type = XML.getAttributeValue(element,"etype");
            String path = XML.getAttributeValue(element,"path");
            String javaClass = XML.getAttributeValue(element,"javaClass");
            String transactionBehaviour =  XML.getAttributeValue(element,"transactionBehaviour");
            String isInnerTypeText = XML.getAttributeValue(element,"isInnerType");
            // parseBoolean gives false for a missing attribute or any text other than "true" in
            // any letter case.
            boolean isInnerType = Boolean.parseBoolean(isInnerTypeText);
            SearchResult obj = new SearchResult(ObjectPath.create(path),name,type,isInnerType, javaClass, transactionBehaviour);
            return obj;
        }
    }

    /**
     * The object body holds the Base64 text of the file bytes. A listed binary has no body and
     * comes back without bytes.
     */
    static class BinaryRepositoryObjectValueParser implements IValueParser {
        public Object parse(Element element, String content) {

            String name = XML.getAttributeValue(element,"objectname");
            String typename = XML.getAttributeValue(element,"typename");
            String extension = XML.getAttributeValue(element,"extension");
            // Base64 text is plain ASCII, so the default-charset getBytes here keeps it byte for
            // byte.
            byte[] binary = content == null ? null : Base64.decodeBase64(content.getBytes());
            BinaryRepositoryObject obj = new BinaryRepositoryObject(name,typename,extension, binary);
            return obj;
        }
    }

    static class StringListValueParser implements IValueParser {
        public Object parse(Element listElement, String content) {
            List list = new LinkedList();
            parseStringCollectionValue(listElement,list);
            return list;
        }
    }

    /**
     * For an Element, DOM defines getNodeValue as null, so each VALUE is parsed with no body, just
     * as in parseCollectionValue.
     */
    static void parseStringCollectionValue(Element collectionElement, Collection collection) {
        List elementList = getChildElementsWithTag(collectionElement,"VALUE");
        Iterator iter = elementList.iterator();
        while (iter.hasNext()) {
            Element valueElement = (Element)iter.next();
            Object value = parseValue(valueElement,valueElement.getNodeValue());
            collection.add(value);
        }
    }

    static class PackageRepositoryObjectValueParser implements IValueParser {
        public Object parse(Element element, String content) {

            String name = XML.getAttributeValue(element,"objectname");
            List listing;
            // Without a LISTING child the package gets an empty list, never null.
            Element listingElement = getFirstElementNamed(element,"LISTING");
            if (listingElement != null) {
                listing = (List)listValueParser.parse(listingElement,null);
            } else {
                listing = new LinkedList();
            }
            PackageRepositoryObject obj = new PackageRepositoryObject(name);
            obj.setListing(listing);
            return obj;
        }
    }

    static class ModuleRepositoryObjectValueParser implements IValueParser {
        public Object parse(Element element, String content) {

            String name = XML.getAttributeValue(element,"objectname");
            List listing;
            String value;
            // The module value is the text of the first VALUE child; with no VALUE child, or a
            // VALUE child without text, it is "".
            Element valueElement = getFirstElementNamed(element,"VALUE");
            if (valueElement != null) {
                Text textNode = findText(valueElement);
                value = XMLUnwrapper.getText(textNode);
            } else {
                value = "";
            }
            Element listingElement = getFirstElementNamed(element,"LISTING");
            if (listingElement != null) {
                listing = (List)listValueParser.parse(listingElement,null);
            } else {
                listing = new LinkedList();
            }
            ModuleRepositoryObject obj = new ModuleRepositoryObject(name,value);
            obj.setListing(listing);
            return obj;
        }
    }

    static class TextPropertyValueParser implements IValueParser {
        /**
         * Unlike the plain nullvalue parsers, this one never returns null: a null value is wrapped
         * as a TextProperty holding null.
         */
        public Object parse(Element element, String content) {
            String nullvalue = XML.getAttributeValue(element,"nullvalue");
            TextProperty property;

            if (nullvalue != null) {
                property = new TextProperty(null);
            } else {
                Text textNode = findText(element);
                String text = XMLUnwrapper.getText(textNode);
                property = new TextProperty(text);
            }
            return property;
        }
    }

    static class DatePropertyValueParser implements IValueParser {
        public Object parse(Element element, String content) {
            String nullvalue = XML.getAttributeValue(element,"nullvalue");
            DateProperty property;

            if (nullvalue != null) {
                property = new DateProperty((Date) null);
            } else {
                Text textNode = findText(element);
                // getLong gives 0 for missing or non-numeric text, so such a property holds the
                // epoch instant; text "1000" gives a Date one second after the epoch.
                Date date = new Date(getLong(textNode));
                property = new DateProperty(date);
            }
            return property;
        }
    }

    static class BinaryPropertyValueParser implements IValueParser {
        /**
         * The bytes come from the raw body, not from the element's text as in
         * ByteArrayValueParser, so content must be non-null unless nullvalue is set, as
         * content.getBytes() is called on it directly.
         */
        public Object parse(Element element, String content) {
            BinaryProperty property = null;
            String nullvalue = XML.getAttributeValue(element,"nullvalue");

            if (nullvalue != null) {
                property = new BinaryProperty(null);
            } else {
                byte[] binary = Base64.decodeBase64(content.getBytes());
                property = new BinaryProperty(binary);
            }
            return property;
        }
    }

    static class ByteArrayValueParser implements IValueParser {
        /**
         * The element's first text child holds Base64; an element without text gives an empty
         * array, while only a nullvalue attribute gives null.
         */
        public Object parse(Element element, String content) {
            byte[] bytes;
            String nullvalue = XML.getAttributeValue(element,"nullvalue");

            if (nullvalue != null) {
                bytes = null;
            } else {
                Text textNode = findText(element);
                bytes = XMLUnwrapper.getBinary(textNode);
            }
            return bytes;
        }
    }

    static class IVersionHistoryValueParser implements IValueParser {
        /**
         * Versions are parsed in two passes: first every VERSIONS entry is parsed and indexed by
         * id, then predecessor and successor ids are swapped for the version objects, which lets a
         * version point at one listed after it.
         */
        public Object parse(Element element, String content) {
            IVersion rootVersion = null;
            String[] labels = null;
            
            Element versionsElement = getFirstElementNamed(element,"VERSIONS");
            if (versionsElement != null) {
                List versionsList = (List)listValueParser.parse(versionsElement,null);
                Map idMap = buildIDMap(versionsList);
                populateRelatives(versionsList, idMap);
                // The version with id "0" becomes the root; if no version has that id, the history
                // is built with a null root.
                rootVersion = (IVersion)idMap.get("0");
            }
            Element labelsElement = getFirstElementNamed(element,"LABELS");
            if (labelsElement != null) {
                List labelsList = (List)listValueParser.parse(labelsElement,null);
                // Labels are parsed as a typed list and then copied into an array; with no LABELS
                // child the array stays null.
                labels = (String[])labelsList.toArray(new String[labelsList.size()]);
            }
            String currentVersion = XML.getAttributeValue(element,"currentVersion");

            IVersionHistory versionHistory = new RemoteVersionHistory(rootVersion, currentVersion, labels);
            return versionHistory;
        }

        /**
         * Ids are expected to be unique; a repeated id keeps the version that comes later in the
         * list.
         */
        private Map buildIDMap(List versionList) {
            Map idMap = new HashMap();
            Iterator iter = versionList.iterator();
            while (iter.hasNext()) {
                RemoteVersion version = (RemoteVersion)iter.next();
                String id = version.getID();
                idMap.put(id,version);
            }
            return idMap;
        }

        /**
         * A version with no PREDECESSORS or SUCCESSORS element has null id lists, and the matching
         * relation array is left null instead of empty.
         */
        private void populateRelatives(List versionList, Map idMap) {
            if (versionList == null) {
                return;
            }
            
            Iterator iter = versionList.iterator();
            while (iter.hasNext()) {
                RemoteVersion version = (RemoteVersion)iter.next();
                IVersion[] predecessors = null;
                IVersion[] successors = null;
                List predecessorIDs = version.getPredecessorIDs();
                if (predecessorIDs != null) {
                    predecessors = getVersions(predecessorIDs, idMap);
                }
                List successorIDs = version.getSuccessorIDs();
                if (successorIDs != null) {
                    successors = getVersions(successorIDs, idMap);
                }
                version.setRelations(predecessors, successors);
            }
        }

        /**
         * The array has the same length and order as the id list; an id with no version in the map
         * leaves a null slot, e.g. ids "1","9" with only "1" known give one version then null.
         */
        private IVersion[] getVersions(List relativeIDs, Map idMap) {
            IVersion[] versions = new IVersion[relativeIDs.size()];
            int index = 0;
            Iterator iter = relativeIDs.iterator();
            while (iter.hasNext()) {
                String id = (String) iter.next();
                versions[index] = (IVersion) idMap.get(id);
                index++;
            }
            return versions;
        }
    }

    static class IVersionValueParser implements IValueParser {
        public Object parse(Element element, String content) {
            String id = XML.getAttributeValue(element,"id");
            String author = XML.getAttributeValue(element,"author");
            String revision = XML.getAttributeValue(element,"revision");
            // DATE and MESSAGE are handed straight to the shared date and long-string parsers, so
            // their type attributes are not read, and a nullvalue attribute on either gives a null
            // date or message.
            Element dateElement = getFirstElementNamed(element,"DATE");
            Date date = (Date)dateValueParser.parse(dateElement,null);
            Element messageElement = getFirstElementNamed(element,"MESSAGE");
            String message = (String)longStringValueParser.parse(messageElement,null);
            String[] labels = null;
            Element labelsElement = getFirstElementNamed(element,"LABELS");
            if (labelsElement != null) {
                List labelsList = (List)listValueParser.parse(labelsElement,null);
                labels = (String[])labelsList.toArray(new String[labelsList.size()]);
            }
            // Relatives stay as id lists here; IVersionHistoryValueParser turns them into version
            // objects once every version is known.
            List predecessorIDs = null;
            Element predecessorsElement = getFirstElementNamed(element,"PREDECESSORS");
            if (predecessorsElement != null) {
                predecessorIDs = (List)listValueParser.parse(predecessorsElement,null);
            }
            List successorIDs = null;
            Element successorsElement = getFirstElementNamed(element,"SUCCESSORS");
            if (successorsElement != null) {
                successorIDs = (List)listValueParser.parse(successorsElement,null);
            }

            IVersion version = new RemoteVersion(id, author, revision, date, message, labels, predecessorIDs, successorIDs);
            return version;
        }
    }

    static class DateValueParser implements IValueParser {
        public Object parse(Element element, String content) {
            String nullvalue = XML.getAttributeValue(element,"nullvalue");

            if (nullvalue != null) {
                return null;
            }

            // The "millis" attribute holds milliseconds since the epoch; a missing or non-numeric
            // value makes Long.parseLong throw NumberFormatException.
            String millisText = XML.getAttributeValue(element,"millis");
            long millis = Long.parseLong(millisText);
            // The Calendar round trip yields the same instant as new Date(millis); only the
            // instant matters, not the default zone of the Calendar.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            Date date = calendar.getTime();
            return date;
        }
    }

    static class RepositoryUserInfoValueParser implements IValueParser {
        public Object parse(Element element, String content) {
            String nullvalue = XML.getAttributeValue(element,"nullvalue");

            if (nullvalue != null) {
                return null;
            }

            String name = XML.getAttributeValue(element,"username");
            String passwordString = XML.getAttributeValue(element, "password");
            String realname = XML.getAttributeValue(element, "realname");
            String description = XML.getAttributeValue(element, "description");

            // A missing password attribute gives a null array instead of an empty one.
            char[] password = passwordString != null ? passwordString.toCharArray() : null;
            RepositoryUserInfo obj = new RepositoryUserInfo(name, password, realname, description);
            return obj;
        }
    }

    static class IPropertyDefinitionValueParser implements IValueParser {
        public Object parse(Element element, String content) {
            String nullvalue = XML.getAttributeValue(element,"nullvalue");

            if (nullvalue != null) {
                return null;
            }

            String definitionName = XML.getAttributeValue(element,"definitionName");
            String typeString = XML.getAttributeValue(element, "typeString");
            Object defaultValue = null;
            // The default value is parsed by its own type attribute and gets the same body this
            // element received, so without a DEFAULTVALUE child it stays null.
            Element defaultValueElement = getFirstElementNamed(element,"DEFAULTVALUE");
            if (defaultValueElement != null) {
                defaultValue = parseValue(defaultValueElement,content);
            }

            IPropertyDefinition propertyDefinition = new PropertyDefinition(definitionName, typeString,defaultValue);
            return propertyDefinition;
        }
    }

    static class ContentEntryValueParser implements IValueParser {
        public Object parse(Element element, String content) {
            String nullvalue = XML.getAttributeValue(element,"nullvalue");

            if (nullvalue != null) {
                return null;
            }

            String name = XML.getAttributeValue(element,"entryName");
            // Each flag stays false when its attribute is absent and otherwise follows
            // Boolean.valueOf, so only "true" in any letter case sets it.
            boolean isInstance = false;
            String isInstanceText = XML.getAttributeValue(element,"isInstance");
            if (isInstanceText != null) {
                isInstance = Boolean.valueOf(isInstanceText).booleanValue();
            }

            boolean isDeleted = false;
            String isDeletedText = XML.getAttributeValue(element,"isDeleted");
            if (isDeletedText != null) {
                isDeleted = Boolean.valueOf(isDeletedText).booleanValue();
            }

            ContentEntry entry = new ContentEntry(name,isInstance,isDeleted);
            return entry;
        }
    }

    static class IPropertyDataValueParser implements IValueParser {
        public Object parse(Element element, String content) {
            String nullvalue = XML.getAttributeValue(element,"nullvalue");

            if (nullvalue != null) {
                return null;
            }

            String name = XML.getAttributeValue(element,"dataName");
            String type = XML.getAttributeValue(element,"dataType");
            Map properties = null;
            // The PROPERTY_MAP child goes to the shared map parser with no body; without it the
            // data carries a null map, not an empty one.
            Element propertiesElement = getFirstElementNamed(element,"PROPERTY_MAP");
            if (propertiesElement != null) {
                properties = (Map)propertyMapValueParser.parse(propertiesElement,null);
            }

            IPropertyData propertyData = new PropertyData(name,type,properties);
            return propertyData;
        }
    }

    static class PropertyMapValueParser implements IValueParser {
        public Object parse(Element element, String content) {
            String nullvalue = XML.getAttributeValue(element,"nullvalue");

            if (nullvalue != null) {
                return null;
            }

            Map properties = new HashMap();
            // Each entry's value is the first VALUE child of that entry, parsed by its type with
            // this element's body passed on; a name that appears twice keeps its later value.
            List elementList = getChildElementsWithTag(element,"PROPERTY_MAP_ENTRY");
            Iterator iter = elementList.iterator();
            while (iter.hasNext()) {
                Element propertyElement = (Element)iter.next();
                String name = XML.getAttributeValue(propertyElement, "name");
                Element valueElement = getFirstElementNamed(propertyElement, "VALUE");
                Object value = parseValue(valueElement,content);
                properties.put(name,value);
            }
            return properties;
        }
    }

    static class VersionControlChangeParser implements IValueParser {
        public Object parse(Element valueElement, String content) {

            // DOM getAttribute returns "" for an absent attribute, so a missing path or action
            // reaches VersionControlChange as an empty string.
            String path = valueElement.getAttribute("path");
            String action = valueElement.getAttribute("action");

            return new VersionControlChange(path, action);
        }
    }

    /**
     * A missing text node gives an empty array; otherwise the node's data is read as Base64.
     */
    protected static byte[] getBinary(Text textnode) {
        if (textnode == null) {
            return new byte[0];
        }
        String data = textnode.getData();
        byte[] bytes = Base64.decodeBase64(data.getBytes());
        return bytes;
    }

    /**
     * Maps a missing text node to "" so callers never need a null check on text content.
     */
    protected static String getText(Text textnode) {
        if (textnode == null) {
            return "";
        }
        String text = textnode.getData();
        return text;
    }

    /**
     * Missing text and text that is not a plain decimal long both give 0, e.g. "42" gives 42 but
     * "42x" gives 0.
     */
    protected static long getLong(Text textnode) {
        long value = 0;
        if (textnode != null) {
            String text = textnode.getData();
            try {
            value = Long.parseLong(text);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        return value;
    }

    protected static Text findText(Element element) {
        // normalize merges adjacent text nodes, so the first Text child found below holds the
        // whole run of text; it changes the DOM in place.
        element.normalize();
        NodeList nodes = element.getChildNodes();
        int size = nodes.getLength();
        for (int i = 0; i < size; i++) {
            Node node = nodes.item(i);
            // CDATA sections are also Text nodes, so they count; whitespace before a child element
            // can be the first Text found, which getText then returns.
            if (node instanceof Text) {
                return (Text)node;
            }
        }
        return null;
    }

    static { // class initialization block
        // Runs once when the class is first loaded, so the parser map and shared parser fields are
        // filled before any parse or parseValue call.
        initParserMap();
    }
}
