/*
 * Holds project-level metadata: the last map extent and position, the localized description and
 * the list of compatible platforms, all stored as XML elements. getPosition turns what was saved
 * back into a MapPosition, preferring a center point and scale over an extent. Description and
 * compatibility list are required elements when reading, while extent and position are optional.
 */
package com.zenvozo.cmprj;

import com.zenvozo.carrymap.sdk.map.MapState;
import com.zenvozo.cm_basic.MapPosition;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Metadata")
public class Metadata implements Serializable {

    private static final long serialVersionUID = 5787173873368596301L;

    @Element(name = "CurrentExtent", required = false)
    private Extent currentExtent;

    @Element(name = "CurrentPosition", required = false)
    private MapPackage.Position currentPosition;

    @Element(name = "Description")
    private Description description;

    @ElementList(name = "Compatibility")
    private ArrayList<Platform> platforms;

    public Metadata() {
    }

    public Metadata(Description description, ArrayList<Platform> platforms) {
        this.description = description;
        this.platforms = platforms;
    }

    public Description getDescription() {
        return description;
    }

    public MapPosition getPosition() {
        // A saved position wins over an extent; with neither stored the result is null and the
        // caller picks the initial view.
        if (currentPosition != null) {
            return new MapPosition.POINT(currentPosition.toGeoPoint(),
                    currentPosition.getPlanarScale());
        } else if (currentExtent != null) {
            return new MapPosition.ENVELOPE(currentExtent.toEnvelope(), null, false);
        } else return null;
    }

    public Extent getCurrentExtent() {
        return currentExtent;
    }

    public MapPackage.Position getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentMapState(MapState state) {
        // A null state leaves both values unchanged; otherwise the extent and the position are
        // both replaced from the same state.
        if (state != null) {
            currentExtent = new Extent(state.getFittedBounds());
            currentPosition = MapPackage.Position.Companion.create(state);
        }
    }

    public void setCurrentPosition(MapPackage.Position position) {
        currentPosition = position;
    }

    public ArrayList<Platform> getPlatforms() {
        return platforms;
    }

}
