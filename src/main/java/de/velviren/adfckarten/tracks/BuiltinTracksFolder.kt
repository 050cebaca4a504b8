package de.velviren.adfckarten.tracks

/**
 * Rows keep the order in which they were scanned or cached.
 */
class BuiltinTracksFolder(val trackInfos: List<TrackRowInfo>)
