package com.intellij.openapi.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in of the host IDE's API: only what the Tomcat plug-in calls. Lines count from 0 and end
 * with "\n" or "\r\n".
 */
public class Document {
  private final String myText;
  /** Offset at which each line starts. */
  private final int[] myLineStarts;

  public Document(String text) {
    myText = text;
    final List starts = new ArrayList();
    starts.add(new Integer(0));
    for (int idx = text.indexOf('\n'); idx >= 0; idx = text.indexOf('\n', idx + 1)) {
      starts.add(new Integer(idx + 1));
    }
    myLineStarts = new int[starts.size()];
    for (int idx = 0; idx < myLineStarts.length; idx++) {
      myLineStarts[idx] = ((Integer)starts.get(idx)).intValue();
    }
  }

  public int getLineNumber(int offset) {
    final int idx = Arrays.binarySearch(myLineStarts, offset);
    return idx >= 0 ? idx : -idx - 2;
  }

  public int getLineStartOffset(int line) {
    return myLineStarts[line];
  }

  /** The offset before the line's separator. */
  public int getLineEndOffset(int line) {
    if (line + 1 == myLineStarts.length) {
      return myText.length();
    }
    final int end = myLineStarts[line + 1] - 1;
    return end > myLineStarts[line] && myText.charAt(end - 1) == '\r' ? end - 1 : end;
  }
}
