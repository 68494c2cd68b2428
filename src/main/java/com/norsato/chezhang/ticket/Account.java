/*
 * Holds one user account, built from separate values or parsed from a pipe-separated line, and
 * written back as such a line by toString. Parsing reads six fixed fields and up to three optional
 * ones, but toString writes only the first six, so nickname, idCard and ext are lost on a round
 * trip. getStatusName maps status to a label through STATUSES.
 */
package com.norsato.chezhang.ticket;

import com.norsato.tern.InsuranceType;
import com.norsato.tern.util.StringUtil;

/**
 * 用户信息
 * 
 */
public final class Account {
	private String username, password;
	private int userType;
	private int status;
	private String nickname;
	private String phone;
	private String email;
	private String idCard;
	private String ext;
	public static final InsuranceType
			STATUS_1 = new InsuranceType("已确认", 1),
			STATUS_2 = new InsuranceType("已取消", 2),
			STATUS_3 = new InsuranceType("已检票", 3),
			STATUS_4 = new InsuranceType("已预订", 4),
			STATUS_5 = new InsuranceType("锁票中", 5),
			STATUS_6 = new InsuranceType("已出票", 6);

	/**
	 * getStatusName searches this table by the status code; when the lookup finds no match, the
	 * label is 未知.
	 */
	public static final InsuranceType[] STATUSES = { STATUS_4, STATUS_1,
			STATUS_2, STATUS_3, STATUS_5, STATUS_6 };

	/**
	 * The status2 argument becomes status; phone, nickname and ext stay null here.
	 */
	public Account(String username, String password, int userType, int status2,
			String email, String idCard) {
		super();
		this.username = username;
		this.password = password;
		this.userType = userType;
		this.status = status2;
		this.email = email;
		this.idCard = idCard;
	}

	/**
	 * 从以“|”分隔的文本解析
	 */
	public Account(String content) {
		// The pipe is escaped because split takes a regex, and trailing empty fields are dropped,
		// so "a|b|c|d|e|" yields five parts and fails the next check.
		final String[] r = content.split("\\|");
		// With fewer than six parts nothing is set, so strings stay null and ints stay 0; for
		// example "u|p|1|138|e@x|2" gives userType 1 and status 2.
		if (null == r || r.length < 6)
			return;
		this.username = r[0];
		this.password = r[1];
		this.userType = StringUtil.toInt(r[2]);
		this.phone = r[3];
		this.email = r[4];
		this.status = StringUtil.toInt(r[5]);
		if (r.length >= 7)
			this.nickname = r[6];
		if (r.length >= 8)
			this.idCard = r[7];
		if (r.length >= 9)
			this.ext = r[8];
	}

	/**
	 * @return the username
	 */
	public final String getUsername() {
		return username;
	}

	/**
	 * @return the password
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * @return the userType
	 */
	public final int getUserType() {
		return userType;
	}

	/**
	 * @return the phone
	 */
	public final String getPhone() {
		return phone;
	}

	/**
	 * @return the status
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * @return the email
	 */
	public final String getEmail() {
		return email;
	}

	/**
	 * @param phone
	 *            the phone to set
	 */
	public final void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * @return the nickname
	 */
	public final String getNickname() {
		return nickname;
	}

	public final String getStatusName() {
		InsuranceType t = InsuranceType.find(status, STATUSES);
		return t == null ? "未知" : t.name;
	}

	/**
	 * @return the idCard
	 */
	public final String getIdCard() {
		return idCard;
	}

	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder();
		b.append(StringUtil.toString(username)).append("|");
		b.append(StringUtil.toString(password)).append("|");
		b.append(userType).append("|");
		b.append(StringUtil.toString(phone)).append("|");
		b.append(StringUtil.toString(email)).append("|");
		b.append(StringUtil.valueToString(status));
		return b.toString();
	}

}
