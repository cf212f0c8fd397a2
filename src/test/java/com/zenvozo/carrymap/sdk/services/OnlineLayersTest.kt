/*
 * Runs a JDK HttpServer on loopback with canned ArcGIS MapServer JSON and WMS capabilities, and
 * points the service and layer classes at its address. The server is started before each test and
 * stopped after it, so every test gets a fresh port.
 */
package com.zenvozo.carrymap.sdk.services

import com.sun.net.httpserver.HttpServer
import com.zenvozo.carrymap.sdk.services.ags.image.AGSImageMapLayer
import com.zenvozo.carrymap.sdk.services.ags.image.AGSImageService
import com.zenvozo.carrymap.sdk.services.ags.tile.AGSTileService
import com.zenvozo.carrymap.sdk.services.wms.WMSImageMapLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

/** Online layers (job C2) open from the server at the address they are given; a dynamic ArcGIS service is no tile service. */
@RunWith(RobolectricTestRunner::class)
class OnlineLayersTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun start() {
        // Port 0 lets the system pick a free port. A backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // singleFusedMapCache false marks the service as dynamic, which the tile service is
        // expected to reject.
        answer("/arcgis/rest/services/Roads/MapServer", """{"mapName":"Roads","singleFusedMapCache":false,
            "spatialReference":{"wkid":3857},"fullExtent":{"xmin":0,"ymin":0,"xmax":1000,"ymax":1000},
            "layers":[{"id":0,"name":"Highways"}]}""")
        answer("/wms", """<WMS_Capabilities version="1.3.0"><Service><Title>Relief</Title></Service><Capability>
            <Layer><Title>All</Title><CRS>EPSG:3857</CRS><Layer><Name>relief</Name></Layer></Layer></Capability>
            </WMS_Capabilities>""")
        server.start()
        // The base address is read only after start, from the port the server actually bound.
        base = "http://${server.address.hostString}:${server.address.port}"
    }

    /**
     * HttpServer contexts match by path prefix, so sub-paths and query strings under this path get
     * the same body, always with status 200 and an exact length.
     */
    private fun answer(path: String, body: String) = server.createContext(path) { exchange ->
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun dynamicArcGisServiceOpensAsAnImageLayer() {
        val url = "$base/arcgis/rest/services/Roads/MapServer"
        // The same URL must fail as a tile service and succeed as an image service.
        assertFalse(AGSTileService(url).connect())
        assertTrue(AGSImageService(url).connect())
        val layer = AGSImageMapLayer(url, null, null, 0)
        assertTrue(layer.load())
        // The layer name comes from mapName, and the sub-layer list comes from the layers array.
        assertEquals("Roads", layer.name)
        assertEquals(listOf("Highways"), layer.layers.map { it.name })
    }

    @Test
    fun wmsLayerTakesTheServiceTitle() {
        val layer = WMSImageMapLayer("$base/wms")
        assertTrue(layer.load())
        assertEquals("Relief", layer.name)
        // No context covers /nothing, so the JDK server answers 404 and the load must fail.
        assertFalse(WMSImageMapLayer("$base/nothing").load())
    }
}
