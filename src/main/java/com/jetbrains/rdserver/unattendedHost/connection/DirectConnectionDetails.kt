package com.jetbrains.rdserver.unattendedHost.connection

/** Where a client connects to the host directly ([address]: host and port), and the token it presents. */
data class DirectConnectionDetails(val address: Pair<String, Int>, val token: String)
