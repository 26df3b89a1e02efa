package com.intellij.cwm.plugin.toolbar

import com.intellij.ide.BrowserUtil

internal object CreatePermissionsCombobox2 : () -> Unit {
  private val url = decodeString("", 78, intArrayOf(74, 49, 55, 112, 93, 118, 28))

  override fun invoke() {
    BrowserUtil.browse(url)
  }
}

// The string is stored XOR-encoded and decoded once when the object is loaded.
private fun decodeString(encoded: String, seed: Int, keys: IntArray): String =
  String(CharArray(encoded.length) { i -> (encoded[i].code xor (seed xor keys[i % keys.size])).toChar() }).intern()
