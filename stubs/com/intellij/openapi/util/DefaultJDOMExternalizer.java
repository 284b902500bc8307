package com.intellij.openapi.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. Stores an object's public
 * non-static String, boolean and int fields as &lt;option name="FIELD" value="..."/&gt; children.
 */
public class DefaultJDOMExternalizer {
  public static void readExternal(Object data, Element parent) throws InvalidDataException {
    for (Iterator it = parent.getChildren("option").iterator(); it.hasNext();) {
      final Element option = (Element)it.next();
      final String value = option.getAttributeValue("value");
      try {
        final Field field = data.getClass().getField(option.getAttributeValue("name"));
        if (Modifier.isStatic(field.getModifiers()) || value == null) {
          continue;
        }
        // Fields of any other type are skipped here without error, while the IDE's externalizer
        // also reads and writes other primitive types such as long and double.
        if (field.getType() == String.class) {
          field.set(data, value);
        }
        else if (field.getType() == boolean.class) {
          field.setBoolean(data, Boolean.valueOf(value).booleanValue());
        }
        else if (field.getType() == int.class) {
          field.setInt(data, Integer.parseInt(value));
        }
      }
      catch (NoSuchFieldException e) {
        // an option of an older version: skipped
      }
      catch (NumberFormatException e) {
        throw new InvalidDataException(e.getMessage());
      }
      catch (IllegalAccessException e) {
        throw new InvalidDataException(e.getMessage());
      }
    }
  }

  public static void writeExternal(Object data, Element parent) throws WriteExternalException {
    final Field[] fields = data.getClass().getFields();
    for (int idx = 0; idx < fields.length; idx++) {
      final Field field = fields[idx];
      final Class type = field.getType();
      if (Modifier.isStatic(field.getModifiers()) || !(type == String.class || type == boolean.class || type == int.class)) {
        continue;
      }
      try {
        final Object value = field.get(data);
        if (value != null) {
          parent.addContent(new Element("option").setAttribute("name", field.getName()).setAttribute("value", value.toString()));
        }
      }
      catch (IllegalAccessException e) {
        throw new WriteExternalException(e.getMessage());
      }
    }
  }
}
