/*
 * Declares an empty class with a backtick-quoted name and no members.
 */
package com.zenvozo.carrymap.controls

class `DEImageSource$SVG$$ExternalSyntheticBackport0`
