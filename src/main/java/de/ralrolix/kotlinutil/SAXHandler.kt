package de.ralrolix.kotlinutil

import org.xml.sax.Attributes
import org.xml.sax.ext.DefaultHandler2

/**
 * Builds a SimpleXMLElement tree from SAX events using qName, since a parser that is not
 * namespace-aware may pass an empty localName.
 */
internal class SAXHandler : DefaultHandler2() {

    lateinit var rootElement: SimpleXMLElement
    var currentElement : SimpleXMLElement? = null
    val currentText = StringBuilder()

    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        attributes: Attributes
    ) {
        // Text read so far belongs to the open parent, not to the new child.
        currentElement?.let { it.text += currentText }
        currentText.clear()
        val newElement = SimpleXMLElement(qName)
        newElement.parentElement = currentElement

        for (i in 0 until attributes.length) {
            newElement.attributes[attributes.getQName(i)] = attributes.getValue(i)
        }

        // The first element seen, with no open parent, becomes the root.
        currentElement?.let {
            it.childElements.add(newElement)
        } ?: run {
            rootElement = newElement
        }
        currentElement = newElement
    }

    override fun endElement(
        uri: String,
        localName: String,
        qName: String
    ) {
        currentElement?.let { it.text += currentText }
        currentText.clear()
        currentElement = currentElement?.parentElement
    }

    override fun characters(
        ch: CharArray,
        start: Int,
        length: Int
    ) {
        // SAX may split one text run over several calls, so the pieces are appended until the next
        // start or end tag.
        currentText.appendRange(ch, start, start + length)
    }
}
