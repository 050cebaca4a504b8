/*
 * Splits text into search words and tests whether query words match an item by prefix. Text is
 * first put in NFD form, so accented letters split into a base letter and combining marks. Every
 * character with code 128 or above is then dropped. Letters and digits are lowercased and build up
 * words, and any other ASCII character ends a word.
 */
package de.ralrolix.androidutilkotlin

import java.text.Normalizer

class TextSearchIndex<T>(val items: Item<T>) {

    class Item<T>(text: String, val value: T) {
        val words: List<String> = searchWords(text)

        /**
         * Every query word must be a prefix of at least one stored word, ignoring case. An empty
         * query list matches any item.
         */
        fun matches(lowercasedWords: List<String>): Boolean {
            lowercasedWords.forEach { word ->
                if (!words.any { it.startsWith(word, ignoreCase = true) }) return false
            }
            return true
        }
    }

    companion object {
        fun searchWords(text: String): List<String> {
            // special case: blank text yields no words
            if (text.trim().isEmpty())
                return listOf()

            // search is case insensitive and ignoring diacritics
            val normalized = Normalizer.normalize(text, Normalizer.Form.NFD)

            val words = mutableListOf<String>()
            val word = StringBuilder()

            fun storeWord() {
                if (word.isNotEmpty()) {
                    words += word.toString()
                    word.clear()
                }
            }

            // create words
            for (ch in normalized) {
                // Skipped characters do not end a word: "Café au-lait" becomes ["cafe", "au",
                // "lait"], and "Straße" becomes ["strae"].
                if (ch.code < 128 /* ignore diacritics */) {

                    if (ch.isLetterOrDigit())
                        word.append(ch.lowercaseChar())
                    else
                        storeWord()
                }
            }
            storeWord()
            return words
        }
    }
}
