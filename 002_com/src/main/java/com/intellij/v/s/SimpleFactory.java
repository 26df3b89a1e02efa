/*
 * Declares a package-private implementation of Factory that adds no members of its own.
 */
package com.intellij.v.s;

class SimpleFactory implements Factory {
}
