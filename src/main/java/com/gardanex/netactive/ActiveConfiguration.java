/*
 * Plain holder for activation settings: product serial, two device identifiers, user contact
 * details and the registration key; NetActive loads and saves it, and RegisterTask sets regKey on
 * success.
 */
package com.gardanex.netactive;

public class ActiveConfiguration {

	/**
	 * 产品主要序列号
	 */
	public String psn;
	/**
	 * 主标识信息（由设备imei生成）
	 */
	public String mainId;
	/**
	 * 附加标识信息
	 */
	public String secondaryId;
	/**
	 * 用户名（使用者）
	 */
	public String userName;
	/**
	 * 用户邮箱
	 */
	public String email;
	/**
	 * 用户电话
	 */
	public String phone;
	/**
	 * 注册码（成功激活后会有值）
	 */
	public String regKey;

	@Override
	public String toString()
	{
		// Null fields print as the text "null", because StringBuilder.append writes it that way.
		StringBuilder sb = new StringBuilder();

		sb.append("psn:");
		sb.append(this.psn);

		sb.append("\n主:");
		sb.append(this.mainId);

		sb.append("\n副:");
		sb.append(this.secondaryId);

		sb.append("\n用户名:");
		sb.append(this.userName);

		sb.append("\n邮箱:");
		sb.append(this.email);

		sb.append("\n电话:");
		sb.append(this.phone);

		sb.append("\nregKey:");
		sb.append(this.regKey);

		return sb.toString();
	}
}
