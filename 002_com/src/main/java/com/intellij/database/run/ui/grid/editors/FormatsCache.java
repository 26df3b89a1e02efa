package com.intellij.database.run.ui.grid.editors;

/** The formats that cell editors parse and print values with, kept between uses. */
public class FormatsCache {
}
