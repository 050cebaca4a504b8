/*
 * Represents an XML element as a mutable tree node with a name, an attribute map, text and ordered
 * children, and reads and writes whole documents. Parsing feeds the SAX parser's events into
 * SAXHandler, which builds the tree and links each child to its parent. Writing walks the tree
 * recursively, adds two spaces of indentation per level and escapes attribute values and text.
 * Accessors look up the first or all children by name and convert text or attributes to numbers,
 * returning null instead of throwing on bad input.
 */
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

class SimpleXMLElement(
    var elementName: String,
    var attributes: MutableMap<String, String> = mutableMapOf(),
    var text: String = ""
) {

    constructor(elementName: String, text: String) :
        this(elementName, mutableMapOf(), text)

    companion object;

    var parentElement: SimpleXMLElement? = null
    var childElements: MutableList<SimpleXMLElement> = mutableListOf()

    fun child(name: String): SimpleXMLElement? {
        return childElements.firstOrNull { it.elementName == name }
    }

    fun children(name: String): List<SimpleXMLElement> {
        return childElements.filter { it.elementName == name }
    }

    fun textTrimmed(): String = text.trim()

    /**
     * Text is parsed as it stands, so a value padded with whitespace yields null, and so does an
     * empty text.
     */
    fun intValue(): Int? = try {
        text.toInt()
    } catch (e: NumberFormatException) {
        null
    }

    fun doubleValue(): Double? {
        return try {
            text.toDouble()
        } catch (e: NumberFormatException) {
            null
        }
    }

    fun <T> value(parse: (String) -> T): T = parse(text)

    fun attribute(key: String): String? {
        return attributes[key]
    }

    fun doubleAttribute(key: String): Double? {
        return try {
            attributes[key]?.toDouble()
        } catch (e: NumberFormatException) {
            null
        }
    }

    fun intAttribute(key: String): Int? {
        return try {
            attributes[key]?.toInt()
        } catch (e: java.lang.NumberFormatException) {
            null
        }
    }

    /**
     * Deep copy: the attribute map is a new HashMap and each child is copied recursively, so edits
     * to the copy do not reach the original. Because the map is a HashMap, attribute order on
     * writing may differ from the original.
     */
    fun copy(): SimpleXMLElement {
        val copy = SimpleXMLElement(
            elementName,
            attributes = HashMap(attributes)
        )
        copy.text = text
        copy.childElements = childElements.map { it.copy() }.toMutableList()
        return copy
    }

    class InvalidXMLException(cause: Throwable) : Exception("Invalid XML", cause)
}

private val saxParserFactory = SAXParserFactory.newInstance()

fun SimpleXMLElement.Companion.parse(inputStream: InputStream): SimpleXMLElement {
    val inputSource = InputSource(inputStream)
    val saxHandler = SAXHandler()
    val saxParser = saxParserFactory.newSAXParser()
    // Disables DTD validation before parsing. The reader is set up fresh on each call because a
    // new parser is created from the shared factory.
    saxParser.xmlReader.setFeature("http://xml.org/sax/features/validation", false)
    // do not resolve external entities
    saxParser.xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false)
    saxParser.xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    saxParser.xmlReader.errorHandler = null
    saxParser.xmlReader.contentHandler = saxHandler
    try {
        saxParser.xmlReader.parse(inputSource)
    } catch(e: SAXParseException) {
        throw SimpleXMLElement.InvalidXMLException(e)
    }
    return saxHandler.rootElement
}

fun SimpleXMLElement.Companion.parse(file: File): SimpleXMLElement {
    return FileInputStream(file).use { inputStream ->
        this.parse(inputStream)
    }
}

fun SimpleXMLElement.writeDocument(toOutputStream: OutputStream) {
    val stream = OutputStreamWriter(toOutputStream, Charsets.UTF_8)
    // Closing the writer also closes the given stream, so the caller cannot write to it
    // afterwards.
    stream.use {
        it.write("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""")
        it.write("\n")
        writeXML(it)
    }
}

fun SimpleXMLElement.writeDocument(toFile: File) {
    val outputStream = FileOutputStream(toFile)
    this.writeDocument(outputStream)
}

private fun SimpleXMLElement.writeXML(xml: Writer, indent: String = "") {
    xml.append(indent)
    xml.append("<$elementName")

    for ((key, value) in attributes) {
        xml.append(" $key=\"")
        xml.appendXMLEscaped(value)
        xml.append("\"")
    }

    // There are three cases: no content writes a self-closing tag, any children suppress the
    // element's own text, and otherwise the text is written inline. E.g. <a><b/></a> at depth zero
    // prints "<a>", then "  <b />" on its own line, then "</a>".
    if (text.isEmpty() && childElements.isEmpty()) {
        // no text, no children -> empty tag
        xml.append(" />")
    } else if (childElements.isNotEmpty()) {
        // with children, ignore text
        xml.append(">\n")
        for (child in childElements) {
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
