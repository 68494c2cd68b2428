/*
 * Serializable image descriptor whose five string fields round-trip through comma-joined text.
 * toString writes the id, owner, resource name, description and type in that order, and the String
 * constructor and valueOf split such text back. The static NameItem groups give classify ids 1 to
 * 3 for vehicle pictures and 4 to 6 for station pictures, and CLASSIFY_ALL lists all six.
 */
package com.norsato.chezhang.sns;

import com.norsato.tern.NameItem;
import com.norsato.tern.util.Misc;

import java.io.Serializable;

public class ImageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String IMAGE_TYPE = "image_type";

    private String m_ImageId;
    private String m_Owner;
    private String m_ResourceName;
    private String m_ImageDescr;
    private String m_Type;

    /**
     * 车辆
     */
    public static NameItem VEHICLE_CLASSIFY_FACADE = new NameItem("外观", 1);
    public static NameItem VEHICLE_CLASSIFY_INSIDE = new NameItem("车内", 2);
    public static NameItem VEHICLE_CLASSIFY_NEAR = new NameItem("周边", 3);
    public static NameItem[] VEHICLE_CLASSIFY_ALL = new NameItem[] { VEHICLE_CLASSIFY_FACADE,
            VEHICLE_CLASSIFY_INSIDE, VEHICLE_CLASSIFY_NEAR };

    /**
     * 车站
     */
    public static NameItem STATION_CLASSIFY_INSIDE = new NameItem("站内", 4);
    public static NameItem STATION_CLASSIFY_VEHIClE = new NameItem("车辆", 5);
    public static NameItem STATION_CLASSIFY_NEAR = new NameItem("周边", 6);
    public static NameItem[] STATION_CLASSIFY_ALL = new NameItem[] { STATION_CLASSIFY_INSIDE,
            STATION_CLASSIFY_VEHIClE, STATION_CLASSIFY_NEAR };

    public static NameItem[] CLASSIFY_ALL = new NameItem[] { VEHICLE_CLASSIFY_FACADE,
            VEHICLE_CLASSIFY_INSIDE, VEHICLE_CLASSIFY_NEAR, STATION_CLASSIFY_INSIDE,
            STATION_CLASSIFY_VEHIClE, STATION_CLASSIFY_NEAR };

    /**
     * 图片信息
     * 
     * @param stringValue string
     */
    public ImageInfo(String stringValue) {
        // Fields are filled only when the split yields exactly five parts. A comma inside the
        // description gives six parts. String.split also drops trailing empty strings, so
        // "a,b,c,d," gives four. In both cases every field stays null.
        String[] values = stringValue.split(",");
        if (5 == values.length) {
            m_ImageId = values[0];
            m_Owner = values[1];
            m_ResourceName = values[2];
            m_ImageDescr = values[3];
            m_Type = values[4];
        }
    }

    /**
     * Leaves all fields null for the setters to fill.
     */
    public ImageInfo() {
    }

    /**
     * 获取
     * 
     * @return - return the resoureName.
     */
    public String getResourceName() {
        return m_ResourceName;
    }

    /**
     * 设置<br>
     * 
     * @param resourceName The resoureName to setResoureName to memory.
     */
    public void setResourceName(String resourceName) {
        m_ResourceName = resourceName;
    }

    /**
     * 获取
     * 
     * @return - return the imageId.
     */
    public String getImageId() {
        return m_ImageId;
    }

    /**
     * 设置<br>
     * 
     * @param imageId The imageId to setImageId to memory.
     */
    public void setImageId(String imageId) {
        m_ImageId = imageId;
    }

    public String getType() {
        return m_Type;
    }

    public void setType(String type) {
        m_Type = type;
    }

    public void setOwner(String owner) {
        m_Owner = owner;
    }

    public String getOwner() {
        return m_Owner;
    }

    @Override
    public String toString() {
        // The first four parts go through Misc.toString, while m_Type is concatenated directly, so
        // a null type appears as the text null.
        return Misc.toString(m_ImageId) + "," + Misc.toString(m_Owner) + "," + Misc.toString(m_ResourceName) + ","
                + Misc.toString(m_ImageDescr) + "," + m_Type;
    }

    public static final ImageInfo valueOf(String string) {
        // Returns null when Misc.isEmpty reports the string empty; otherwise parses it with the
        // String constructor.
        return Misc.isEmpty(string) ? null : new ImageInfo(string);
    }

    public String getImageDescr() {
        return m_ImageDescr;
    }

    public void setImageDescr(String imageDescr) {
        m_ImageDescr = imageDescr;
    }

}
