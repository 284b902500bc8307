package com.intellij.j2ee.web.tomcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * File and XML helpers for building the Catalina base directory.
 */
class Utils {
  /**
   * External DTDs are not fetched, so a web.xml whose DOCTYPE names a remote DTD loads offline.
   * The DOCTYPE itself is kept in the document.
   */
  public static Document loadDocument(File file) throws IOException, JDOMException {
    final SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return builder.build(file);
  }

  public static void writeDocument(Document document, String path) throws IOException {
    final OutputStream out = new FileOutputStream(path);
    try {
      new XMLOutputter(Format.getPrettyFormat()).output(document, out);
    }
    finally {
      out.close();
    }
  }

  /**
   * Deletes a file, or a directory with everything in it.
   */
  public static void delete(File file) {
    final File[] children = file.listFiles();
    if (children != null) {
      for (int idx = 0; idx < children.length; idx++) {
        delete(children[idx]);
      }
    }
    file.delete();
  }

  public static void copy(File from, File to) throws IOException {
    final InputStream in = new FileInputStream(from);
    try {
      final OutputStream out = new FileOutputStream(to);
      try {
        final byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
          out.write(buffer, 0, count);
        }
      }
      finally {
        out.close();
      }
    }
    finally {
      in.close();
    }
  }
}
