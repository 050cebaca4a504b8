/*
 * Produces the list of built-in track rows for a folder, asynchronously. If an info.json summary
 * exists in the folder it is parsed directly; otherwise every GPX file is parsed, progress is
 * reported, and the result is written back as info.json for next time. A summary that fails to
 * parse is deleted and the folder is rescanned. The key constants at the end are shared by the
 * writer in load and the reader in loadFromInfoFile.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.graphics.BitmapFactory
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.TaskProgress
import de.ralrolix.kotlinutil.appendingPathComponent
import de.ralrolix.kotlinutil.inputStreamOrNull
import de.ralrolix.kotlinutil.sibling
import de.ralrolix.kotlinutil.intOrNull
import de.ralrolix.kotlinutil.toJSONArray
import de.ralrolix.kotlinutil.mapObjects
import de.ralrolix.kotlinutil.jsonArray
import de.ralrolix.kotlinutil.gpx.ElevationProfile
import de.velviren.adfckarten.R
import java.io.File
import org.json.JSONObject

class BuiltinTracksFolder(val trackInfos: List<TrackRowInfo>)

/**
 * Factory named like the class; all work runs inside Future.async, and the Future's value is the
 * finished folder.
 */
fun BuiltinTracksFolder(context: Context, folder: File, taskProgress: TaskProgress): Future<BuiltinTracksFolder> {
    return Future.async {
        val infoJsonFile = folder.appendingPathComponent("info.json")
        if (!infoJsonFile.exists()) {
            return@async load(context, folder, taskProgress)
        }
        try {
            return@async loadFromInfoFile(context, infoJsonFile)
        } catch (e: Exception) {
            // file is defect
            infoJsonFile.delete()
            return@async load(context, folder, taskProgress)
        }
    }
}

private fun loadFromInfoFile(context: Context, infoJsonFile: File): BuiltinTracksFolder {
    val trackInfos = infoJsonFile.readText().toJSONArray()
        .mapObjects { trackInfoJson ->
            val filename = trackInfoJson.getString(keyFilename)
            // opt yields a non-String for missing keys or JSON null, so the cast turns both into
            // null.
            val name = trackInfoJson.opt(keyName) as? String
            val logoImageFilename = trackInfoJson.opt(keyLogoImageFileName) as? String
            val trackNumber = trackInfoJson.intOrNull(keyTrackNumber)
            // A stored logo filename wins; if that file cannot be opened the logo stays null and
            // the track number is not used as a fallback.
            val logoImage = if (logoImageFilename != null) {
                infoJsonFile.sibling(logoImageFilename).inputStreamOrNull()?.use { BitmapFactory.decodeStream(it) }
            } else {
                trackNumber?.let { TrackNumberImage(context, it).bitmap }
            }
            val krz = trackInfoJson.opt(keyKrz) as? String
            // Missing numbers default to 0, giving a 0 m distance and 0/0 elevation totals.
            val distanceM = trackInfoJson.optDouble(keyDistanceM, 0.0)
            val altDiffUpM = trackInfoJson.optInt(keyAltDiffUpM, 0)
            val altDiffDownM = trackInfoJson.optInt(keyAltDiffDownM, 0)
            val elevationTotals = ElevationProfile.Totals(altDiffUpM, altDiffDownM)

            // Only the bare filename is stored, so the GPX path is resolved next to info.json.
            val gpxFile = infoJsonFile.sibling(filename)

            TrackRowInfo(
                activeTrackId = gpxFile.absolutePath,
                gpxFile = gpxFile,
                name = name ?: "",
                logoImageFilename = logoImageFilename,
                trackNumber = trackNumber,
                logoImage = logoImage,
                krz = krz,
                distance = distanceM,
                elevationTotals = elevationTotals
            )
        }
    return BuiltinTracksFolder(trackInfos)
}

private fun load(context: Context, folder: File, taskProgress: TaskProgress): BuiltinTracksFolder {
    // A missing folder returns an empty list without writing info.json.
    if (!folder.exists())
        return BuiltinTracksFolder(emptyList())
    val gpxFiles = folder.listFiles()
        ?.filter { it.name.endsWith(".gpx", ignoreCase = true) }
        ?.sortedBy { it.name.lowercase() }
        ?: emptyList()
    val nFiles = gpxFiles.size
    val trackInfos = gpxFiles.mapIndexed { index, file ->
        val trackInfo = try {
            BuiltinTrack(context, file)
        } catch (e: Exception) {
            null
        }
        taskProgress.message = "${context.getString(R.string.track)} ${index + 1} ${context.getString(R.string.of)} ${nFiles}"
        // With 4 files, index 1 yields "2 of 4" with localized words and progress 0.5.
        taskProgress.progressValue = if (nFiles <= 0) null else (index + 1).toFloat() / nFiles
        return@mapIndexed trackInfo
    }.filterNotNull().map {
        TrackRowInfo(activeTrackId = it.gpxFile.absolutePath, gpxFile = it.gpxFile, name = it.track.name ?: "",
            logoImageFilename = it.logoImageFilename, trackNumber = it.trackNumber, logoImage = it.logoImage,
            krz = it.krz, distance = it.distance, elevationTotals = it.elevationProfile.totals
        )
    }
    // putOpt skips null values, so absent name, logo or track number leave no key; the reader then
    // gets null through opt.
    val infoJson = jsonArray(trackInfos) {
        JSONObject().apply {
            put(keyFilename, it.gpxFile.name)
            putOpt(keyName, it.name)
            putOpt(keyLogoImageFileName, it.logoImageFilename)
            putOpt(keyTrackNumber, it.trackNumber)
            // org.json's put with a null value removes the key, so a null krz is simply absent.
            put(keyKrz, it.krz)
            put(keyDistanceM, it.distance)
            put(keyAltDiffUpM, it.elevationTotals.up)
            put(keyAltDiffDownM, it.elevationTotals.down)
        }
    }
    // Overwrites any existing info.json with two-space-indented JSON.
    folder.appendingPathComponent("info.json").writeText(infoJson.toString(2))
    return BuiltinTracksFolder(trackInfos)
}

/**
 * Field names of each object in info.json; changing one breaks reading summaries written before
 * the change.
 */
val keyFilename = "filename"
val keyName = "name"
val keyLogoImageFileName = "logoImageFilename"
val keyTrackNumber = "trackNumber"
val keyKrz = "krz"
val keyDistanceM = "distanceM"
val keyAltDiffUpM = "altDiffUpM"
val keyAltDiffDownM = "altDiffDownM"
