package de.ralrolix.kotlinutil.gis

class GeoLocation(val latitude: Double, val longitude: Double)
