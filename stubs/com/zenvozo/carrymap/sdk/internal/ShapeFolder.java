// Part of the map engine stand-in: the engine workspace of a folder of shapefiles (ESRI .shp/.shx/.dbf with
// .prj and .cpg): writes a GeoPackage table as a shapefile and reads shapefiles back.
package com.zenvozo.carrymap.sdk.internal;


import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geometry.Geometry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class ShapeFolder {
    public final File dir;

    public ShapeFolder(File dir) {
        this.dir = dir;
    }

    // ---- writing

    /** Writes the rows the filter selects as <name>.shp/.shx/.dbf/.prj/.cpg; false when canceled. */
    public boolean write(GpkgTable table, String name, Filter filter, long cancel) {
        List<Field> columns = new ArrayList<>();
        for (Field f : table.fields) {
            if (f.getType() != Field.Type.GEOMETRY && f.getType() != Field.Type.BLOB && f.getType() != Field.Type.RASTER)
                columns.add(f);
        }
        List<Shape> shapes = new ArrayList<>();
        List<Object[]> records = new ArrayList<>();
        Filter all = filter == null ? new Filter() : filter;
        RowSet rows = table.query(all);
        try {
            for (Object[] values; (values = rows.next()) != null; ) {
                if (!Cancel.isContinue(cancel))
                    return false;
                Object[] record = new Object[columns.size()];
                Shape shape = null;
                for (int i = 0; i < values.length; i++) {
                    Field f = table.fields.get(i);
                    if (f.getType() == Field.Type.GEOMETRY && values[i] != null)
                        shape = Geometry.shapeOf((Geometry) values[i]);
                    int c = columns.indexOf(f);
                    if (c >= 0)
                        record[c] = values[i];
                }
                shapes.add(shape);
                records.add(record);
            }
        } finally {
            rows.close();
        }
        try {
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Can't create " + dir);
            writeShp(name, table.shapeType, table.hasZ || table.hasM, shapes);
            writeDbf(new File(dir, name + ".dbf"), columns, records);
            String wkt = table.crs == null ? null : table.crs.getWkt();
            if (wkt != null)
                Files.write(new File(dir, name + ".prj").toPath(), wkt.getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, name + ".cpg").toPath(), "UTF-8".getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int shpType(int shapeType, boolean z) {
        int t = shapeType == Shape.POINT ? 1 : shapeType == Shape.MULTIPOINT ? 8 : shapeType == Shape.POLYLINE ? 3
                : shapeType == Shape.POLYGON ? 5 : 0;
        return t != 0 && z ? t + 10 : t;
    }

    private void writeShp(String name, int shapeType, boolean z, List<Shape> shapes) throws IOException {
        int type = shpType(shapeType, z);
        List<byte[]> contents = new ArrayList<>();
        double[] box = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        double[] zr = {0, 0};
        for (Shape s : shapes) {
            contents.add(record(s, type, box, zr));
        }
        int length = 100;
        for (byte[] c : contents)
            length += 8 + c.length;
        ByteBuffer shp = ByteBuffer.allocate(length);
        ByteBuffer shx = ByteBuffer.allocate(100 + 8 * contents.size());
        header(shp, length, type, box, zr);
        header(shx, shx.capacity(), type, box, zr);
        int offset = 100;
        for (int i = 0; i < contents.size(); i++) {
            byte[] c = contents.get(i);
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(c.length / 2).put(c);
            shx.order(ByteOrder.BIG_ENDIAN).putInt(offset / 2).putInt(c.length / 2);
            offset += 8 + c.length;
        }
        Files.write(new File(dir, name + ".shp").toPath(), shp.array());
        Files.write(new File(dir, name + ".shx").toPath(), shx.array());
    }

    private static void header(ByteBuffer b, int length, int type, double[] box, double[] zr) {
        b.order(ByteOrder.BIG_ENDIAN).putInt(9994).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(length / 2);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
        for (double d : box)
            b.putDouble(Double.isNaN(d) ? 0 : d);
        b.putDouble(zr[0]).putDouble(zr[1]).putDouble(0).putDouble(0);
    }

    private static byte[] record(Shape s, int type, double[] box, double[] zr) {
        List<double[]> points = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        if (s != null) {
            for (ArrayList<double[]> part : s.type == Shape.POLYGON ? Shape.fromJts(s.toJts(), Shape.POLYGON, s.hasZ, s.hasM).parts : s.parts) {
                if (part.isEmpty())
                    continue;
                starts.add(points.size());
                points.addAll(part);
            }
        }
        if (points.isEmpty() || type == 0)
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
        boolean z = type > 10;
        int base = z ? type - 10 : type;
        double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        double zmin = Double.MAX_VALUE, zmax = -Double.MAX_VALUE;
        for (double[] p : points) {
            e[0] = Math.min(e[0], p[0]);
            e[1] = Math.min(e[1], p[1]);
            e[2] = Math.max(e[2], p[0]);
            e[3] = Math.max(e[3], p[1]);
            double pz = Double.isNaN(p[2]) ? 0 : p[2];
            zmin = Math.min(zmin, pz);
            zmax = Math.max(zmax, pz);
        }
        for (int i = 0; i < 4; i++)
            box[i] = Double.isNaN(box[i]) ? e[i] : i < 2 ? Math.min(box[i], e[i]) : Math.max(box[i], e[i]);
        zr[0] = Math.min(zr[0], zmin);
        zr[1] = Math.max(zr[1], zmax);
        ByteBuffer b = ByteBuffer.allocate(4 + 40 + 4 * starts.size() + 32 * points.size() + 64).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(type);
        if (base == 1) {
            double[] p = points.get(0);
            b.putDouble(p[0]).putDouble(p[1]);
            if (z)
                b.putDouble(Double.isNaN(p[2]) ? 0 : p[2]).putDouble(Double.isNaN(p[3]) ? -1e39 : p[3]);
        } else {
            b.putDouble(e[0]).putDouble(e[1]).putDouble(e[2]).putDouble(e[3]);
            if (base != 8)
                b.putInt(starts.size());
            b.putInt(points.size());
            if (base != 8)
                for (int start : starts)
                    b.putInt(start);
            for (double[] p : points)
                b.putDouble(p[0]).putDouble(p[1]);
            if (z) {
                b.putDouble(zmin).putDouble(zmax);
                for (double[] p : points)
                    b.putDouble(Double.isNaN(p[2]) ? 0 : p[2]);
                b.putDouble(0).putDouble(0);
                for (double[] p : points)
                    b.putDouble(Double.isNaN(p[3]) ? -1e39 : p[3]);
            }
        }
        byte[] out = new byte[b.position()];
        b.rewind();
        b.get(out);
        return out;
    }

    private static void writeDbf(File file, List<Field> columns, List<Object[]> records) throws IOException {
        int n = columns.size();
        char[] types = new char[n];
        int[] lengths = new int[n], decimals = new int[n];
        String[] names = new String[n];
        Set<String> used = new HashSet<>();
        for (int i = 0; i < n; i++) {
            Field f = columns.get(i);
            String base = f.getName().replaceAll("[^A-Za-z0-9_]", "_");
            String fieldName = base.substring(0, Math.min(10, base.length()));
            for (int k = 1; !used.add(fieldName.toUpperCase(Locale.ROOT)); k++)
                fieldName = base.substring(0, Math.min(10 - String.valueOf(k).length(), base.length())) + k;
            names[i] = fieldName;
            switch (f.getType()) {
                case OID:
                case SMALL_INTEGER:
                case INTEGER:
                case BIG_INTEGER:
                    types[i] = 'N';
                    lengths[i] = 18;
                    break;
                case SINGLE:
                case DOUBLE:
                    types[i] = 'N';
                    lengths[i] = 24;
                    decimals[i] = 15;
                    break;
                case BOOLEAN:
                    types[i] = 'L';
                    lengths[i] = 1;
                    break;
                case DATE:
                    types[i] = 'D';
                    lengths[i] = 8;
                    break;
                default:
                    types[i] = 'C';
                    int max = 1;
                    for (Object[] r : records)
                        if (r[i] != null)
                            max = Math.max(max, r[i].toString().getBytes(StandardCharsets.UTF_8).length);
                    lengths[i] = Math.min(254, max);
            }
        }
        int recordLength = 1;
        for (int l : lengths)
            recordLength += l;
        int headerLength = 32 + 32 * n + 1;
        ByteBuffer h = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN);
        Calendar now = new GregorianCalendar();
        h.put((byte) 3).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH)).putInt(records.size()).putShort((short) headerLength)
                .putShort((short) recordLength).put(new byte[20]);
        for (int i = 0; i < n; i++) {
            byte[] nm = new byte[11];
            byte[] src = names[i].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(src, 0, nm, 0, src.length);
            h.put(nm).put((byte) types[i]).put(new byte[4]).put((byte) lengths[i]).put((byte) decimals[i]).put(new byte[14]);
        }
        h.put((byte) 0x0D);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(h.array());
            ByteArrayOutputStream row = new ByteArrayOutputStream(recordLength);
            for (Object[] r : records) {
                row.reset();
                row.write(' ');
                for (int i = 0; i < n; i++) {
                    Object v = r[i];
                    String text;
                    if (v == null)
                        text = "";
                    else if (types[i] == 'L')
                        text = Boolean.TRUE.equals(v) ? "T" : "F";
                    else if (types[i] == 'D')
                        text = day.format(((Calendar) v).getTime());
                    else if (types[i] == 'N' && decimals[i] > 0)
                        text = String.format(Locale.US, "%.15f", ((Number) v).doubleValue());
                    else
                        text = v.toString();
                    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                    byte[] cell = new byte[lengths[i]];
                    java.util.Arrays.fill(cell, (byte) ' ');
                    int len = Math.min(bytes.length, cell.length);
                    if (types[i] == 'N')
                        System.arraycopy(bytes, 0, cell, cell.length - len, len);
                    else
                        System.arraycopy(bytes, 0, cell, 0, len);
                    row.write(cell);
                }
                row.writeTo(out);
            }
            out.write(0x1A);
        }
    }

    // ---- reading

    /** A shapefile read: its shapes, the fields and values of its .dbf, its reference (null when unknown). */
    public static final class Data {
        public final String name;
        public int shapeType = Shape.EMPTY;
        public boolean hasZ, hasM;
        public final List<Shape> shapes = new ArrayList<>();
        public final List<Field> fields = new ArrayList<>();
        public final List<Object[]> records = new ArrayList<>();
        public Crs crs;

        Data(String name) {
            this.name = name;
        }
    }

    /** Every .shp file under the folder. */
    public static List<File> find(File dir) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null)
            return result;
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory())
                result.addAll(find(f));
            else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".shp"))
                result.add(f);
        }
        return result;
    }

    private static File sibling(File shp, String ext) {
        String base = shp.getName().substring(0, shp.getName().length() - 4);
        File[] files = shp.getParentFile().listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().equalsIgnoreCase(base + ext))
                    return f;
        return null;
    }

    public static Data read(File shp) throws IOException {
        Data data = new Data(shp.getName().substring(0, shp.getName().length() - 4));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
        int type = b.order(ByteOrder.LITTLE_ENDIAN).getInt(32);
        int base = type % 10 == 0 && type != 0 ? 0 : type > 20 ? type - 20 : type > 10 ? type - 10 : type;
        data.shapeType = base == 1 ? Shape.POINT : base == 8 ? Shape.MULTIPOINT : base == 3 ? Shape.POLYLINE : base == 5 ? Shape.POLYGON : Shape.EMPTY;
        data.hasZ = type > 10 && type < 20;
        data.hasM = type > 10;
        int pos = 100;
        while (pos + 8 <= b.limit()) {
            int length = b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
            data.shapes.add(readShape(b, pos + 8, length, data));
            pos += 8 + length;
        }
        File prj = sibling(shp, ".prj");
        if (prj != null)
            data.crs = Crs.fromWkt(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.UTF_8));
        File dbf = sibling(shp, ".dbf");
        if (dbf != null) {
            File cpg = sibling(shp, ".cpg");
            Charset charset = StandardCharsets.UTF_8;
            if (cpg != null) {
                try {
                    charset = Charset.forName(new String(Files.readAllBytes(cpg.toPath()), StandardCharsets.US_ASCII).trim());
                } catch (RuntimeException ignored) {
                }
            }
            readDbf(Files.readAllBytes(dbf.toPath()), charset, data);
        }
        return data;
    }

    private static Shape readShape(ByteBuffer b, int at, int length, Data data) {
        b.order(ByteOrder.LITTLE_ENDIAN);
        Shape s = new Shape(data.shapeType, data.hasZ, data.hasM);
        int type = length >= 4 ? b.getInt(at) : 0;
        if (type == 0)
            return s;
        int base = type > 20 ? type - 20 : type > 10 ? type - 10 : type;
        boolean z = type > 10 && type < 20, m = type > 10;
        if (base == 1) {
            double pz = z ? b.getDouble(at + 20) : Double.NaN;
            double pm = m && length >= (z ? 36 : 28) ? b.getDouble(at + (z ? 28 : 20)) : Double.NaN;
            ArrayList<double[]> part = new ArrayList<>();
            part.add(new double[]{b.getDouble(at + 4), b.getDouble(at + 12), pz, pm < -1e38 ? Double.NaN : pm});
            s.parts.add(part);
            return s;
        }
        int numParts = base == 8 ? 1 : b.getInt(at + 36);
        int numPoints = b.getInt(at + (base == 8 ? 36 : 40));
        int partsAt = at + 44, pointsAt = base == 8 ? at + 40 : partsAt + 4 * numParts;
        int zAt = pointsAt + 16 * numPoints + 16, mAt = (z ? zAt + 8 * numPoints + 16 : zAt);
        boolean hasMValues = m && mAt + 8 * numPoints <= at + length;
        for (int p = 0; p < numParts; p++) {
            int from = base == 8 ? 0 : b.getInt(partsAt + 4 * p);
            int to = base == 8 || p == numParts - 1 ? numPoints : b.getInt(partsAt + 4 * (p + 1));
            ArrayList<double[]> part = new ArrayList<>();
            for (int i = from; i < to; i++) {
                double pm = hasMValues ? b.getDouble(mAt + 8 * i) : Double.NaN;
                part.add(new double[]{b.getDouble(pointsAt + 16 * i), b.getDouble(pointsAt + 16 * i + 8),
                        z ? b.getDouble(zAt + 8 * i) : Double.NaN, pm < -1e38 ? Double.NaN : pm});
            }
            s.parts.add(part);
        }
        return s;
    }

    private static void readDbf(byte[] bytes, Charset charset, Data data) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int count = b.getInt(4), headerLength = b.getShort(8) & 0xffff, recordLength = b.getShort(10) & 0xffff;
        List<Character> types = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        for (int at = 32; at + 32 <= headerLength && bytes[at] != 0x0D; at += 32) {
            int end = at;
            while (end < at + 11 && bytes[end] != 0)
                end++;
            String name = new String(bytes, at, end - at, StandardCharsets.ISO_8859_1).trim();
            char t = (char) bytes[at + 11];
            int len = bytes[at + 16] & 0xff, dec = bytes[at + 17] & 0xff;
            Field.Type type = t == 'N' || t == 'F' ? (dec > 0 ? Field.Type.DOUBLE : len > 9 ? Field.Type.BIG_INTEGER : Field.Type.INTEGER)
                    : t == 'L' ? Field.Type.BOOLEAN : t == 'D' ? Field.Type.DATE : Field.Type.STRING;
            Field f = new Field(name, type);
            if (type == Field.Type.STRING)
                f.setValueLength(len);
            data.fields.add(f);
            types.add(t);
            lengths.add(len);
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int r = 0; r < count; r++) {
            int at = headerLength + r * recordLength;
            if (at + recordLength > bytes.length)
                break;
            Object[] record = new Object[data.fields.size()];
            int p = at + 1;
            for (int i = 0; i < record.length; i++) {
                String text = new String(bytes, p, lengths.get(i), charset).trim();
                p += lengths.get(i);
                if (text.isEmpty() || text.startsWith("*"))
                    continue;
                try {
                    switch (data.fields.get(i).getType()) {
                        case DOUBLE:
                            record[i] = Double.parseDouble(text);
                            break;
                        case BIG_INTEGER:
                            record[i] = (long) Double.parseDouble(text);
                            break;
                        case INTEGER:
                            record[i] = (int) Double.parseDouble(text);
                            break;
                        case BOOLEAN:
                            record[i] = "TtYy".indexOf(text.charAt(0)) >= 0;
                            break;
                        case DATE:
                            Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                            c.setTime(day.parse(text));
                            record[i] = c;
                            break;
                        default:
                            record[i] = text;
                    }
                } catch (Exception ignored) {
                }
            }
            data.records.add(record);
        }
    }
}
