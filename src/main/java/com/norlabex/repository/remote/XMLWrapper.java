/*
 * Serializes repository values (strings, numbers, dates, repository objects and entries,
 * properties, version histories and more) into an XML text held in a shared buffer. Callers make a
 * sequence of addValue/addNamedValue calls, each of which appends one element; the overloads call
 * one another for nested values and lists. Text and binary object bodies are not written inline:
 * they are kept in objectContents or binaryContents and put after a separator line by getXML.
 * getXML should be called once every value has been added, because it reads all three buffers and
 * decides how the result is encoded.
 */
package com.norlabex.repository.remote;

import com.norlabex.common.repository.IVersion;
import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.repository.RepositoryEncoding;
import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.common.session.gtx.VersionControlChange;
import com.norlabex.common.util.SearchResult;
import com.norlabex.common.util.XML;
import com.norlabex.repository.BinaryProperty;
import com.norlabex.repository.BinaryRepositoryObject;
import com.norlabex.repository.ContentEntry;
import com.norlabex.repository.DateProperty;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IPropertyData;
import com.norlabex.repository.IPropertyDefinition;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.ModuleRepositoryObject;
import com.norlabex.repository.PackageRepositoryObject;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.TextProperty;
import com.norlabex.repository.TextRepositoryObject;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

public class XMLWrapper {

  /**
   * Holds the XML declaration and every element appended so far; getXML may return this buffer's
   * text itself.
   */
  protected StringBuffer output = new StringBuffer(200);

  /**
   * Collects the bodies of every TextRepositoryObject added, joined with no delimiter, including
   * ones reached through module or package listings.
   */
  protected StringBuffer objectContents;

  /**
   * Holds only the most recent binary payload: each later binary object or binary property
   * replaces the earlier reference, and while it is non-null getXML ignores objectContents.
   */
  protected byte[] binaryContents;

  /**
   * Ends in a newline, so in the result the appended body starts on its own line after the XML.
   */
  public static final String SEPERATOR = "<?noXML>\n";

  public static final int SEPERATOR_LENGTH = SEPERATOR.length();

  /**
   * The declaration is written first, so every later element follows it.
   */
  public XMLWrapper() {
    output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    objectContents = new StringBuffer(1024);
    binaryContents = null;
  }

  /**
   * A null value writes no attribute at all, which is how optional fields such as revision or
   * extension are left out. Example: addAttribute("name", "a\"b") appends name="a&quot;b".
   */
  protected void addAttribute(String name, String value) {
    if (value != null) {
      output.append(" ");
      output.append(name);
      output.append("=\"");
      output.append(escapeAttributeValue(value));
      output.append("\"");
    }
  }

