package com.zenvozo.cm_wear_service

/** Собирает строки сообщения, исключив пустые, и соединив разделителем */
fun joinNonEmpty(separator: String, vararg strings: String): String =
    strings.filter { it.isNotEmpty() }.joinToString(separator)
