package de.ralrolix.kotlinutil

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

private val saxParserFactory = SAXParserFactory.newInstance()

fun SimpleXMLElement.Companion.parse(inputStream: InputStream): SimpleXMLElement {
    val inputSource = InputSource(inputStream)
    val saxHandler = SAXHandler()
    // A new parser is created per call; only the factory is shared.
    val saxParser = saxParserFactory.newSAXParser()
    saxParser.xmlReader.setFeature("http://xml.org/sax/features/validation", false)
    // do not resolve external entities
    saxParser.xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false)
    saxParser.xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    // With no error handler, recoverable errors are ignored and fatal ones throw
    // SAXParseException.
    saxParser.xmlReader.errorHandler = null
    saxParser.xmlReader.contentHandler = saxHandler
    try {
        saxParser.xmlReader.parse(inputSource)
    } catch(e: SAXParseException) {
        throw SimpleXMLElement.InvalidXMLException(e)
    }
    // Set by the handler at the first start tag, which any successfully parsed document has.
    return saxHandler.rootElement
}

fun SimpleXMLElement.Companion.parse(file: File): SimpleXMLElement {
    return FileInputStream(file).use { inputStream ->
        this.parse(inputStream)
    }
}

fun SimpleXMLElement.writeDocument(toOutputStream: OutputStream) {
    val stream = OutputStreamWriter(toOutputStream, Charsets.UTF_8)
    // Closing the writer also closes the caller's stream.
    stream.use {
        // The declared encoding must match the writer's UTF-8 charset.
        it.write("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""")
        it.write("\n")
        writeXML(it)
    }
}

fun SimpleXMLElement.writeDocument(toFile: File) {
    // Creates or truncates the file; writeDocument closes the stream.
    val outputStream = FileOutputStream(toFile)
    this.writeDocument(outputStream)
}

private fun SimpleXMLElement.writeXML(xml: Writer, indent: String = "") {
    xml.append(indent)
    // Element and attribute names are written unescaped, so they must already be valid XML names.
    xml.append("<$elementName")

    for ((key, value) in attributes) {
        xml.append(" $key=\"")
        xml.appendXMLEscaped(value)
        xml.append("\"")
    }

    if (text.isEmpty() && childElements.isEmpty()) {
        // no text, no children -> empty tag
        xml.append(" />")
    } else if (childElements.isNotEmpty()) {
        // with children, ignore text
        xml.append(">\n")
        for (child in childElements) {
            // Each nesting level adds two spaces of indentation.
            child.writeXML(xml, "  $indent")
            xml.append('\n')
        }
        xml.append(indent)
        xml.append("</$elementName>")
    } else {
        // with text
        xml.append('>')
        xml.appendXMLEscaped(text)
        xml.append("</$elementName>")
    }
}

/**
 * Escapes all five predefined entities, so the result is valid inside double-quoted attributes and
 * in text.
 */
private fun Writer.appendXMLEscaped(string: String) {
    for (c in string) {
        when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '\'' -> append("&apos;")
            '"' -> append("&quot;")
            else -> append(c)
        }
    }
}
