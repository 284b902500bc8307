package com.intellij.openapi.vfs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. Remembers what each refresh
 * saw, so the next one can tell the listeners what changed on disk since.
 */
public class VirtualFileManager {
  private static final VirtualFileManager ourInstance = new VirtualFileManager();
  private final List myListeners = new ArrayList();
  /** Path of each file seen below a refreshed folder, to its last modification time and length. */
  private final Map mySeen = new HashMap();

  public static VirtualFileManager getInstance() {
    return ourInstance;
  }

  public synchronized void addVirtualFileListener(VirtualFileAdapter listener) {
    myListeners.add(listener);
  }

  public synchronized void removeVirtualFileListener(VirtualFileAdapter listener) {
    myListeners.remove(listener);
  }

  /**
   * A newly created or deleted folder yields one event for the folder and one for each file below
   * it here, while the IDE's virtual file system reports such a folder as a single event for the
   * folder itself.
   */
  synchronized void refresh(File root) {
    final String prefix = root.getPath() + File.separator;
    final Map before = new TreeMap();
    for (Iterator it = mySeen.entrySet().iterator(); it.hasNext();) {
      final Map.Entry entry = (Map.Entry)it.next();
      if (((String)entry.getKey()).startsWith(prefix)) {
        before.put(entry.getKey(), entry.getValue());
        it.remove();
      }
    }
    final Map now = new TreeMap();
    scan(root, now);
    mySeen.putAll(now);

    final List listeners = new ArrayList(myListeners);
    for (Iterator it = now.keySet().iterator(); it.hasNext();) {
      final String path = (String)it.next();
      final Object stamp = before.remove(path);
      if (stamp == null) {
        fire(listeners, path, 0);
      }
      else if (!stamp.equals(now.get(path))) {
        fire(listeners, path, 1);
      }
    }
    for (Iterator it = before.keySet().iterator(); it.hasNext();) {
      fire(listeners, (String)it.next(), 2);
    }
  }

  private static void scan(File dir, Map stamps) {
    final File[] files = dir.listFiles();
    for (int idx = 0; files != null && idx < files.length; idx++) {
      final File file = files[idx];
      stamps.put(file.getPath(), file.isDirectory() ? "dir" : file.lastModified() + ":" + file.length());
      scan(file, stamps);
    }
  }

  /** kind: 0 created, 1 contents changed, 2 deleted. */
  private static void fire(List listeners, String path, int kind) {
    final VirtualFileEvent event = new VirtualFileEvent(new VirtualFile(new File(path)));
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      final VirtualFileAdapter listener = (VirtualFileAdapter)it.next();
      if (kind == 0) {
        listener.fileCreated(event);
      }
      else if (kind == 1) {
        listener.contentsChanged(event);
      }
      else {
        listener.fileDeleted(event);
      }
    }
  }
}
