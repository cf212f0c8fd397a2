/*
 * Restores a project from an unpacked package directory. unpackImpl reads the package JSON, builds
 * a ProjectSource, moves the marks file into the project directory, and writes the project
 * workspace as XML with custom transformers for platform IDs and locales.
 */
package com.zenvozo.cmprj

import com.zenvozo.ade.core.ADE
import com.zenvozo.cm_basic.ShareException
import com.google.gson.GsonBuilder
import java.io.File
import java.util.Locale
import org.simpleframework.xml.core.Persister
import org.simpleframework.xml.stream.Format
import org.simpleframework.xml.transform.RegistryMatcher

class MapPackageImport {

    companion object {

        @Throws(Exception::class)
        fun unpackImpl(dir: File): ProjectSource {
            // Only the first .json file that listFiles returns is used, and listing order is not
            // specified.
            val jsonFile = dir.listFiles()?.firstOrNull { it.extension == "json" }
                ?: throw ShareException.FAIL("json not found")
            val mapPackage = GsonBuilder().create()
                .fromJson(jsonFile.readText(), MapPackage::class.java)

            val source = ProjectSource.createFromPackage(mapPackage, dir)

            val rootDir = source.file?.parentFile
                ?: throw ShareException.FAIL("wrong project directory")
            rootDir.mkdirs()

            // Only the first mark source is moved. Its path must resolve to somewhere inside dir,
            // and it is renamed, not copied, to a fixed name in the project directory.
            mapPackage.sources.firstOrNull { it.type == MapPackage.SourceType.mark }?.let { mark ->
                val pathFrom = File(dir, mark.src)
                if (!pathFrom.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    throw ShareException.FAIL("wrong marks file path")
                }
                val pathTo = File(rootDir, ".graphic_notes.gpkg")
                if(!pathFrom.renameTo(pathTo)){
                    throw ShareException.FAIL("cannot move marks file")
                }
            }

            val registryMatcher = RegistryMatcher().apply {
                bind(Platform.ID::class.java, Platform.IDTransformer())
                bind(Locale::class.java, Description.LocaleTransformer())
            }
            val strategy = Format(ADE.getString(R.string.format_xml_ver_one_utf))
            Persister(registryMatcher, strategy).write(source.workspace, source.file)

            return source
        }

    }
}
