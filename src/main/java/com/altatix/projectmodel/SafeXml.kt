/*
 * Parses XML from project files with DTDs, external entities and XInclude turned off. Any parse
 * error yields null instead of an exception or stderr output. elements then lists the parsed
 * document's elements by tag.
 */
package com.altatix.projectmodel

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

/** XML from project files, read without DTDs or external entities. */
object SafeXml {
    /** The document of [text], or null when it is not well-formed or declares a DTD. */
    fun parse(text: String): Document? = try {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Any DOCTYPE makes parsing fail, so such a file gives null.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        val builder = factory.newDocumentBuilder()
        // The default handler prints every error to stderr; a bad file is only a null here.
        builder.setErrorHandler(object : ErrorHandler {
            override fun warning(exception: SAXParseException) {}
            // Non-fatal errors are rethrown too, so they also end in null.
            override fun error(exception: SAXParseException) = throw exception
            override fun fatalError(exception: SAXParseException) = throw exception
        })
        builder.parse(InputSource(StringReader(text)))
    } catch (_: Exception) {
        null
    }

    /** Every element named [tag] in [document], in document order. */
    fun elements(document: Document, tag: String): List<Element> {
        val nodes = document.getElementsByTagName(tag)
        // getElementsByTagName returns elements only; the cast is a typed filter.
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }
}
