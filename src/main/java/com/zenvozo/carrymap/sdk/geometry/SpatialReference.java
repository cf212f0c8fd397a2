package com.zenvozo.carrymap.sdk.geometry;

import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.io.StreamSerialize;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**<br>
 * SpatialReference defines how the coordinate system of a geometric<br>
 * space is determined and the spatial resolution of geographic <br>
 * features. Namely, it determines the units and geodetic datum of<br>
 * the coordinate system. There are several alternative ways to define <br>
 * a spatial reference. These are the well-known ID, PROJ4, and the <br>
 * well-known text(WKT) definition. Both the ID and PROJ4 are unique<br>
 * strings that are commonly used to define spatial references. WKT <br>
 * defines the spatial reference as a collection of properties that<br>
 * define the various parameters of the spatial reference such as <br>
 * its units, datum, etc.<p>
 */
public final class SpatialReference extends StreamSerialize implements Serializable {

    /** Create by definition string <br>   
     * 创建用定义字符<br>   
     * Create by the type <br>   
     * 创建得到的类型号 
     */
    public enum Type {
        // proj 4 text definition
        // proj 4 文档定义
        PROJ4,
        // The standard for defining spatial references in WKT
        // 空间参照系定义WKT
        WKT,
        // An ESRI format for defining spatial reference
        // ESRI的定义空间参照系格式
        ESRI,
    }

    private static final long serialVersionUID = 7275420515115659624L;

    private boolean isUnknown;

    /**
     * handle方式进行的构造
     * @param handle 标志
     */
    public SpatialReference(long handle) {
        // Handle 0 makes an unknown reference with no native object.
        setHandle(handle);
    }

    /**
     * ID 方式进行构造
     * @param value 值
     */
    public SpatialReference(int value) {
        long handle = Native.SpatialReferenceCreateID(value);
        setHandle(handle);
    }

    /**
     * 构造，后面的是 Type
     * 通过 Type 的值确定空间参照系
     * @param text 字符
     * @param type 类型
     */
    public SpatialReference(String text, Type type) {
        // A null type throws NullPointerException here. If the native call returns 0, the
        // reference becomes unknown.
        switch (type) {
        case PROJ4:
            long handle = Native.SpatialReferenceCreate(text);
            setHandle(handle);
            break;
        case WKT:
            handle = Native.SpatialReferenceFromWkt(text);
            setHandle(handle);
            break;
        case ESRI:
            // Create from an ESRI string of type 
            //新建ESRI的字符类型
            handle = Native.SpatialReferenceFromEsri(text, 0);
            setHandle(handle);
            break;
        }
    }

    /**
     * 获取 handle
     */
    public long getHandle() {
        // Reports 0 while unknown, whatever the base class still holds.
        return isUnknown ? 0 : super.getHandle();
    }

    /**
     * 设置 handle
     * @param handle 标志
     */
    protected void setHandle(long handle) {
        // A 0 handle only sets the unknown flag and never reaches the base class, so getHandle
        // then reports 0.
        if (handle == 0) { // 空间参照系未知
            isUnknown = true;
        } else {
            super.setHandle(handle);
            isUnknown = false;
        }
    }

    /**
     * 返回空间参照系是否为空
     * @return 空为真
     */
    public boolean isUnknown() {
        return isUnknown;
    }

    /**
     * 判断空间参照系是否为投影类型
     * @return 投影或未知为真
     */
    public boolean isProjection() {
        // An unknown reference counts as projected.
        return isUnknown || Native.SpatialReferenceIsProjection(getHandle());
    }

    /**
     * 返回PROJ4字符串
     * @return 若空间参照系为空，则返回空
     */
    public String getProjection() {
        if (isUnknown)
            return null;
        return Native.SpatialReferenceGetProjectionString(getHandle());
    }

    /**
     * 空间参照系ID
     * @return 空为 0
     */
    public int getWkId() {
        if (isUnknown)
            return 0;
        return Native.SpatialReferenceGetWKID(getHandle());
    }

    /**
     * 获得WKT类型的空间参考系
     * @return 返回空值为空空间参照系
     */
    public String getWkt() {
        if (isUnknown)
            return null;
        return Native.SpatialReferenceGetWkt(getHandle());
    }

    /**
     * 获得ESRI类型的空间参照系
     * @return 空则返回null
     */
    public String getEsri() {
        if (isUnknown)
            return null;

        return Native.SpatialReferenceGetEsri(getHandle());
    }

    /**
     * 获得空间参照系的名字
     * @return 空为 null
     */
    public String getName() {
        if (isUnknown)
            return null;
        return Native.SpatialReferenceGetName(getHandle());
    }

