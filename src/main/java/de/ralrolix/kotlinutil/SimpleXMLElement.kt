package de.ralrolix.kotlinutil

class SimpleXMLElement(
    var elementName: String,
    var attributes: MutableMap<String, String> = mutableMapOf(),
    var text: String = ""
) {

    constructor(elementName: String, text: String) :
        this(elementName, mutableMapOf(), text)

    /**
     * The empty companion lets extensions such as parse be declared on SimpleXMLElement.Companion.
     */
    companion object;

    var parentElement: SimpleXMLElement? = null
    var childElements: MutableList<SimpleXMLElement> = mutableListOf()

    fun child(name: String): SimpleXMLElement? {
        // Returns the first matching child in document order, or null.
        return childElements.firstOrNull { it.elementName == name }
    }

    fun children(name: String): List<SimpleXMLElement> {
        return childElements.filter { it.elementName == name }
    }

    fun textTrimmed(): String = text.trim()

    /**
     * Parses the raw text, so surrounding whitespace makes this return null.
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

    /**
     * Exceptions thrown by parse are passed through.
     */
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
     * Deep copy of attributes and children; the copy and all copied children keep parentElement
     * null.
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
