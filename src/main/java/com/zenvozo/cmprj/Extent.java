/*
 * Stores a map envelope as plain XML attributes, with its spatial reference kept as a well-known
 * id and an optional projection string. It turns back into an Envelope when the project is opened.
 */
package com.zenvozo.cmprj;

import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Extent")
public class Extent implements Serializable {

    private static final long serialVersionUID = 5424027077089516732L;

    @Attribute
    private double xMin;

    @Attribute
    private double yMin;

    @Attribute
    private double xMax;

    @Attribute
    private double yMax;

    @Attribute(required = false)
    private String projection;

    @Attribute
    private int wkId;

    public Extent() {
    }

    public Extent(Envelope envelope) {
        this.xMin = envelope.getXMin();
        this.yMin = envelope.getYMin();
        this.xMax = envelope.getXMax();
        this.yMax = envelope.getYMax();

        // Both the id and the projection are copied, so that toEnvelope can use the projection
        // when the id is zero.
        SpatialReference reference = envelope.getSpatialReference();
        this.projection = reference.getProjection();
        this.wkId = reference.getWkId();
    }

    public double getXMin() {
        return xMin;
    }

    public double getYMin() {
        return yMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMax() {
        return yMax;
    }

    public String getProjection() {
        return projection;
    }

    public int getWkId() {
        return wkId;
    }

    public Envelope toEnvelope() {
        SpatialReference reference;
        // A non-zero id wins. With id 0 the projection string is read as PROJ4, and when neither
        // is present the reference is unknown.
        if (wkId != 0) {
            reference = new SpatialReference(wkId);
        } else {
            reference = (projection != null)
                    ? new SpatialReference(projection, SpatialReference.Type.PROJ4)
                    : SpatialReference.unknown();
        }

        return new Envelope(xMin, yMin, xMax, yMax, reference);
    }
}
