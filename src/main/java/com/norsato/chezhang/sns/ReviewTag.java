/*
 * Serializable review tag holding key, label, value, extra and type strings. toString writes them
 * as one five-field comma-separated line, and the String constructor or parse reads that line
 * back. The static InsuranceType constants define six numbered aspects, grouped into vehicle,
 * station and all-aspect arrays.
 */
package com.norsato.chezhang.sns;

import com.norsato.tern.InsuranceType;
import com.norsato.tern.util.StringUtil;

import java.io.Serializable;

public class ReviewTag implements Serializable {

    /** 车身外观 */
    public static InsuranceType EXTERIOR = new InsuranceType("\u5916\u89c2", 1);
    /** 车辆内部 */
    public static InsuranceType INTERIOR_CABIN = new InsuranceType("\u8f66\u5185", 2);
    /** 车身周边 */
    public static InsuranceType SURROUNDINGS = new InsuranceType("\u5468\u8fb9", 3);
    /** 车身外观、车辆内部以及周边 */
    public static InsuranceType[] VEHICLE_ASPECTS = {EXTERIOR, INTERIOR_CABIN, SURROUNDINGS};

    /** 车站内部 */
    public static InsuranceType STATION_INTERIOR = new InsuranceType("\u7ad9\u5185", 4);
    /** 车辆本身 */
    public static InsuranceType VEHICLE = new InsuranceType("\u8f66\u8f86", 5);
    /** 车站周边 */
    public static InsuranceType STATION_SURROUNDINGS = new InsuranceType("\u5468\u8fb9", 6);
    /** 车站内部以及周边 */
    public static InsuranceType[] STATION_ASPECTS = {STATION_INTERIOR, VEHICLE, STATION_SURROUNDINGS};
    /** 所有 */
    public static InsuranceType[] ALL_ASPECTS = {EXTERIOR, INTERIOR_CABIN, SURROUNDINGS,
        STATION_INTERIOR, VEHICLE, STATION_SURROUNDINGS};
    
    private String value;

    private String key;

    private String type;
    /** 标签序号 */
    private String extra;
    /** 标签名 */
    private String label;


    /**
     * Leaves every field null, to be filled through the setters.
     */
    public ReviewTag(){
    	
    }
    /**
     * @param cq 以逗号分隔的五个字段，不是五个字段时不赋值
     */
    public ReviewTag(String cq) {
        // String.split drops trailing empty strings, so "k,L,v,1," gives four items and nothing is
        // assigned, while "k,L,v,1,2" fills all five fields.
        String[] array = cq.split(",");
        if (5 == array.length) {
            this.key = array[0];
            this.label = array[1];
            this.value = array[2];
            this.extra = array[3];
            this.type = array[4];
        }
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Field order is key, label, value, extra, type, the same order the String constructor
        // reads.
        StringBuilder ret = new StringBuilder(String.valueOf(StringUtil.toString(key)));
        ret.append(",").append(StringUtil.toString(label));// 名称
        ret.append(",").append(StringUtil.toString(value));// 默认名称
        ret.append(",").append(StringUtil.toString(extra));// 序号
        ret.append(",").append(type);// 类型、外观等
        return ret.toString();
    }

    public static final ReviewTag parse(String cq) {
        // Input that StringUtil.isEmpty treats as empty yields null instead of a tag with no
        // fields set.
        return StringUtil.isEmpty(cq) ? null : new ReviewTag(cq);
    }

	public final String getExtra() {
		return extra;
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}
}