  /**
   * Values are always written inside double quotes, so the double quote must be escaped but the
   * apostrophe need not be. Each character is handled on its own, so "a&b" becomes "a&amp;b" with
   * no double escaping.
   */
  private static String escapeAttributeValue(String value) {
    // The extra 16 chars leave room for a few escapes before the builder has to grow.
    StringBuilder escaped = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&':
          escaped.append("&amp;");
          break;
        case '<':
          escaped.append("&lt;");
          break;
        case '>':
          escaped.append("&gt;");
          break;
        case '"':
          escaped.append("&quot;");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  protected void addAttribute(String name, boolean value) {
    output.append(" ");
    output.append(name);
    output.append("=\"");
    output.append(Boolean.toString(value));
    output.append("\"");
  }

  protected void addAttribute(String name, int value) {
    output.append(" ");
    output.append(name);
    output.append("=\"");
    output.append(String.valueOf(value));
    output.append("\"");
  }

  protected void addAttribute(String name, long value) {
    output.append(" ");
    output.append(name);
    output.append("=\"");
    output.append(String.valueOf(value));
    output.append("\"");
  }

  /**
   * Each addValue overload calls the matching addNamedValue with a null name, so the element gets
   * no name attribute.
   */
  protected void addValue(String tag, String value) {
    addNamedValue(tag, null, value);
  }

  protected void addValue(String tag, SearchResult value) {
    addNamedValue(tag, null, value);
  }

  protected void addValue(String tag, RepositoryEntry entry) {
    addNamedValue(tag, null, entry);
  }

  protected void addValue(String tag, IRepositoryObject obj) {
    addNamedValue(tag, null, obj);
  }

  protected void addValue(String tag, IProperty property) {
    addNamedValue(tag, null, property);
  }

  protected void addValue(String tag, int value) {
    addNamedValue(tag, null, value);
  }

  protected void addValue(String tag, long value) {
    addNamedValue(tag, null, value);
  }

  protected void addValue(String tag, double value) {
    addNamedValue(tag, null, value);
  }

  protected void addValue(String tag, IVersionHistory versionHistory) {
    addNamedValue(tag, null, versionHistory);
  }

  protected void addValue(String tag, Date date) {
    addNamedValue(tag, null, date);
  }

  protected void addValue(String tag, boolean value) {
    addNamedValue(tag, null, value);
  }

  protected void addValue(String tag, byte[] bytes) {
    addNamedValue(tag, null, bytes);
  }

  protected void addValue(String tag, RepositoryUserInfo info) {
    addNamedValue(tag, null, info);
  }

  protected void addValue(String tag, IPropertyDefinition definition) {
    addNamedValue(tag, null, definition);
  }

  protected void addValue(String tag, ContentEntry entry) {
    addNamedValue(tag, null, entry);
  }

  protected void addValue(String tag, IPropertyData propertyData) {
    addNamedValue(tag, null, propertyData);
  }

  protected void addValue(String tag, VersionControlChange change) {
    addNamedValue(tag, null, change);
  }

  /**
   * A null value drops the value attribute but keeps type="string". Example:
   * addNamedValue("VALUE", "k", "x") appends <VALUE name="k" value="x" type="string"/>.
   */
  protected void addNamedValue(String tag, String name, String value) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    if (value != null) {
      addAttribute("value", value);
    }
    addAttribute("type", "string");
    output.append("/>\n");
  }