    /**
     * 获取空间参照系的测量单位
     * @return 枚举类型 UNKNOWN 为空，如果不是 使用方法返回
     */
    public UnitConverter.LinearUnits getUnits() {
        if (isUnknown) {
            return UnitConverter.LinearUnits.UNKNOWN;
        }

        // The native value indexes LinearUnits.values(), so the enum order must match the native
        // numbering.
        return UnitConverter.LinearUnits.values()[Native.SpatialReferenceGetUnits(getHandle())];
    }

    /**
     * 投影函数
     * @param points xy值的Double指针
     * @param targetReference 空间参照系
     * @return 返回Double类型的值
     */
    public double[] project(double[] points, SpatialReference targetReference) {
        // If either reference is unknown, returns the same array instance unprojected. A null
        // target throws NullPointerException.
        if (isUnknown || targetReference.isUnknown)
            return points;
        return Native.SpatialReferenceProjectArray(getHandle(), points, targetReference.getHandle(), 0L);
    }

    /**
     * 投影点
     * 点和目标空间参照系用来设置空间的类型
     * @param point 点
     * @param targetReference 目标空间参照系
     * @return 返回Double类型的值
     */
    public static double[] project(GeoPoint point, SpatialReference targetReference) {
        SpatialReference sourceReference = point.getSpatialReference();
        if (sourceReference == null || sourceReference.isUnknown || 
                targetReference == null || targetReference.isUnknown) {
            // Coordinates come back unchanged when either reference is missing or unknown.
            return new double[] {point.x, point.y};
        }

        return Native.SpatialReferenceProject(sourceReference.getHandle(), point.x, point.y, targetReference.getHandle(), 0L);
    }

    /**
     * 投影范围 <br>
     * 范围和目标空间参照系用来预设投影操作空间类型
     * @param envelope 范围
     * @param targetReference 目标空间参照系
     * @return 返回Double类类型的值，数组保存的 xyxy 的值
     */
    public static double[] project(Envelope envelope, SpatialReference targetReference) {
        SpatialReference sourceReference = envelope.getSpatialReference();

        // Unlike the point overload, a null source or target reference throws NullPointerException
        // here. Unchanged output keeps the order xmin, ymin, xmax, ymax.
        if (envelope.isEmpty() || sourceReference.isUnknown || 
                targetReference.isUnknown) {
            return new double[] {envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax()};
        }

        return Native.SpatialReferenceProjectEnvelope(sourceReference.getHandle(), envelope.getXMin(),
                envelope.getYMin(), envelope.getXMax(), envelope.getYMax(), targetReference.getHandle(), 0L);
    }

    /**
     * 投影几何 <br>
     * 几何和目标空间参照系用来预设投影操作空间类型
     * @param geometry 几何
     * @param targetReference 目标空间参考系
     */
    static void project(Geometry geometry, SpatialReference targetReference) {
        SpatialReference sourceReference = geometry.getSpatialReference();
        if (sourceReference == null || sourceReference.isUnknown || 
                targetReference == null || targetReference.isUnknown) {
            // Projection happens in place on the geometry; this branch leaves it untouched.
            return;
        }

        Native.SpatialReferenceProjectGeometry(sourceReference.getHandle(), geometry.getHandle(),
                targetReference.getHandle(), 0L);
    }

    /**
     * 写入对象
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // 空间参照系为空
        if (isUnknown) {
            // Only the default fields are written, so the reader sees isUnknown true and stops
            // there.
            stream.defaultWriteObject();
        } else {
            write(stream);
        }
    }

    /**
     * 读取对象
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        // Default fields come first and the native definition follows when known. This must stay
        // in step with writeObject.
        stream.defaultReadObject(); //非空则从流中创建空间参照系
        if (!isUnknown) {
            // Rebuilds the native object from the rest of the stream.
            setHandle(Native.SpatialReferenceCreateStream(new FullReadStream(stream)));
        }
    }

    //toString 方法
    public String toString() {
        if (isUnknown) {
            return "unknown";
        }
        String projection = getProjection();
        // Falls back to the WKID when no PROJ4 string is available.
        return projection == null ? String.valueOf(getWkId()) : projection;
    }

    protected void onDispose() {
        // An unknown reference has no native object to release.
        if (!isUnknown) {
            super.onDispose();
        }
    }

    /**
     * 返回未知空间参考系
     * @return 未知返回
     */
    public static SpatialReference unknown() {
        // Handle 0 produces an unknown reference.
        return new SpatialReference(0L);
    }

    /**
     * 返回84年标准的空间参考系
     * @return WGS84 空间参考系
     */
    public static SpatialReference wgs84() {
        long handle = Native.SpatialReferenceGetWgs84();
        return new SpatialReference(handle);
    }

}
