/*
 * Holds the main and import activity classes, and shared must be assigned before it is first read.
 */
package com.zenvozo.cm_wear_service

class CMWear(val mainActivityClazz: Class<*>, val importActivityClazz: Class<*>) {

    companion object {
        lateinit var shared: CMWear
    }
}
