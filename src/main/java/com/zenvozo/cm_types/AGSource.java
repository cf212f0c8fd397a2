/*
 * Holds the pointer URL and type of an ArcGIS source and lazily creates the AGS client used to
 * reach it. It also provides static factories for the rendering, tile conversion and cache
 * settings that AGItem uses when building layers.
 */
package com.zenvozo.cm_types;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl;
import com.zenvozo.carrymap.sdk.map.renderer.TileServiceRenderingParameters;
import com.zenvozo.carrymap.sdk.map.service.ToTileServiceParameters;
import com.zenvozo.carrymap.sdk.services.ags.AGS;
import com.zenvozo.web_utils.exception.ConnectionException;
import com.zenvozo.web_utils.exception.RequestException;
import com.zenvozo.web_utils.util.WebUtils;

public class AGSource extends SourceImpl {

    private static final long serialVersionUID = -1221067434742140584L;

    /**
     * Transient, so a deserialised source starts without a client and getAGS creates a fresh one;
     * reset clears it the same way.
     */
    private transient AGS ags;

    public AGSource(String uri, String type) {
        super(uri, type);
    }

    /**
     * Synchronized so that concurrent callers share one client instead of each creating their own.
     */
    public synchronized AGS getAGS() {
        if (ags == null)
            ags = new AGS(getPointer());
        return ags;
    }

    @Override
    public String getName() {
        int lastIndex;
        // Directory pointers use the last path segment and other types use the one before it, with
        // underscores turned into spaces. Example: ".../services/World_Imagery/MapServer" gives
        // "World Imagery".
        if ("directory".equals(getType()))
            lastIndex = 1;
        else
            lastIndex = 2;

        String[] parts = getPointer().split("/");
        return parts[parts.length - lastIndex].replace("_" , " ");
    }

    public void connect() throws Exception {
        AGS ags = getAGS();

        // An existing connection is reused. If a new attempt fails, the exception type shows
        // whether the device was online (RequestException) or offline (ConnectionException).
        if (!(ags.isConnect() || ags.connect())) {
            if (WebUtils.isOnline(ADE.getContext())) {
                throw new RequestException();
            } else {
                throw new ConnectionException();
            }
        }
    }

    @Override
    public void reset() {
        ags = null;
    }

    public Bitmap getAGSThumbnail(int measuredWidth, int measuredHeight) throws InterruptedException {
        return getAGS().getPreview(measuredWidth, measuredHeight);
    }

    public static ToTileServiceParameters createToTileParameters() {
        // Starts from the library defaults and overrides only dpi, tile size and compression.
        ToTileServiceParameters toTileParameters = ToTileServiceParameters.getDefaultParameters();
        toTileParameters.setDpi(96);
        toTileParameters.setTileSize(1024);
        toTileParameters.setCompress(true);

        return toTileParameters;
    }

    public static TileServiceRenderingParameters createTileRenderingParameters() {
        TileServiceRenderingParameters renderingParameters = new TileServiceRenderingParameters();
        renderingParameters.setReleaseBackground(false);
        renderingParameters.setRequestBackground(true);

        return renderingParameters;
    }

    public static int createCacheParameters() {
        return 86400;
    }

}
