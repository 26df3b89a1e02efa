package com.intellij.v.s;

/**
 * The factory type that {@link SimpleFactory} implements; it declares no members.
 */
interface Factory {
}
