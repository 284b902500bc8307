/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.intellij.j2ee.web.tomcat;

class TomcatIntegration$1 {
}
