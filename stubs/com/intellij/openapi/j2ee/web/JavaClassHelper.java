package com.intellij.openapi.j2ee.web;

import com.github.javaparser.ParseProblemException;
import com.github.javaparser.Position;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. Reads the classes of a Java
 * source with JavaParser; nested classes are named Outer$Inner.
 */
public class JavaClassHelper {
  private static final JavaClassHelper ourInstance = new JavaClassHelper();
  /** The last source parsed, since the same servlet is asked about line by line. */
  private String myParsedText;
  private CompilationUnit myParsedUnit;
  private Document myParsedDocument;

  public static JavaClassHelper getInstance(Project project) {
    return ourInstance;
  }

  /** An unreadable file reads as empty. */
  public String getText(VirtualFile file) {
    try {
      return new String(Files.readAllBytes(new File(file.getPath()).toPath()));
    }
    catch (IOException e) {
      return "";
    }
  }

  /** Qualified names of the classes the source declares; none when it does not parse. */
  public String[] getClassNames(VirtualFile file) {
    final List names = collectClassNames(getText(file), -1, -1);
    return (String[])names.toArray(new String[names.size()]);
  }

  /** The innermost class whose body holds the range, or null. */
  public String findClassName(VirtualFile file, int startOffset, int endOffset) {
    final List names = collectClassNames(getText(file), startOffset, endOffset);
    return names.isEmpty() ? null : (String)names.get(names.size() - 1);
  }

  /**
   * With a range, only the classes whose body holds it, outermost first; else all of them.
   */
  private synchronized List collectClassNames(String text, int startOffset, int endOffset) {
    final List names = new ArrayList();
    if (!text.equals(myParsedText)) {
      try {
        myParsedUnit = StaticJavaParser.parse(text);
      }
      catch (ParseProblemException e) {
        myParsedUnit = null;
      }
      myParsedText = text;
      myParsedDocument = new Document(text);
    }
    if (myParsedUnit != null) {
      final String packageName = myParsedUnit.getPackageDeclaration().isPresent() ? myParsedUnit.getPackageDeclaration().get().getNameAsString() + "." : "";
      collect(myParsedUnit.getTypes(), packageName, myParsedDocument, text, startOffset, endOffset, names);
    }
    return names;
  }

  private static void collect(List members, String prefix, Document document, String text, int startOffset, int endOffset, List names) {
    for (Iterator it = members.iterator(); it.hasNext();) {
      final Object member = it.next();
      if (!(member instanceof TypeDeclaration)) {
        continue;
      }
      final TypeDeclaration type = (TypeDeclaration)member;
      if (startOffset >= 0) {
        final int bodyStart = text.indexOf('{', offset(document, (Position)type.getName().getEnd().get()));
        if (startOffset < bodyStart || endOffset > offset(document, (Position)type.getEnd().get())) {
          continue;
        }
      }
      final String name = prefix + type.getNameAsString();
      names.add(name);
      collect(type.getMembers(), name + "$", document, text, startOffset, endOffset, names);
    }
  }

  private static int offset(Document document, Position position) {
    return document.getLineStartOffset(position.line - 1) + position.column - 1;
  }
}
