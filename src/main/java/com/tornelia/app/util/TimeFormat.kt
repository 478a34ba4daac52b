/*
 * Formats backend timestamps for display: an ISO-8601 time with an offset is moved to the device's
 * zone and cut to minutes.
 */
package com.tornelia.app.util

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val shown = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** ISO-8601 time from the backend as local "yyyy-MM-dd HH:mm"; text it can't parse is shown as it is. */
fun formatTime(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(shown)
}.getOrDefault(iso)
