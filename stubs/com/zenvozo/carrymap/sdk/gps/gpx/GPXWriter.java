// Stand-in for the map engine's GPXWriter: writes a GPX 1.1 file (XmlSerializer); dispose closes what is
// open and the file.
package com.zenvozo.carrymap.sdk.gps.gpx;

import android.util.Xml;

import com.zenvozo.carrymap.sdk.gps.GPSMetadata;
import com.zenvozo.carrymap.sdk.gps.GPSPoint;
import com.zenvozo.carrymap.sdk.gps.GPSWayPoint;
import com.zenvozo.carrymap.sdk.gps.GPSWriter;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.Locale;
import java.util.TimeZone;

public class GPXWriter extends GPSWriter {
    private static final String NS = "http://www.topografix.com/GPX/1/1";
    private final OutputStream out;
    private final XmlSerializer xml = Xml.newSerializer();
    private final Deque<String> open = new ArrayDeque<>();

    public GPXWriter(String path, String creator) throws IOException {
        out = new FileOutputStream(path);
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("", NS);
        start("gpx");
        xml.attribute(null, "version", "1.1");
        xml.attribute(null, "creator", creator == null ? "" : creator);
    }

    private void start(String tag) throws IOException {
        xml.startTag(NS, tag);
        open.push(tag);
    }

    private void text(String tag, String value) throws IOException {
        if (value == null || value.isEmpty())
            return;
        xml.startTag(NS, tag);
        xml.text(value);
        xml.endTag(NS, tag);
    }

    private static String time(Calendar date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date.getTime());
    }

    private void point(String tag, GPSPoint point, GPSMetadata metadata) throws IOException {
        xml.startTag(NS, tag);
        xml.attribute(null, "lat", String.valueOf(point.getLatitude()));
        xml.attribute(null, "lon", String.valueOf(point.getLongitude()));
        if (!Double.isNaN(point.getElevation()))
            text("ele", String.valueOf(point.getElevation()));
        Calendar date = point.getDate() != null ? point.getDate() : metadata == null ? null : metadata.getDate();
        if (date != null)
            text("time", time(date));
        if (metadata != null) {
            text("name", metadata.getName());
            text("desc", metadata.getDescrption());
        }
        xml.endTag(NS, tag);
    }

    @Override
    public void beginTrack() {
        try {
            start("trk");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void beginTrackSegment() {
        try {
            start("trkseg");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void endElement() {
        try {
            if (open.size() > 1)
                xml.endTag(NS, open.pop());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeMetadata(GPSMetadata metadata) {
        try {
            if ("trk".equals(open.peek())) {
                text("name", metadata.getName());
                text("desc", metadata.getDescrption());
            } else {
                xml.startTag(NS, "metadata");
                text("name", metadata.getName());
                text("desc", metadata.getDescrption());
                if (metadata.getDate() != null)
                    text("time", time(metadata.getDate()));
                xml.endTag(NS, "metadata");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writePoint(GPSPoint point) {
        try {
            point("trkpt", point, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeWayPoint(GPSWayPoint wayPoint) {
        try {
            point("wpt", wayPoint.getPoint(), wayPoint.getMetadata());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void onDispose() {
        try {
            while (!open.isEmpty())
                xml.endTag(NS, open.pop());
            xml.endDocument();
            xml.flush();
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        super.onDispose();
    }
}
