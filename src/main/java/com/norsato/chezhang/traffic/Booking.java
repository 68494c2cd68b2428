/*
 * Carries one reservation's details (name parts, time, phone, remark, a verified flag and a count)
 * as a serializable bean. Fields are set independently with no validation, and toString joins most
 * of them into a single string with no separators.
 */
package com.norsato.chezhang.traffic;

import com.norsato.tern.util.StringUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 预定
 */
public final class Booking implements Serializable {
	private String firstName; // 名
	private String lastName; // 姓
	private Date date; // 时间
	private String phone; // 电话
	private String remark; // 备注
	private boolean verified; // 校验
	/**
	 * Not included in the toString output, so two bookings differing only in count print the same.
	 */
	private int count; // 计数

	/**
	 * 计数
	 */
	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	/**
	 * 电话
	 */

	public final String getPhone() {
		return phone;
	}

	public final void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * 名
	 */

	public final String getFirstName() {
		return firstName;
	}

	public final void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public final String getLastName() {
		return lastName;
	}

	public final void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * 时间
	 */

	public final Date getDate() {
		return date;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	/**
	 * 校验
	 */

	public final void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * 是否被校验
	 */

	public final boolean isVerified() {
		return verified;
	}

	/**
	 * 返回字符串表示,输出名字+时间+电话+备注+是否校验的格式
	 */
	@Override
	public final String toString() {
		// Parts are concatenated with no separator, and a null date or a field StringUtil.isEmpty
		// judges empty adds nothing; first "A", last "B", no date, phone "123", no remark and
		// unverified give "AB1230", since verified always ends the string as 1 or 0.
		return (new StringBuilder())
				.append(StringUtil.isEmpty(firstName) ? "" : firstName)
				.append(StringUtil.isEmpty(lastName) ? "" : lastName)
				.append(date == null ? "" : StringUtil.formatDate(date))
				.append(StringUtil.isEmpty(phone) ? "" : phone)
				.append(StringUtil.isEmpty(remark) ? "" : remark)
				.append(verified ? 1 : 0).toString();
	}

	public final String getRemark() {
		return remark;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}
}
