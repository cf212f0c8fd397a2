/*
 * Describes a WMS service by its URL under the fixed type "WMS_ITEM". Its name stays null until
 * buildSource() connects to the service.
 */
package com.zenvozo.cm_types

import com.zenvozo.ade.core.ADE
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl
import com.zenvozo.carrymap.sdk.services.wms.WMSImageService
import com.zenvozo.web_utils.exception.ConnectionException
import com.zenvozo.web_utils.exception.RequestException
import com.zenvozo.web_utils.util.WebUtils

class WMSSource (url:String) : SourceImpl(url, "WMS_ITEM") {
    companion object {
        private const val serialVersionUID = -1221067434742140584L
    }

    var description: String? = null
    var serviceName: String? = null

    @Throws(Exception::class)
    fun buildSource() {
        val service = WMSImageService()
        // If the connection fails, this throws ConnectionException when the device is offline and
        // RequestException otherwise, and serviceName is left unchanged.
        if (!service.connect(pointer)) {
            if (!WebUtils.isOnline(ADE.getContext())){
                throw ConnectionException()
            } else{
                throw RequestException()
            }
        }
        serviceName = service.name
    }

    override fun getName(): String? {
        return serviceName
    }
}