  /**
   * The text is written as element content through appendText, not as an escaped attribute. A null
   * text gives a self-closing element with nullvalue="true" and no trailing newline.
   */
  protected void addLongNamedValue(String tag, String name, String value) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "longstring");
    if (value != null) {
      output.append(">");
      appendText(value);
      endTag(tag);
    } else {
      addAttribute("nullvalue", "true");
      output.append("/>");
    }
  }

  protected void addNamedValue(String tag, String name, int value) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("value", String.valueOf(value));
    addAttribute("type", "int");
    output.append("/>\n");
  }

  /**
   * The value is dereferenced right away, so it must not be null, and neither may its path; string
   * fields that are null are left out by addAttribute.
   */
  protected void addNamedValue(String tag, String name, SearchResult value) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "SearchResult");

    addAttribute("ename", value.getName());
    addAttribute("path", value.getPath().getSlashPath());
    addAttribute("etype", value.getType());
    addAttribute("isInnerType", value.isInnerType());
    addAttribute("javaClass", value.getJavaClass());
    addAttribute("transactionBehaviour", value.getTransactionBehaviour());
    output.append("/>\n");
  }

  protected void addNamedValue(String tag, String name, long value) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("value", String.valueOf(value));
    addAttribute("type", "long");
    output.append("/>\n");
  }

  protected void addNamedValue(String tag, String name, double value) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("value", String.valueOf(value));
    addAttribute("type", "double");
    output.append("/>\n");
  }

  /**
   * Calendar set to the date returns the same epoch millis as date.getTime(), written as the
   * millis attribute. A null date writes nullvalue="true" in its place.
   */
  protected void addNamedValue(String tag, String name, Date date) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "date");
    if (date != null) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      addAttribute("millis", calendar.getTimeInMillis());
    } else {
      addAttribute("nullvalue", "true");
    }
    output.append("/>\n");
  }

  protected void addNamedValue(String tag, String name, boolean value) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("value", String.valueOf(value));
    addAttribute("type", "boolean");
    output.append("/>\n");
  }

  /**
   * The bytes go into the element body as Base64, between an opening tag line and the closing tag.
   */
  protected void addNamedValue(String tag, String name, byte[] bytes) {

    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "byte[]");
    output.append(">\n");
    appendBinary(bytes);
    endTag(tag);
  }

  /**
   * A null info writes nullvalue="true"; otherwise each field that is null, the password included,
   * is left out.
   */
  protected void addNamedValue(String tag, String name, RepositoryUserInfo info) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "RepositoryUserInfo");
    if (info == null) {
      addAttribute("nullvalue", "true");
    } else {
      addAttribute("username", info.getName());
      if (info.getPassword() != null) {
        addAttribute("password", String.valueOf(info.getPassword()));
      }
      addAttribute("realname", info.getRealname());
      addAttribute("description", info.getDescription());
    }
    output.append("/>\n");
  }

  /**
   * A defined definition has one child, DEFAULTVALUE, written through addUntypedValue; a default
   * of an unhandled type leaves the element empty.
   */
  protected void addNamedValue(String tag, String name, IPropertyDefinition definition) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "IPropertyDefinition");
    if (definition == null) {
      addAttribute("nullvalue", "true");
      output.append("/>\n");
    } else {
      addAttribute("definitionName", definition.getName());
      addAttribute("typeString", definition.getType());

      output.append(">\n");
      addUntypedValue("DEFAULTVALUE", definition.getDefaultValue());
      endTag(tag);
    }
  }

  /**
   * All three entry fields are attributes, so the element always self-closes.
   */
  protected void addNamedValue(String tag, String name, ContentEntry entry) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "ContentEntry");
    if (entry == null) {
      addAttribute("nullvalue", "true");
    } else {
      addAttribute("entryName", entry.getName());
      addAttribute("isInstance", entry.isInstance());
      addAttribute("isDeleted", entry.isDeleted());
    }
    output.append("/>\n");
  }

  /**
   * The properties map goes into a single PROPERTY_MAP child; a null map inside gives that child
   * nullvalue="true".
   */
  protected void addNamedValue(String tag, String name, IPropertyData propertyData) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "IPropertyData");
    if (propertyData == null) {
      addAttribute("nullvalue", "true");
      output.append("/>\n");
    } else {
      addAttribute("dataName", propertyData.getName());
      addAttribute("dataType", propertyData.getType());

      output.append(">\n");
      addPropertyMap("PROPERTY_MAP", null, propertyData.getProperties());
      endTag(tag);
    }
  }

  /**
   * Each key is passed on as a String, so a key of another type fails with a ClassCastException.
   * Entries come out in the map's own iteration order.
   */
  private void addPropertyMap(String tag, String name, Map properties) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "PropertyMap");

    if (properties == null) {
      addAttribute("nullvalue", "true");
      output.append("/>\n");
    } else {
      output.append(">\n");
      Iterator<Map.Entry<String, Object>> iter = properties.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, Object> entry = iter.next();
        addPropertyMapEntry("PROPERTY_MAP_ENTRY", entry.getKey(), entry.getValue());
      }
      endTag(tag);
    }
  }

  /**
   * A null key leaves out the name attribute, but the entry element and its VALUE child are still
   * written.
   */
  private void addPropertyMapEntry(String tag, String propertyName, Object propertyValue) {
    output.append("<");
    output.append(tag);

    addAttribute("name", propertyName);

    output.append(">");
    addUntypedValue("VALUE", propertyValue);
    endTag(tag);
  }

  /**
   * Types are tested in order and the first match wins. A List becomes a list element whose items
   * are VALUE children, recursing so nested lists nest. Values of any other type, null among them,
   * write nothing. Example: a List of "a" and Boolean.TRUE gives a list element holding a
   * longstring VALUE with text a and a boolean VALUE with value="true".
   */
  private void addUntypedValue(String tag, Object value) {
    if (value instanceof List) {
      startList(tag);
      Iterator iter = ((List) value).iterator();
      while (iter.hasNext()) {
        Object element = iter.next();
        addUntypedValue("VALUE", element);
      }
      endTag(tag);
    } else if (value instanceof String) {
      addLongNamedValue(tag, null, (String) value);
    } else if (value instanceof Boolean) {
      addNamedValue(tag, null, ((Boolean) value).booleanValue());
    } else if (value instanceof Date) {
      addNamedValue(tag, null, (Date) value);
    } else if (value instanceof Double) {
      addNamedValue(tag, null, ((Double) value).doubleValue());
    } else if (value instanceof Long) {
      addNamedValue(tag, null, ((Long) value).longValue());
    }
  }

  /**
   * propertyNames also lists keys found in the defaults, and getProperty reads those defaults as
   * well, so inherited entries are written too. Each value is element text in its own PROPERTY
   * child.
   */
  protected void addNamedValue(String tag, String name, Properties properties) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "Properties");

    if (properties == null) {
      addAttribute("nullvalue", "true");
      output.append("/>\n");
    } else {
      output.append(">\n");
      Enumeration enumer = properties.propertyNames();
      while (enumer.hasMoreElements()) {
        String propertyName = (String) enumer.nextElement();
        String propertyValue = properties.getProperty(propertyName);
        output.append("<");
        output.append("PROPERTY");
        addAttribute("name", propertyName);
        output.append(">");
        appendText(propertyValue);
        endTag("PROPERTY");
      }
      endTag(tag);
    }
  }

  /**
   * startList, startSet, startProperties and startTag only open an element; the caller must close
   * it with endTag using the same tag.
   */
  protected void startList(String tag) {
    output.append("<");
    output.append(tag);
    output.append(" type=\"list\">\n");
  }

  protected void startSet(String tag) {
    output.append("<");
    output.append(tag);
    output.append(" type=\"set\">\n");
  }

  protected void startProperties(String tag) {
    output.append("<");
    output.append(tag);
    output.append(" type=\"properties\">\n");
  }

  protected void startTag(String tag) {
    output.append("<");
    output.append(tag);
    output.append(">\n");
  }

  protected void endTag(String tag) {
    output.append("</");
    output.append(tag);
    output.append(">\n");
  }

  /**
   * encodeBase64 without the chunking flag gives one line with no breaks; the resulting bytes are
   * ASCII, so the platform charset in new String does not change them.
   */
  protected void appendBinary(byte[] bytes) {
    byte[] chars = Base64.encodeBase64(bytes);

    output.append(new String(chars));
  }

  /**
   * Null text writes nothing, so the enclosing element is just left empty.
   */
  protected void appendText(String text) {
    if (text != null) {
      String escaped = XML.escapeCtrlChars(text);
      output.append(escaped);
    }
  }

  protected String escape(String text) {
    String escaped = XML.escapeCtrlChars(text);
    return escaped;
  }

  /**
   * A null object writes nothing at all, with no nullvalue marker; an object that passes none of
   * the four instanceof tests also writes nothing. The first matching test decides which overload
   * runs.
   */
  protected void addNamedValue(String tag, String name, IRepositoryObject obj) {
    if (obj == null) {
      return;
    }
    if (obj instanceof TextRepositoryObject) {
      addNamedValue(tag, name, (TextRepositoryObject) obj);
    } else if (obj instanceof BinaryRepositoryObject) {
      addNamedValue(tag, name, (BinaryRepositoryObject) obj);
    } else if (obj instanceof ModuleRepositoryObject) {
      addNamedValue(tag, name, (ModuleRepositoryObject) obj);
    } else if (obj instanceof PackageRepositoryObject) {
      addNamedValue(tag, name, (PackageRepositoryObject) obj);
    }
  }

  /**
   * Leaves the start tag open: each caller adds its type attribute and then closes or continues
   * the element.
   */
  private void addCommonIRepositoryObject(String tag, String name, IRepositoryObject obj) {
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("objectname", obj.getName());
    addAttribute("typename", obj.getTypename());
    addAttribute("extension", obj.getExtension());

    String revision = obj.getRevision();
    if (revision != null) {
      addAttribute("revision", revision);
    }
  }

  /**
   * The element holds only metadata and self-closes; the body goes to objectContents, which getXML
   * puts after the separator.
   */
  protected void addNamedValue(String tag, String name, TextRepositoryObject obj) {
    if (obj == null) {
      return;
    }
    addCommonIRepositoryObject(tag, name, obj);
    addAttribute("type", "TextRepositoryObject");
    addAttribute("size", obj.getSize());
    output.append("/>\n");
    objectContents.append(obj.getValue());
  }

  /**
   * Only the byte array reference is kept; getXML encodes it later, so a change to that array
   * before getXML shows up in the result.
   */
  protected void addNamedValue(String tag, String name, BinaryRepositoryObject obj) {
    if (obj == null) {
      return;
    }
    addCommonIRepositoryObject(tag, name, obj);
    addAttribute("type", "BinaryRepositoryObject");
    addAttribute("size", obj.getSize());
    output.append("/>\n");
    binaryContents = (byte[]) obj.getValue();
  }

  /**
   * The VALUE child is written with no newline after it. Listed items go back through addValue and
   * the dispatch above, so a text or binary object in the listing also feeds objectContents or
   * binaryContents.
   */
  protected void addNamedValue(String tag, String name, ModuleRepositoryObject obj) {
    if (obj == null) {
      return;
    }
    addCommonIRepositoryObject(tag, name, obj);
    addAttribute("type", "ModuleRepositoryObject");

    output.append(">\n");
    output.append("<VALUE>");
    appendText((String) obj.getValue());
    output.append("</VALUE>");

    startList("LISTING");
    List listing = obj.getListing();
    if (listing != null) {
      Iterator iter = listing.iterator();
      while (iter.hasNext()) {
        IRepositoryObject listObject = (IRepositoryObject) iter.next();
        addValue("VALUE", listObject);
      }
    }
    endTag("LISTING");
    endTag(tag);
  }

  /**
   * Same as the module form but with no VALUE child: the element holds only the LISTING list.
   */
  protected void addNamedValue(String tag, String name, PackageRepositoryObject obj) {
    if (obj == null) {
      return;
    }
    addCommonIRepositoryObject(tag, name, obj);
    addAttribute("type", "PackageRepositoryObject");
    output.append(">\n");

    startList("LISTING");
    List listing = obj.getListing();
    if (listing != null) {
      Iterator iter = listing.iterator();
      while (iter.hasNext()) {
        IRepositoryObject listObject = (IRepositoryObject) iter.next();
        addValue("VALUE", listObject);
      }
    }
    endTag("LISTING");
    endTag(tag);
  }

  /**
   * Here the type attribute comes before name, unlike most other overloads. The children attribute
   * comes from hasChildren, while nesting depends on hasChildEntries; each child is written
   * recursively under the tag ChildRepositoryEntry, so the whole tree ends up in one element.
   */
  protected void addNamedValue(String tag, String name, RepositoryEntry entry) {
    if (entry == null) {
      return;
    }
    output.append("<");
    output.append(tag);
    addAttribute("type", "RepositoryEntry");
    if (name != null) {
      addAttribute("name", name);
    }

    addAttribute("ename", entry.getName());
    addAttribute("etype", entry.getType());
    addAttribute("extension", entry.getExtension());
    addAttribute("isPackage", entry.isPackage());
    addAttribute("children", entry.hasChildren());

    // VERSION CONTROL
    addAttribute("versioned", entry.isVersioned());
    addAttribute("checkedOut", entry.isCheckedOut());
    addAttribute("canCheckout", entry.canCheckout());
    addAttribute("modified", entry.isModified());
    addAttribute("added", entry.isAdded());
    addAttribute("hasModifiedChildren", entry.hasModifiedChildren());
    addAttribute("baseVersion", entry.getBaseVersion());
    addAttribute("editor", entry.getEditor());

    if (entry.hasChildEntries()) {
      output.append(">\n");
      Iterator iter = entry.getChildEntries().iterator();
      while (iter.hasNext()) {
        RepositoryEntry childEntry = (RepositoryEntry) iter.next();
        addNamedValue("ChildRepositoryEntry", null, childEntry);
      }
      endTag(tag);
    } else {
      output.append("/>\n");

    }
  }

  /**
   * Dispatches on the concrete property class; a null property or an unmatched class writes
   * nothing.
   */
  protected void addNamedValue(String tag, String name, IProperty property) {
    if (property == null) {
      return;
    }
    if (property instanceof TextProperty) {
      addNamedValue(tag, name, (TextProperty) property);
    } else if (property instanceof BinaryProperty) {
      addNamedValue(tag, name, (BinaryProperty) property);
    } else if (property instanceof DateProperty) {
      addNamedValue(tag, name, (DateProperty) property);
    }

  }

  /**
   * A value that is not a String makes the cast fail with a ClassCastException. A null value gives
   * a self-closing element with no trailing newline.
   */
  protected void addNamedValue(String tag, String name, TextProperty property) {
    if (property == null) {
      return;
    }
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "TextProperty");
    String textValue = (String) property.getValue();
    if (textValue != null) {
      output.append(">");
      appendText(textValue);
      endTag(tag);
    } else {
      addAttribute("nullvalue", "true");
      output.append("/>");
    }
  }

  /**
   * The date goes in as epoch millis in the element text, where addNamedValue for a Date uses a
   * millis attribute. Example: the epoch itself gives the text 0.
   */
  protected void addNamedValue(String tag, String name, DateProperty property) {
    if (property == null) {
      return;
    }
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "DateProperty");
    Date dateValue = (Date) property.getValue();
    if (dateValue != null) {
      output.append(">");
      appendText(String.valueOf(dateValue.getTime()));
      endTag(tag);
    } else {
      addAttribute("nullvalue", "true");
      output.append("/>");
    }
  }

  /**
   * Only the size is written inline; the bytes replace binaryContents, so a second binary value in
   * the same output wins over the first.
   */
  protected void addNamedValue(String tag, String name, BinaryProperty property) {
    if (property == null) {
      return;
    }
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "BinaryProperty");

    byte[] binaryValue = (byte[]) property.getValue();
    if (binaryValue != null) {
      addAttribute("size", property.getSize());
      output.append("/>\n");
      binaryContents = (byte[]) property.getValue();
    } else {
      addAttribute("nullvalue", "true");
      output.append("/>");
    }
  }

  /**
   * Version entries come before the labels; a history whose root version is null still writes its
   * labels.
   */
  protected void addNamedValue(String tag, String name, IVersionHistory history) {
    if (history == null) {
      return;
    }
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("currentVersion", history.getCurrentVersion());
    addAttribute("type", "IVersionHistory");
    output.append(">");
    appendVersions(history);
    appendLabels(history.getVersionLabels());
    endTag(tag);
  }

  /**
   * All data is in attributes and the element self-closes with no trailing newline.
   */
  protected void addNamedValue(String tag, String name, VersionControlChange change) {
    if (change == null) {
      return;
    }
    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("path", change.getPath());
    addAttribute("action", change.getAction());
    addAttribute("type", "VersionControlChange");
    output.append("/>");

  }

  /**
   * A null list writes nothing; each string becomes a VALUE child of type string.
   */
  protected void addNamedValue(String tag, String name, List<String> strings) {
    if (strings == null) {
      return;
    }

    output.append("<");
    output.append(tag);
    if (name != null) {
      addAttribute("name", name);
    }
    addAttribute("type", "StringList");
    output.append(">\n");

    for (String string : strings) {
      addValue("VALUE", string);
    }
    endTag(tag);
  }

  /**
   * A null array writes nothing, while an empty one writes an empty LABELS list.
   */
  private void appendLabels(String[] labels) {
    if (labels == null) {
      return;
    }

    startList("LABELS");
    for (int i = 0; i < labels.length; i++) {
      addValue("VALUE", labels[i]);
    }
    endTag("LABELS");
  }

  /**
   * Every version is given an id before any is written, so predecessor and successor references
   * can use ids of versions written later. The map is a HashMap, so versions do not come out in id
   * order.
   */
  private void appendVersions(IVersionHistory history) {
    IVersion rootVersion = history.getRootVersion();
    if (rootVersion == null) {
      return;
    }

    startList("VERSIONS");
    Map versionsMap = buildVersionMap(rootVersion);
    Iterator iter = versionsMap.keySet().iterator();
    while (iter.hasNext()) {
      IVersion version = (IVersion) iter.next();
      appendVersion(version, versionsMap);
    }

    endTag("VERSIONS");
  }

  /**
   * The id comes from the map built by buildVersionMap; a version not in the map gets no id
   * attribute.
   */
  private void appendVersion(IVersion version, Map versionsMap) {
    String id = (String) versionsMap.get(version);
    output.append("<VALUE");
    addAttribute("type", "IVersion");
    addAttribute("id", id);
    addAttribute("author", version.getAuthor());
    addAttribute("revision", version.getRevision());
    output.append(">\n");

    addNamedValue("DATE", "date", version.getDate());
    addLongNamedValue("MESSAGE", "message", version.getMessage());
    appendVersionRelatives("PREDECESSORS", version.getPredecessors(), versionsMap);
    appendVersionRelatives("SUCCESSORS", version.getSuccessors(), versionsMap);
    appendLabels(version.getLabels());

    endTag("VALUE");
  }

  /**
   * A null or empty array writes no element. Each relative is written as its id string; one
   * missing from the map gives a VALUE element with no value attribute.
   */
  private void appendVersionRelatives(String tag, IVersion[] relatives, Map versionsMap) {
    if (relatives == null || relatives.length == 0) {
      return;
    }
    startList(tag);
    for (int i = 0; i < relatives.length; i++) {
      String refID = (String) versionsMap.get(relatives[i]);
      addValue("VALUE", refID);
    }
    endTag(tag);
  }

  /**
   * Ids are given depth-first along successor links, starting at 0. Example: a root whose
   * successors are A then B, where A has successor C, gives root 0, A 1, C 2, B 3.
   */
  private Map buildVersionMap(IVersion version) {
    Map versions = new HashMap();
    IntIndex index = new IntIndex(0);
    addVersions(versions, index, version);
    return versions;
  }

  /**
   * A version reached along two paths is visited again and gets the later id, which overwrites the
   * first. Map lookups rely on IVersion equals and hashCode.
   */
  private void addVersions(Map versionsMap, IntIndex index, IVersion version) {
    String id = index.nextID();
    versionsMap.put(version, id);
    IVersion[] successors = version.getSuccessors();
    if (successors != null) {
      for (int i = 0; i < successors.length; i++) {
        addVersions(versionsMap, index, successors[i]);
      }
    }
  }

  /**
   * Picks one of three layouts. If a binary payload is set, the result is the header, the
   * separator and the Base64 bytes, and any text bodies are dropped. If there are text bodies, the
   * header and the separator come before them. Otherwise the header is the whole result.
   */
  public String getXML() {
    StringBuffer xmlText = null;

    if (binaryContents != null) {
      xmlText = new StringBuffer(1024);
      xmlText.append(encodeAsUTF8(output.toString()));
      xmlText.append(SEPERATOR);
      xmlText.append(new String(Base64.encodeBase64(binaryContents)));

      return xmlText.toString();
    }

    // The header is always re-encoded; the text after it only when the repository is not UTF-8
    // enabled.
    if (objectContents.length() > 0) {
      // This buffer is needed only when the repository is not UTF-8 enabled, since the line below
      // returns without it.
      xmlText = new StringBuffer(1024);
      xmlText.append(output);
      xmlText.append(SEPERATOR);
      xmlText.append(objectContents);

      // a UTF-8 enabled repository gets the text without re-encoding, the header encoded as the
      // reader expects
      if (RepositoryEncoding.isRepositoryUTF8Enabled()) {
        return encodeAsUTF8(output.toString()) + SEPERATOR + objectContents;
      }
      // fall through
    } else {
      // Shares the output buffer itself; nothing below changes it.
      xmlText = output;
    }

    // Reached both with no text bodies and when the repository is not UTF-8 enabled, in which case
    // the text bodies are encoded along with the header.
    return encodeAsUTF8(xmlText.toString());
  }

  /**
   * Converts to UTF-8 bytes and reads each byte back as one ISO-8859-1 char, so the result holds
   * one char per byte. Example: "é" becomes the two chars U+00C3 and U+00A9, which written out as
   * ISO-8859-1 give back its UTF-8 bytes. Text already in this form would be encoded a second
   * time.
   */
  private String encodeAsUTF8(String text) {
    try {
      byte[] bytes = text.getBytes("UTF-8");
      String utf8Text = new String(bytes, "ISO8859-1");
      return utf8Text;
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8 and ISO-8859-1, so this branch is not expected to
      // run.
      throw new RuntimeException("Unknown encoding exception: " + e.getMessage(), e);
    }
  }

  /**
   * Mutable counter passed through the recursion in addVersions, so every call draws from the same
   * sequence; a plain int argument would not be shared.
   */
  class IntIndex {
    private int current;

    public IntIndex(int initial) {
      current = initial;
    }

    /**
     * Returns the current value and then increments it, so a counter starting at 0 yields "0",
     * "1", "2".
     */
    public String nextID() {
      String id = String.valueOf(current);
      current++;
      return id;
    }
  }

}
