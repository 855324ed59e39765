/*
 * Parses INI text into ordered sections of key-value maps in one pass, keeping track of the
 * current section and the last key so that an indented line can extend that key's value with a
 * newline. Keys are lower-cased; section names keep their case.
 */
package com.altatix.projectmodel.python

/** An INI file read as configparser reads it: keys lower-cased, indented lines continue a value. */
class PythonIni(val sections: Map<String, Map<String, String>>) {
    companion object {
        fun parse(text: String): PythonIni {
            val sections = LinkedHashMap<String, MutableMap<String, String>>()
            var section: MutableMap<String, String>? = null
            var key: String? = null
            for (line in text.lines()) {
                val trimmed = line.trim()
                when {
                    // Blank and comment lines leave key as it is, so a value can continue past
                    // them.
                    trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";") -> continue
                    // Only the last key is continued; an indented line with no current key is read
                    // as a header or a key.
                    line[0].isWhitespace() && section != null && key != null -> section[key] = section[key] + "\n" + trimmed
                    trimmed.startsWith("[") && trimmed.contains("]") -> {
                        // A repeated header merges into the earlier section's map.
                        section = sections.getOrPut(trimmed.substring(1, trimmed.lastIndexOf(']'))) { LinkedHashMap() }
                        key = null
                    }
                    else -> {
                        // Splits at the first = or :, so "a = b:c" gives key "a" and value "b:c";
                        // a line starting with = or found before any section is dropped and ends
                        // any continuation.
                        val at = trimmed.indexOfFirst { it == '=' || it == ':' }
                        key = null
                        if (section != null && at > 0) {
                            key = trimmed.substring(0, at).trim().lowercase()
                            section[key] = trimmed.substring(at + 1).trim()
                        }
                    }
                }
            }
            return PythonIni(sections)
        }
    }
}
