package com.zenvozo.carrymap.gps.badelf;

import java.util.HashMap;
import java.util.Map;

/**
 * An encapsulation of the class to parse the NMEA sentences which come from
 * the device.
 */
public class Parser {
    /**
     * Reused across parse calls on the same instance, so fields not set by a sentence keep their
     * earlier values.
     */
    private GPSPosition position;

    /**
     * An encapsulation of GPSPosition for each line of data received from
     * the device.
     */
    public class GPSPosition {
        public float time      = 0;
        public float lat       = 0;
        public float lon       = 0;
        public boolean fixed   = false;
        public int quality     = 0;
        public float dir       = 0;
        public float altitude  = 0;
        public float velocity  = 0;

        /**
         * Only GGA sets quality, and quality 0 means no fix, so fixed stays false until a GGA with
         * quality above 0 arrives.
         */
        public void updatefix() {
            fixed = quality > 0;
        }

        @Override
        public String toString() {
            return String.format("POSITION: lat: %f, lon: %f, time: %f, " +
                                         "Q: %d, dir: %f, alt: %f, vel: %f", lat, lon, time, quality, dir, altitude, velocity);
        }
    }

    /**
     * An interface that each of the classes which extend it will implement to
     * parse a specific type of sentence.
     */
    interface SentenceParser {
        /**
         * data[0] is the sentence type without the '$', so NMEA field n is data[n].
         */
        void parse(String[] data, GPSPosition position);
    }

    /**
     * Maps latitude values from the ddmm.mmmm notation in NMEA to decimal degrees
     */
    private static float Latitude2Decimal(String lat, String nanoo) {
        // Example: "4807.038","N" gives mmm 7.038, deg 0.1173, dddd 4800, and 4800/100 = 48 by int
        // division, so 48.1173. Input without '.' or empty throws, and the caller catches it.
        int decPoint = lat.indexOf('.');
        float mmm = Float.parseFloat(lat.substring(decPoint - 2));
        float deg = Float.parseFloat(lat.substring(decPoint - 2)) / 60;
        int dddd = (int) (Float.parseFloat(lat) - mmm);
        deg += dddd / 100;
        if (nanoo.startsWith("S")) {
            deg = -deg;
        }
        return deg;
    }

    /**
     * Maps longitude values from the dddmm.mmmm notation in NMEA to decimal degrees
     */
    private static float Longitude2Decimal(String lon, String neewo) {
        // Example: "01131.000","E" gives 31/60 = 0.5167 plus 1100/100 = 11, so 11.5167. "W"
        // negates the result.
        int decPoint = lon.indexOf('.');
        float mmm = Float.parseFloat(lon.substring(decPoint - 2));
        float deg = Float.parseFloat(lon.substring(decPoint - 2)) / 60;
        int dddd = (int) (Float.parseFloat(lon) - mmm);
        deg += dddd / 100;
        if (neewo.startsWith("W")) {
            deg = -deg;
        }
        return deg;
    }

    /**
     * A class to parse GPGGA sentences ($GPGGA)
     */
    class GPGGA implements SentenceParser {
        /**
         * A failing field stops the update partway: fields assigned before it keep the new values,
         * later ones keep the old.
         */
        @Override
        public void parse(String[] data, GPSPosition position) {
            position.quality = Integer.parseInt(data[6]);
            position.time = Float.parseFloat(data[1]);
            position.lat = Latitude2Decimal(data[2], data[3]);
            position.lon = Longitude2Decimal(data[4], data[5]);
            position.altitude = Float.parseFloat(data[9]);
        }
    }

    /**
     * A class to parse GPGLL sentences ($GPGLL)
     */
    class GPGGL implements SentenceParser {
        @Override
        public void parse(String[] data, GPSPosition position) {
            position.lat = Latitude2Decimal(data[1], data[2]);
            position.lon = Longitude2Decimal(data[3], data[4]);
            position.time = Float.parseFloat(data[5]);
        }
    }

    /**
     * A class to parse PGRMZ sentences ($PGRMZ)
     */
    class GPRMZ implements SentenceParser {
        @Override
        public void parse(String[] data, GPSPosition position) {
            position.altitude = Float.parseFloat(data[1]);
        }
    }

    /**
     * A class to parse GPRMC sentences ($GPRMC)
     */
    class GPRMC implements SentenceParser {
        /**
         * Field 2 (status) is not read, so a void RMC still overwrites position, speed and course.
         */
        @Override
        public void parse(String[] data, GPSPosition position) {
            position.time = Float.parseFloat(data[1]);
            position.lat = Latitude2Decimal(data[3], data[4]);
            position.lon = Longitude2Decimal(data[5], data[6]);
            position.velocity = Float.parseFloat(data[7]);
            position.dir = Float.parseFloat(data[8]);
        }
    }

    /**
     * A class to parse GPVTG sentences ($GPVTG)
     */
    class GPVTG implements SentenceParser {
        @Override
        public void parse(String[] data, GPSPosition position) {
            position.dir = Float.parseFloat(data[1]);
        }
    }

    /**
     * A smart dictionary object to map strings to the parser which can be used
     * to deal with them.
     */
    private static final Map<String, SentenceParser> sentenceParsers = new HashMap<>();

    public Parser() {
        position = new GPSPosition();

        sentenceParsers.put("GPGGA", new GPGGA());
        sentenceParsers.put("GPGLL", new GPGGL());
        sentenceParsers.put("GPRMC", new GPRMC());
        sentenceParsers.put("PGRMZ", new GPRMZ());
        sentenceParsers.put("GPVTG", new GPVTG());
    }

    /**
     * Build GPSPosition object from NMEA sentence
     * @param line  NMEA sentence
     * @return      GPSPosition object of given sentence
     */
    public GPSPosition parse(String line) {
        // Lines not starting with '$' leave position untouched and return it as is.
        if (line.startsWith("$")) {
            String[] data = line.substring(1).split(",");
            String sentenceType = data[0];

            if (sentenceParsers.containsKey(sentenceType)) {
                try {
                    // Empty fields, which appear when the device has no fix, make parseFloat
                    // throw; the exception is swallowed and the line skipped.
                    sentenceParsers.get(sentenceType).parse(data, position);
                } catch (Exception e) {
                    // BAD LINE of DATA
                }
            }
            // Runs for every '$' line, including unknown sentence types.
            position.updatefix();
        }
        return position;
    }
}
