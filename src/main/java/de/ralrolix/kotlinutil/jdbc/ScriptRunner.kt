/*
 * Runs a SQL script over a JDBC connection one command at a time: lines are read in order, blank
 * lines and lines starting with "--" are skipped, and the rest are gathered into a command until a
 * line ends with ";". All commands of one script share a single Statement, which is closed when
 * the script ends or fails, and any result set a command yields is printed as semicolon-separated
 * text to logWriter or standard output.
 */
package de.ralrolix.kotlinutil.jdbc

import java.io.IOException
import java.io.LineNumberReader
import java.io.PrintStream
import java.io.Reader
import java.io.StringReader
import java.sql.Connection
import java.sql.SQLException
import java.sql.Statement

class ScriptRunner(private val connection: Connection) {
    private val delimiter = ";"

    var logWriter: PrintStream? = null

    @Throws(IOException::class, SQLException::class)
    fun runScript(reader: Reader) = runScriptImpl(reader)

    @Throws(SQLException::class)
    fun runScript(sql: String) {
        try {
            runScript(StringReader(sql))
        } catch (e: IOException) {
            // The IOException is rethrown unchecked, so this overload declares only SQLException.
            throw RuntimeException(e)
        }
    }

    @Throws(IOException::class, SQLException::class)
    private fun runScriptImpl(reader: Reader) {
        val statement = connection.createStatement()
        try {
            val command = StringBuilder()
            LineNumberReader(reader).let { lineReader ->
                var line: String? = null
                // Assigns the next line and then tests it for end of input; text gathered after
                // the last delimiter is never executed.
                while (lineReader.readLine().also { line = it } != null) {
                    val trimmedLine = line!!.trim()
                    if (!(trimmedLine.startsWith("--") || trimmedLine.isEmpty())) {
                        // The delimiter is tested on the trimmed line but cut from the raw line at
                        // its last ";", so anything after it is dropped, e.g. "SELECT a" and "FROM
                        // t;" become "SELECT a FROM t".
                        if (trimmedLine.endsWith(delimiter)) {
                            val lastIndex = line!!.lastIndexOf(delimiter)
                            command.append(line!!.substring(0, lastIndex))
                            val commandAsString = command.toString()
                            if (logWriter != null) logWriter!!.println("Execute: $commandAsString")
                            statement.execute(commandAsString)
                            printResults(statement)
                            // Clears the buffer so the next command starts empty.
                            command.setLength(0)
                        } else {
                            // The added space keeps words from adjacent lines apart once they are
                            // joined.
                            command.append(line + " ")
                        }
                    }
                }
            }
        } finally {
            statement.close()
        }
    }

    @Throws(SQLException::class)
    private fun printResults(stmt: Statement) {
        // resultSet is null for update counts, so only queries print rows, to the log writer if set.
        val out = logWriter ?: System.out
        stmt.resultSet?.let { resultSet ->
            out.print("Results:\n")
            val metaData = resultSet.metaData
            val colCount = metaData.columnCount
            for (colIdx in 1..colCount) {
                out.print(metaData.getColumnLabel(colIdx) + ";")
            }
            out.print("\n")
            while (resultSet.next()) {
                for (colIdx in 1..colCount) {
                    out.print("${resultSet.getObject(colIdx)};")
                }
                out.print("\n")
            }
            // Only logWriter is flushed; output sent to System.out is not.
            logWriter?.flush()
        }
    }
}
