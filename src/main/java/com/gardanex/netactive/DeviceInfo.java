/*
 * Carries the device and user details sent in the registration SOAP request, and exposes them to
 * ksoap2 through KvmSerializable's index-based accessors. Index 0 is the integer deviceType.
 * Indexes 1 to 14 are the string fields in this order: psn, mainId, secondaryId, userName, phone,
 * email, cpu, ram, rom, model, manufacturer, osVersion, displayResolution, displaySize.
 * getProperty, getPropertyInfo and setProperty must all keep that same order.
 */
package com.gardanex.netactive;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class DeviceInfo implements KvmSerializable {

	public String psn; // 主要产品序列号
	public String mainId; // 主标识（设备imei）
	public String secondaryId; // 附加标识（wifi mac地址）
	public String userName; // 用户名
	public String phone; // 电话
	public String email; // 邮箱

	public int deviceType; // 设备类型
	public String cpu;
	public String ram; // 内存
	public String rom; // 存储空间信息
	public String model; // 型号

	public String manufacturer; // 厂商
	public String osVersion; // Android版本
	public String displayResolution; // 显示分辨率
	public String displaySize; // 显示尺寸

	@Override
	public String toString()
	{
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

		sb.append("\ncpu:");
		sb.append(this.cpu);

		sb.append("\nram=");
		sb.append(this.ram);

		sb.append("\nrom=");
		sb.append(this.rom);

		sb.append("\n型号:");
		sb.append(this.model);

		sb.append("\n厂商:");
		sb.append(this.manufacturer);

		sb.append("\n版本:");
		sb.append(this.osVersion);

		sb.append("\n分辨率:");
		sb.append(this.displayResolution);

		sb.append("\n尺寸:");
		sb.append(this.displaySize);

		return sb.toString();
	}

	@Override
	public Object getProperty(int index)
	{
		Object result = null;
		// The array is rebuilt on each call so it reflects the current field values. Its order
		// must match the names in getPropertyInfo and the cases in setProperty.
		final String[] ls = { psn, mainId, secondaryId, userName, phone, email, cpu, ram, rom, model, manufacturer, osVersion, displayResolution, displaySize };

		if ( index == 0 )
		{
			result = deviceType;
		}
		else
		{
			// Index 1 maps to ls[0] (psn) and 14 to ls[13] (displaySize); any index below 0 or
			// above 14 throws ArrayIndexOutOfBoundsException.
			result = ls[index - 1];
		}

		return result;
	}

	@Override
	public int getPropertyCount()
	{
		// One integer plus fourteen strings. This count must change together with both arrays and
		// the switch whenever a field is added.
		return 15;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info)
	{
		final String[] ls = { "psn", "mainId", "secondaryId", "userName", "phone", "email", "cpu", "ram", "rom", "model", "manufacturer", "osVersion", "displayResolution", "displaySize" };

		if ( index == 0 )
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "deviceType";
		}
		else
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = ls[index - 1];
		}
	}

	@Override
	public void setProperty(int index, Object value)
	{
		switch (index) {
		case 0:
			// The value's text is parsed, so non-numeric text throws NumberFormatException. A null
			// value throws NullPointerException in every case, and indexes outside 0 to 14 are
			// ignored.
			deviceType = Integer.valueOf(value.toString());
			break;
		case 1:
			psn = value.toString();
			break;
		case 2:
			mainId = value.toString();
			break;
		case 3:
			secondaryId = value.toString();
			break;
		case 4:
			userName = value.toString();
			break;
		case 5:
			phone = value.toString();
			break;
		case 6:
			email = value.toString();
			break;
		case 7:
			cpu = value.toString();
			break;
		case 8:
			ram = value.toString();
			break;
		case 9:
			rom = value.toString();
			break;
		case 10:
			model = value.toString();
			break;
		case 11:
			manufacturer = value.toString();
			break;
		case 12:
			osVersion = value.toString();
			break;
		case 13:
			displayResolution = value.toString();
			break;
		case 14:
			displaySize = value.toString();
			break;
		}
	}
}
