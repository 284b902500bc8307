/*
 * Maps line positions between JSP pages and the Java servlet sources Tomcat generates from them,
 * so a debugger can translate locations in both directions. When a debug session starts, the
 * generated-files directory is scanned, and each servlet source is parsed for begin/end marker
 * comments that tie a block of servlet code to a range of JSP lines. The results go into three
 * maps: class name to servlet file, servlet line to JSP line, and JSP line to servlet lines. A
 * file listener clears or rebuilds a file's mappings as sources are created, changed or deleted,
 * and classPrepared refreshes the directory so those events fire. processDebugSessionStarted must
 * run before the lookups return anything, and processDebugSessionFinished drops the listener and
 * all state.
 */
package com.intellij.j2ee.web.tomcat;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.j2ee.web.JavaClassHelper;
import com.intellij.openapi.j2ee.web.JspDebugSupport;
import com.intellij.openapi.j2ee.web.JspPosition;
import com.intellij.openapi.j2ee.web.ServletPosition;
import com.intellij.openapi.j2ee.web.WebApplication;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileAdapter;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.sun.jdi.ReferenceType;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class TomcatJspDebugSupport implements JspDebugSupport {
  private static final Logger LOG = Logger.getInstance("#com.intellij.j2ee.web.tomcat.TomcatJspDebugSupport");

  private Pattern myPattern;

  /**
   * The pattern is compiled case-insensitive and single-line, so `.` also matches line breaks and
   * a code block may span several lines. The lazy `(.*?)` before the end marker stops at the first
   * `// end` after each `// begin`.
   */
  private static final String PATTERN_TEXT = "\\/\\/\\s*begin\\s+\\[file=\"(.*?)\";from=\\((\\d+),(\\d+)\\);to=\\((\\d+),(\\d+)\\)\\][\\n\\r]*(.*?)[\\n\\r]*\\s*\\/\\/\\s*end";

  /**
   * Group numbers follow the order of the capturing parentheses in PATTERN_TEXT.
   */
  private static final int JSP_SOURCE_GROUP = 1;
  private static final int FROM_LINE_GROUP = 2;
  private static final int FROM_COLUMN_GROUP = 3;
  private static final int TO_LINE_GROUP = 4;
  private static final int TO_COLUMN_GROUP = 5;
  private static final int CODE_GROUP = 6;

  private final WebApplication myWebApp;
  private final String myGeneratedFilesPath;
  /**
   * Keys are qualified class names declared in a servlet source. Lookups test them as prefixes, so
   * nested classes whose names extend a key also resolve to the file.
   */
  private Map myClassToFileMap = new HashMap();
  /**
   * Each servlet line maps to at most one JSP line. A later mapping for the same servlet line
   * overwrites the earlier one.
   */
  private Map myServletToJspPositionMap = new HashMap();
  /**
   * Values are sets, because one JSP line can be reached from several servlet lines.
   */
  private Map myJspToServletPositionsMap = new HashMap();
  private VirtualFile myGeneratedFilesDirectory;
  private VirtualFileAdapter myFileListener;

  private static final ServletPosition[] EMPTY_SERVLET_POSITIONS_ARRAY = new ServletPosition[0];

  public TomcatJspDebugSupport(WebApplication webApp, String generatedFilePath) {
    myWebApp = webApp;
    myGeneratedFilesPath = generatedFilePath;
    try {
      PatternCompiler patternCompiler = new Perl5Compiler();
      myPattern = patternCompiler.compile(PATTERN_TEXT, Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.SINGLELINE_MASK);
    }
    catch (MalformedPatternException e) {
      // If compilation fails, the error is logged and myPattern stays null.
      LOG.error(e);
    }
  }

  public void processDebugSessionStarted() {
    final FileTypeManager typeManager = FileTypeManager.getInstance();
    // A write action is used because refreshing changes the virtual file system.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        final LocalFileSystem fs = LocalFileSystem.getInstance();
        myGeneratedFilesDirectory = fs.refreshAndFindFileByPath(myGeneratedFilesPath);
        if (myGeneratedFilesDirectory != null) {
          // Synchronous and recursive, so the whole tree is current before it is scanned.
          myGeneratedFilesDirectory.refresh(false, true);
          processDirectory(myGeneratedFilesDirectory, typeManager);
        }
      }
    });
    // Checked after the write action, because the directory is assigned inside it.
    LOG.assertTrue(myGeneratedFilesDirectory != null, "Cannot find " + myGeneratedFilesPath);
    // The listener is registered only after the first scan, and it keeps the maps current from
    // then on.
    myFileListener = new UpdateListener(this);
    VirtualFileManager.getInstance().addVirtualFileListener(myFileListener);
  }

  public void processDebugSessionFinished() {
    if (myFileListener != null) {
      VirtualFileManager.getInstance().removeVirtualFileListener(myFileListener);
      myFileListener = null;
    }
    myGeneratedFilesDirectory = null;
    myClassToFileMap.clear();
    myJspToServletPositionsMap.clear();
    myServletToJspPositionMap.clear();
  }

  /**
   * Refreshing here lets the listener see servlet sources Tomcat wrote just before the class
   * loaded. This relies on the directory found when the session started; without it nothing is
   * refreshed.
   */
  public void classPrepared(ReferenceType preparedClass) {
    if (myGeneratedFilesDirectory == null) {
      return;
    }
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        myGeneratedFilesDirectory.refresh(false, true);
      }
    });
  }

  /**
   * Recurses through subdirectories. Only Java-type files whose name without the extension ends in
   * "$jsp" (for example "index$jsp.java") are parsed here, while the listener accepts "$jsp"
   * anywhere in the full name.
   */
  private void processDirectory(VirtualFile dir, final FileTypeManager typeManager) {
    final VirtualFile[] children = dir.getChildren();
    for (int idx = 0; idx < children.length; idx++) {
      final VirtualFile child = children[idx];
      if (child.isDirectory()) {
        processDirectory(child, typeManager);
      }
      else if (FileType.JAVA.equals(typeManager.getFileTypeByFile(child))) {
        if (child.getNameWithoutExtension().endsWith("$jsp")) {
          parseGeneratedServlet(child);
        }
      }
    }
  }

  public String getJspGeneratedClassNamePattern() {
    return "org.apache.jsp.*";
  }

  /**
   * Matches any recorded class name as a prefix. Failing that, names under org.apache.jsp that
   * contain "$jsp" count as generated, so "org.apache.jsp.index$jsp" is accepted even before its
   * source is parsed.
   */
  public boolean isGeneratedFromJsp(final ReferenceType refType) {
    Set keys = myClassToFileMap.keySet();
    String name = refType.name();
    for (Iterator it = keys.iterator(); it.hasNext();) {
      final String qName = (String)it.next();
      if (name.startsWith(qName)) {
        return true;
      }
    }
    return name.startsWith("org.apache.jsp") && name.indexOf("$jsp") >= 0;
  }

  public ServletPosition[] jspToServletPositions(JspPosition jspPosition) {
    final Set set = (Set)myJspToServletPositionsMap.get(jspPosition);
    // Returns a new array each time, or the shared empty array when the JSP line has no mapping.
    return set != null ? ((ServletPosition[])set.toArray(new ServletPosition[set.size()])) : EMPTY_SERVLET_POSITIONS_ARRAY;
  }

  /**
   * The first recorded class name that prefixes className wins. Iteration follows HashMap order,
   * so with overlapping prefixes the chosen file is not fixed. The line number is not checked
   * against any mapping.
   */
  public ServletPosition findServletPosition(String className, int lineNumber) {
    VirtualFile servletFile = null;
    // check class to file map to determine whether this class represents generated servlet class
    for (Iterator it = myClassToFileMap.keySet().iterator(); it.hasNext();) {
      String name = (String)it.next();
      if (className.startsWith(name)) {
        servletFile = (VirtualFile)myClassToFileMap.get(name);
        break;
      }
    }
    if (servletFile == null) {
      // not a generated servlet
      return null;
    }
    return new ServletPosition(servletFile, lineNumber, className);
  }

  public JspPosition servletToJspPosition(ServletPosition servletPosition) {
    // Returns null when the servlet line was never mapped.
    return (JspPosition)myServletToJspPositionMap.get(servletPosition);
  }

  private void parseGeneratedServlet(final VirtualFile servletFile) {
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      public void run() {
        // Runs in a read action. The class names are recorded before the markers are parsed, so
        // the class lookups work even for a file with no markers.
        final JavaClassHelper javaClassHelper = JavaClassHelper.getInstance(myWebApp.getProject());
        final String[] classNames = javaClassHelper.getClassNames(servletFile);
        for (int idx = 0; idx < classNames.length; idx++) {
          myClassToFileMap.put(classNames[idx], servletFile);
        }

        final String servletText = javaClassHelper.getText(servletFile);
        // The Document only converts character offsets to line numbers.
        final Document document = EditorFactory.getInstance().createDocument(servletText);
        final PatternMatcherInput input = new PatternMatcherInput(servletText);

        final Perl5Matcher matcher = new Perl5Matcher();
        // Each successful contains() moves the input past the match, so the loop visits successive
        // begin/end blocks in order.
        while (matcher.contains(input, myPattern)) {
          final MatchResult match = matcher.getMatch();
          final VirtualFile jspFile = findFile(myWebApp, match.group(JSP_SOURCE_GROUP));
          if (jspFile == null) {
            // Blocks whose JSP path does not resolve under the web application root are skipped.
            continue;
          }
          final int startServletLine = document.getLineNumber(match.beginOffset(CODE_GROUP)) + 1;
          int startJspLine = Integer.parseInt(match.group(FROM_LINE_GROUP)) + 1;
          final int endJspLine = Integer.parseInt(match.group(TO_LINE_GROUP)) + 1;
          int servletLine = startServletLine;
          for (int jspLine = startJspLine; jspLine <= endJspLine; jspLine++) {
            // Lines with no enclosing class are not mapped, but servletLine still advances so the
            // pairing stays aligned.
            final String classQualifiedName = javaClassHelper.findClassName(
              servletFile, document.getLineStartOffset(servletLine), document.getLineEndOffset(servletLine)
            );
            if (classQualifiedName != null) {
              final JspPosition jspPosition = new JspPosition(jspFile, jspLine);
              final ServletPosition servletPosition = new ServletPosition(servletFile, servletLine, classQualifiedName);
              // Both directions are recorded so each lookup is a single map access.
              putMapping(servletPosition, jspPosition);
              putMapping(jspPosition, servletPosition);
            }
            servletLine++;
          }
        }
      }
    });
  }

  private void putMapping(ServletPosition servletPosition, JspPosition jspPosition) {
    myServletToJspPositionMap.put(servletPosition, jspPosition);
    if (LOG.isDebugEnabled()) {
      LOG.debug("MAP[servlet/jsp]: " + servletPosition + "->" + jspPosition);
    }
  }

  private void putMapping(JspPosition jspPosition, ServletPosition servletPosition) {
    // The set is created the first time this JSP line is seen.
    Set set = (Set)myJspToServletPositionsMap.get(jspPosition);
    if (set == null) {
      set = new HashSet();
      myJspToServletPositionsMap.put(jspPosition, set);
    }
    set.add(servletPosition);
    if (LOG.isDebugEnabled()) {
      LOG.debug("MAP[jsp/servlet]: " + jspPosition + "->" + servletPosition);
    }
  }

  /**
   * Works in two passes. The first pass removes this file's servlet lines through the iterator and
   * collects the JSP lines they pointed to. The second pass prunes only those JSP lines' sets.
   * Sets left empty stay as keys and yield an empty array. Class-name entries are not touched.
   */
  private void clearMappings(VirtualFile servletFile) {
    final Set jspPositionsToUpdate = new HashSet();
    // clear servlet -> jsp mappings
    Set set = myServletToJspPositionMap.keySet();
    for (Iterator it = set.iterator(); it.hasNext();) {
      ServletPosition servletPosition = (ServletPosition)it.next();
      if (servletFile.equals(servletPosition.getFile())) {
        jspPositionsToUpdate.add(myServletToJspPositionMap.get(servletPosition));
        it.remove();
      }
    }
    // clear jsp -> servlets mappings for obsolete jsps
    for (Iterator jspPositionIterator = jspPositionsToUpdate.iterator(); jspPositionIterator.hasNext();) {
      final JspPosition jspPosition = (JspPosition)jspPositionIterator.next();
      final Set servletPositions = (Set)myJspToServletPositionsMap.get(jspPosition);
      if (servletPositions != null) {
        for (Iterator iterator = servletPositions.iterator(); iterator.hasNext();) {
          final ServletPosition servletPosition = (ServletPosition)iterator.next();
          if (servletFile.equals(servletPosition.getFile())) {
            iterator.remove();
          }
        }
      }
    }
  }

  /**
   * Static class with an explicit back reference, so it can call the owner's private parsing and
   * clearing methods.
   */
  private static class UpdateListener extends VirtualFileAdapter {
    private final FileTypeManager myTypeManager;
    private final TomcatJspDebugSupport tomcatSupport;

    public UpdateListener(final TomcatJspDebugSupport tomcatSupport) {
      this.tomcatSupport = tomcatSupport;
      myTypeManager = FileTypeManager.getInstance();
    }

    public void fileCreated(VirtualFileEvent event) {
      final VirtualFile file = event.getFile();
      if (isGenerated(file)) {
        if (file.isDirectory()) {
          // A new directory is walked, because its servlet sources may come with it without
          // separate events.
          checkCreatedDir(file);
        }
        else if (isGeneratedServlet(file)) {
          tomcatSupport.parseGeneratedServlet(file);
        }
      }
    }

    public void fileDeleted(VirtualFileEvent event) {
      final VirtualFile file = event.getFile();
      if (isGenerated(file)) {
        if (isGeneratedServlet(file)) {
          tomcatSupport.clearMappings(file);
        }
      }
    }

    public void contentsChanged(VirtualFileEvent event) {
      final VirtualFile file = event.getFile();
      if (isGenerated(file)) {
        if (isGeneratedServlet(file)) {
          // The recompiled source replaces the old mappings of this file.
          tomcatSupport.clearMappings(file);
          tomcatSupport.parseGeneratedServlet(file);
        }
      }
    }

    private void checkCreatedDir(VirtualFile dir) {
      final VirtualFile[] children = dir.getChildren();
      for (int idx = 0; idx < children.length; idx++) {
        final VirtualFile child = children[idx];
        if (child.isDirectory()) {
          checkCreatedDir(child);
        }
        else if (isGeneratedServlet(child)) {
          tomcatSupport.parseGeneratedServlet(child);
        }
      }
    }

    private boolean isGenerated(VirtualFile file) {
      // The check is strict, so the directory itself does not count. After the session finishes,
      // the field is null and all events are ignored.
      return tomcatSupport.myGeneratedFilesDirectory != null && VfsUtil.isAncestor(tomcatSupport.myGeneratedFilesDirectory, file, true);
    }

    private boolean isGeneratedServlet(final VirtualFile file) {
      if (!FileType.JAVA.equals(myTypeManager.getFileTypeByFile(file))) {
        return false;
      }
      // Unlike processDirectory, "$jsp" may appear anywhere in the full name, extension included.
      return file.getName().indexOf("$jsp") >= 0;
    }
  }

  /**
   * Converts platform separators to '/' and drops one leading slash, so the marker path is
   * resolved relative to the web application root. For example, "\jsp\index.jsp" on Windows
   * becomes "jsp/index.jsp". Returns null when no such file exists.
   */
  private static VirtualFile findFile(final WebApplication webApp, String path) {
    path = path.replace(File.separatorChar, '/');
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    final VirtualFile rootDirectory = webApp.getRootDirectory();
    return rootDirectory.findFileByRelativePath(path);
  }

}
