package com.altatix.runner.toolchain

import java.security.MessageDigest

/**
 * Shared xcodebuild derivedDataPath convention.
 * The path is based on `$HOME` so the command can be committed without
 * embedding an absolute developer-specific location.
 */
internal object XcodeDerivedData {
    const val ROOT = "\$HOME/Library/Developer/Xcode/DerivedData"

    /**
     * Namespace the DerivedData by [base] (sanitized, see [safe]) plus a short hash of [key]
     * (see [hash]).
     */
    fun of(base: String, key: String): String = "$ROOT/wtfcode-${safe(base)}-${hash(key)}"

    /**
     * Make a value usable as a DerivedData folder-name component: every character outside
     * `[A-Za-z0-9._-]` becomes `_`.
     */
    private fun safe(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * Lowercase hex of the first 4 bytes of the SHA-256 of [path]: a short, fixed-size suffix.
     */
    private fun hash(path: String): String =
        MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
            .take(4) // 4 bytes = 8 hex chars
            .joinToString("") { "%02x".format(it) }
}
