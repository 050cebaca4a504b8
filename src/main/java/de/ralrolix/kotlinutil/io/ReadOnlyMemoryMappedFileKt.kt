package de.ralrolix.kotlinutil.io
