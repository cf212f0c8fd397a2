/*
 * Checks that SearchInteractor's dms mode turns degree-minute-second text into a point with
 * longitude in x and latitude in y. This holds for symbol and space-separated forms, for either
 * order and for leading hemisphere letters. A southern latitude gives a negative y, while a
 * latitude of 95 or plain text gives null.
 */
package com.zenvozo.cm_search

import com.zenvozo.cm_search.Search.UIData.SearchMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** X1 rests on this: the dms search mode reads what the coordinates bar shows, in either order. */
@RunWith(RobolectricTestRunner::class)
class SearchDmsModeTest {

    private val interactor = SearchInteractor(SearchInteractor.Accessory())

    private fun parse(text: String) = interactor.searchInteractorGetCoordinates(text, SearchMode.dms, null)

    @Test
    fun dmsTextBecomesWgs84Point() {
        // 55 + 7/60 + 24.42/3600 ≈ 55.12345, and the longitude below ≈ 37.61753.
        val lat = 55 + 7 / 60.0 + 24.42 / 3600
        val lon = 37 + 37 / 60.0 + 3.10 / 3600
        for (text in listOf("55°7'24.42\"N, 37°37'3.10\"E", "37°37'3.10\"E 55°7'24.42\"N", "55 7 24.42 N 37 37 3.1 E",
            "N55°7'24.42\" E37°37'3.10\"")) {
            val point = parse(text)!!
            assertEquals(text, lon, point.x, 1e-6)
            assertEquals(text, lat, point.y, 1e-6)
        }
        assertEquals(-lat, parse("55°7'24.42\"S 37°37'3.10\"W")!!.y, 1e-6)
        assertNull(parse("95°0'0\"N 10°0'0\"E"))
        assertNull(parse("Moscow"))
    }
}
