// Stand-in for the host (scientific tables plug-in): called members only.
package com.intellij.scientific.tables.api

enum class DSTableDataType { PANDAS_DATAFRAME, NUMPY_ARRAY, POLARS_DATAFRAME, KOTLIN_DATAFRAME, EXTERNAL }
