/*
 * Device activation helper built on three native routines from jni_netactive: PSN verification,
 * identifier derivation and registration-key checking. Configuration is persisted twice, in
 * Settings.System and in private SharedPreferences, under keys passed through genDeviceId, with
 * values Base64-encoded once or three times. Loading prefers system settings when both marker
 * entries decode to non-empty text. checkRegisterState refreshes the stored identifiers and user
 * name, then validates the saved key natively, while register starts a RegisterTask thread. The
 * static deviceInfo is shared state that loading, state checks and the collect methods fill in
 * before RegisterTask sends it.
 */
package com.gardanex.netactive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class NetActive {

	static {
		// Runs once, when the class is first initialised, so that the native methods below are
		// bound before any of them is called.
		try {
			System.loadLibrary("jni_netactive");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Device type that RegisterTask passes to the native PSN check.
	 */
	public final static int GARDANEX_TOUCH_PEN = 1;

	private static final String PREFS_NAME = "gardanex_active";
	/**
	 * Mutable request defaults for the SOAP call; the setters below replace them.
	 */
	static String serviceNamespace = "com.hw99.device.captpen.service";
	static String serviceMethod = "genRegKeyFromInfo";
	static String serviceUrl = "http://device.vendor.example:8781/ws/CaptPenService?wsdl";
	/**
	 * Logical key names. They are never stored as-is: both settings stores use them only after
	 * passing them through genDeviceId.
	 */
	private final static String KEY_VERSION = "version";
	private final static String KEY_COMPANY = "hanwang";
	private final static String KEY_PSN = "psn";
	private final static String KEY_MAIN = "main";
	private final static String KEY_SECONDARY = "secondary";
	private final static String KEY_USER = "user";
	private final static String KEY_CODE = "code";
	private final static String KEY_EMAIL = "email";
	private final static String KEY_PHONE = "phone";
	private final static String EMPTY = "";

	/**
	 * Shared state with no synchronisation. loadConfiguration and checkRegisterState copy raw
	 * identifiers here, saveConfiguration persists the raw mainId and secondaryId from here, and
	 * RegisterTask fills the remaining fields before sending.
	 */
	static DeviceInfo deviceInfo = new DeviceInfo();

	static native boolean verifiyPSN(String psn, int deviceType);

	/**
	 * Used both to derive stored identifiers from raw IMEI or MAC text and to turn key names into
	 * storage keys.
	 */
	private static native String genDeviceId(String infoStr);

	static native boolean checkRegKey(String mainId, String secondaryId, String userName, String regKey);

	/**
	 * 检查注册状态是否有效，
	 * 设备标识或用户名有变化时会更新并保存配置
	 */
	public static boolean checkRegisterState(Context context, ActiveConfiguration configuration)
	{
		// Without a context nothing can be read or saved, so the state is reported as
		// unregistered.
		if ( context == null )
		{
			return false;
		}

		boolean isChanged = false;
		if ( configuration == null )
		{
			// Loading also copies the raw stored identifiers into deviceInfo.
			configuration = loadConfiguration(context);
		}

		String deviceId = getImei(context);
		// configuration.mainId holds the derived form, because loadConfiguration runs genDeviceId
		// on it, so the freshly derived value is what gets compared. deviceInfo keeps the raw
		// IMEI, which is what saveConfiguration persists.
		String newValue = genDeviceId(deviceId);
		// A blank new value never counts as a change, so an unreadable IMEI or MAC keeps the
		// stored identifier.
		if ( isChanged(configuration.mainId, newValue) )
		{
			configuration.mainId = newValue;
			deviceInfo.mainId = deviceId;
			isChanged = true;
		}

		deviceId = getWifiMac(context);
		newValue = genDeviceId(deviceId);
		if ( isChanged(configuration.secondaryId, newValue) )
		{
			configuration.secondaryId = newValue;
			deviceInfo.secondaryId = deviceId;
			isChanged = true;
		}

		// The user name is only filled when it is missing, taken from the first account with a
		// non-empty name; an existing name is never overwritten.
		if ( isBlank(configuration.userName) )
		{
			newValue = getAccountName(context);
			if ( !isBlank(newValue) )
			{
				configuration.userName = newValue;
				isChanged = true;
			}
		}

		// Both stores are written only when at least one of the three values above was updated.
		if ( isChanged )
		{
			saveConfiguration(context, configuration);
		}

		// A missing key means unregistered, without calling native code. Otherwise the key is
		// reduced to uppercase letters and digits, so "ab12-cd34" is checked as "AB12CD34".
		return TextUtils.isEmpty(configuration.regKey) ? false : NetActive.checkRegKey(configuration.mainId, configuration.secondaryId, configuration.userName, NetActive.normalizeRegKey(configuration.regKey));
	}

	/**
	 * 设置注册服务器地址<br>
	 * 
	 * 注意：无效的自动沿用之前的。<br>
	 * <br>
	 * 
	 * @param url
	 *            服务器地址
	 * @return 返回最终得到的位置
	 */
	public static String setServiceUrl(String url)
	{
		// Null or blank input keeps the previous URL; surrounding whitespace is trimmed before
		// storing.
		url = trimOrEmpty(url);
		if ( !TextUtils.isEmpty(url) )
		{
			serviceUrl = url;
		}

		return serviceUrl;
	}

	/**
	 * 设置注册服务器的方法名称<br>
	 * 
	 * 注意：无效的自动沿用之前的。<br>
	 * <br>
	 * 
	 * @param method
	 *            服务器实现的方法名<br>
	 *            信息表依次为：psn、主标识、副标识、用户名、电话、邮箱、cpu信息、内存信息、存储空间信息、型号、厂商、版本、分辨率、尺寸<br>
	 * @return 返回最终得到的名称
	 */
	public static String setServiceMethod(String method)
	{
		// Null or blank input keeps the previous method name.
		method = trimOrEmpty(method);
		if ( !TextUtils.isEmpty(method) )
		{
			serviceMethod = method;
		}

		return serviceMethod;
	}

	/**
	 * 设置注册服务器方法的命名空间<br>
	 * 
	 * @param namespace
	 *            命名空间
	 * @return 返回最终得到的命名空间
	 */
	public static String setServiceNamespace(String namespace)
	{
		// Unlike the URL and method setters, blank input is accepted here and stores an empty
		// namespace.
		serviceNamespace = trimOrEmpty(namespace);
		return serviceNamespace;
	}

	/**
	 * 获取激活配置参数
	 */
	public final static ActiveConfiguration loadConfiguration(Context context)
	{
		// A null context yields an object whose fields are all null, and deviceInfo is left
		// untouched.
		ActiveConfiguration configuration = new ActiveConfiguration();

		if ( context == null )
		{
			return configuration;
		}

		ContentResolver resolver = context.getContentResolver();
		// The company and version entries act as markers: the remaining fields are read from
		// system settings only when both decode to non-empty text.
		String part1 = Settings.System.getString(resolver, genDeviceId(KEY_COMPANY));
		String part2 = Settings.System.getString(resolver, genDeviceId(KEY_VERSION));

		part1 = decodeValue(part1, 1);
		part2 = decodeValue(part2, 1);

		if ( TextUtils.isEmpty(part1) || TextUtils.isEmpty(part2) )
		{
			// 系统设置中配置为空，从SharedPreferences中读取
			SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Each value is Base64-decoded three times. A missing key returns the still-null
			// field, which decodeValue turns into an empty string, so loaded fields are never
			// null.
			configuration.psn = decodeValue(share.getString(genDeviceId(KEY_PSN), configuration.psn), 3);

			configuration.mainId = decodeValue(share.getString(genDeviceId(KEY_MAIN), configuration.mainId), 3);
			configuration.secondaryId = decodeValue(share.getString(genDeviceId(KEY_SECONDARY), configuration.secondaryId), 3);

			configuration.userName = decodeValue(share.getString(genDeviceId(KEY_USER), configuration.userName), 3);
			configuration.email = decodeValue(share.getString(genDeviceId(KEY_EMAIL), configuration.email), 3);
			configuration.phone = decodeValue(share.getString(genDeviceId(KEY_PHONE), configuration.phone), 3);

			configuration.regKey = decodeValue(share.getString(genDeviceId(KEY_CODE), configuration.regKey), 3);
		}
		else
		{
			// System settings return null for absent names, which decodeValue likewise maps to
			// empty text.
			configuration.psn = decodeValue(Settings.System.getString(resolver, genDeviceId(KEY_PSN)), 3);

			configuration.mainId = decodeValue(Settings.System.getString(resolver, genDeviceId(KEY_MAIN)), 3);
			configuration.secondaryId = decodeValue(Settings.System.getString(resolver, genDeviceId(KEY_SECONDARY)), 3);

			configuration.userName = decodeValue(Settings.System.getString(resolver, genDeviceId(KEY_USER)), 3);
			configuration.email = decodeValue(Settings.System.getString(resolver, genDeviceId(KEY_EMAIL)), 3);
			configuration.phone = decodeValue(Settings.System.getString(resolver, genDeviceId(KEY_PHONE)), 3);

			configuration.regKey = decodeValue(Settings.System.getString(resolver, genDeviceId(KEY_CODE)), 3);
		}

		// deviceInfo receives the stored raw identifiers before they are replaced by their derived
		// forms below.
		deviceInfo.psn = configuration.psn;
		deviceInfo.mainId = configuration.mainId;
		deviceInfo.secondaryId = configuration.secondaryId;
		deviceInfo.userName = configuration.userName;
		deviceInfo.email = configuration.email;
		deviceInfo.phone = configuration.phone;

		// Empty identifiers stay empty instead of being derived, so isChanged later treats them as
		// blank.
		if ( !TextUtils.isEmpty(configuration.mainId) )
		{
			configuration.mainId = genDeviceId(configuration.mainId);
		}

		if ( !TextUtils.isEmpty(configuration.secondaryId) )
		{
			configuration.secondaryId = genDeviceId(configuration.secondaryId);
		}

		return configuration;
	}

	/**
	 * 保存激活配置
	 */
	static void saveConfiguration(Context context, ActiveConfiguration configuration)
	{
		if ( context == null )
		{
			return;
		}

		// 保存到系统设置
		ContentResolver resolver = context.getContentResolver();
		// Any exception from writing system settings is swallowed, so the SharedPreferences copy
		// below is still written.
		try {
			// Marker entries use one Base64 round, matching decodeValue with a count of 1 in
			// loadConfiguration; every other value uses three rounds.
			Settings.System.putString(resolver, genDeviceId(KEY_COMPANY), encodeValue("Sample Devices Ltd.", 1));
			Settings.System.putString(resolver, genDeviceId(KEY_VERSION), encodeValue("V1.0", 1));

			// The PSN is stored in grouped form, so "abcd12345" is saved as "ABCD-1234-5".
			Settings.System.putString(resolver, genDeviceId(KEY_PSN), encodeValue(NetActive.formatRegKey(configuration.psn), 3));

			// The identifiers are taken from deviceInfo, which holds the raw values, because
			// loadConfiguration derives them again when reading.
			Settings.System.putString(resolver, genDeviceId(KEY_MAIN), encodeValue(deviceInfo.mainId, 3));
			Settings.System.putString(resolver, genDeviceId(KEY_SECONDARY), encodeValue(deviceInfo.secondaryId, 3));

			Settings.System.putString(resolver, genDeviceId(KEY_USER), encodeValue(configuration.userName, 3));
			Settings.System.putString(resolver, genDeviceId(KEY_EMAIL), encodeValue(configuration.email, 3));
			Settings.System.putString(resolver, genDeviceId(KEY_PHONE), encodeValue(configuration.phone, 3));

			Settings.System.putString(resolver, genDeviceId(KEY_CODE), encodeValue(configuration.regKey, 3));
		}
		catch (Exception e) {
		}

		// 保存到SharedPreferences
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor shareEdit = share.edit();
		shareEdit.putString(genDeviceId(KEY_COMPANY), encodeValue("Sample Devices Ltd.", 1));
		shareEdit.putString(genDeviceId(KEY_VERSION), encodeValue("V1.0", 1));

		shareEdit.putString(genDeviceId(KEY_PSN), encodeValue(NetActive.formatRegKey(configuration.psn), 3));

		shareEdit.putString(genDeviceId(KEY_MAIN), encodeValue(deviceInfo.mainId, 3));
		shareEdit.putString(genDeviceId(KEY_SECONDARY), encodeValue(deviceInfo.secondaryId, 3));

		shareEdit.putString(genDeviceId(KEY_USER), encodeValue(configuration.userName, 3));
		shareEdit.putString(genDeviceId(KEY_EMAIL), encodeValue(configuration.email, 3));
		shareEdit.putString(genDeviceId(KEY_PHONE), encodeValue(configuration.phone, 3));

		shareEdit.putString(genDeviceId(KEY_CODE), encodeValue(configuration.regKey, 3));

		// commit writes synchronously before returning, unlike apply.
		shareEdit.commit();
	}

	/**
	 * 尝试注册
	 * 
	 * @param context
	 *            上下文
	 * @param deviceType
	 *            设备类型
	 * @param feedback
	 *            注册结果接收
	 * @param configuration
	 *            激活所需参数
	 */
	public static void register(Context context, final int deviceType, NetActiveFeedback feedback, ActiveConfiguration configuration)
	{
		// Each call starts a new thread, and the feedback runs on that worker thread rather than
		// on the caller's.
		Thread registerThread = new Thread(new RegisterTask(configuration, context, deviceType, feedback));

		registerThread.start();
	}

	static boolean isBlank(String text)
	{
		// Null, empty and whitespace-only text all count as blank.
		return TextUtils.isEmpty(trimOrEmpty(text));
	}

	static String trimOrEmpty(String text)
	{
		return TextUtils.isEmpty(text) ? "" : text.trim();
	}

	static String normalizeRegKey(String text)
	{
		// Upper-cases the text, then keeps only ASCII letters and digits, so " ab-12 cd " becomes
		// "AB12CD". Null gives empty text.
		text = trimOrEmpty(text).toUpperCase();
		final int length = text.length();
		char ch;
		if ( length == 0 )
		{
			return EMPTY;
		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < length; i++)
		{
			ch = text.charAt(i);

			if ( ((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z')) )
			{
				sb.append(ch);
			}
		}

		text = sb.toString();

		return text;
	}

	static String formatRegKey(String text)
	{
		text = trimOrEmpty(text).toUpperCase();

		final int length = text.length();
		if ( length == 0 )
		{
			return NetActive.EMPTY;
		}

		char ch;
		int ix;
		// minus counts the characters left in the current group of four. A dash goes before the
		// fifth, ninth and later characters, so "abcdefgh1" becomes "ABCD-EFGH-1", with no
		// trailing dash.
		int minus = 4;
		StringBuilder sb = new StringBuilder();

		for (ix = 0; ix < length; ix++)
		{
			ch = text.charAt(ix);

			if ( ((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z')) )
			{
				if ( minus == 0 )
				{
					sb.append("-");
					minus = 4;
				}

				sb.append(ch);

				minus--;
			}
		}

		text = sb.toString();

		return text;
	}

	private static String encodeValue(String text, int cnt)
	{
		text = trimOrEmpty(text);
		if ( TextUtils.isEmpty(text) )
		{
			return EMPTY;
		}

		// Applies cnt rounds of unpadded, unwrapped Base64 to the platform-default bytes. With a
		// cnt of 0 the trimmed text is returned unchanged.
		byte[] data = text.getBytes();
		for (int i = 0; i < cnt; i++)
		{
			data = Base64.encode(data, Base64.NO_PADDING | Base64.NO_WRAP);
		}

		return new String(data);
	}

	private static String decodeValue(String text, int cnt)
	{
		String v = "";

		if ( isBlank(text) )
		{
			return v;
		}

		// A round count of zero or less returns the input untouched, without trimming.
		if ( cnt <= 0 )
		{
			return text;
		}

		// Any decoding failure, for example text that is not valid Base64, yields empty text
		// instead of an exception.
		try {
			byte[] value = text.getBytes();

			value = Base64.decode(value, Base64.NO_PADDING | Base64.NO_WRAP);
			for (int i = 1; i < cnt; i++)
			{
				value = Base64.decode(value, Base64.NO_PADDING | Base64.NO_WRAP);
			}

			v = new String(value);
		}
		catch (Exception e) {
		}

		return v;
	}

	private static String getImei(Context context)
	{
		if ( context == null )
		{
			return "";
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if ( tm == null )
		{
			return "";
		}

		String imei = "";

		// getDeviceId can throw, for example SecurityException when the phone-state permission is
		// missing. Any failure or null result becomes empty text, and the result is upper-cased.
		try {
			imei = tm.getDeviceId();
		}
		catch (Exception e) {
			return "";
		}

		imei = trimOrEmpty(imei);

		return imei.toUpperCase();
	}

	private static String getWifiMac(Context context)
	{
		if ( context == null )
		{
			return "";
		}

		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if ( wifiMgr == null )
		{
			return "";
		}

		WifiInfo wifiInfo = null;
		String mac = "";
		// If getConnectionInfo returns null, the NullPointerException that follows is caught and
		// turned into empty text, like any other failure.
		try {
			wifiInfo = wifiMgr.getConnectionInfo();
			mac = wifiInfo.getMacAddress();
		}
		catch (Exception e) {
			return "";
		}

		mac = trimOrEmpty(mac);

		return mac.toUpperCase();
	}

	static String getLine1Number(Context context)
	{
		if ( context == null )
		{
			return "";
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if ( tm == null )
		{
			return "";
		}

		String number = "";

		try {
			number = tm.getLine1Number();
		}
		catch (Exception e) {
			return "";
		}

		// Unlike getImei, the number is returned without trimming or upper-casing.
		return (number == null) ? "" : number;
	}

	private static String getAccountName(Context context)
	{
		if ( context == null )
		{
			return "";
		}

		AccountManager accountManager = AccountManager.get(context);
		Account account[] = null;

		try {
			account = accountManager.getAccounts();
		}
		catch (Exception e) {
			return "";
		}

		// Returns the first account with a non-empty name, in the order AccountManager lists the
		// accounts.
		for (int i = 0; i < account.length; i++)
		{
			if ( !TextUtils.isEmpty(account[i].name) )
			{
				return account[i].name;
			}
		}

		return "";
	}

	static void collectMemoryStorage()
	{
		// ram is reset first so that a failed read leaves empty text rather than an earlier value.
		NetActive.deviceInfo.ram = "";

		try {
			String memFile = "/proc/meminfo";
			FileReader fr = new FileReader(memFile);
			BufferedReader br = new BufferedReader(fr, 8192);
			String line = null;
			while ((line = br.readLine()) != null)
			{
				// For a line such as "MemTotal:  2048000 kB", the pieces after the colon are
				// trimmed and joined, giving "2048000 kB".
				String splits[] = line.split(":");
				if ( "MemTotal".compareToIgnoreCase(splits[0].trim()) == 0 )
				{
					for (int i = 1; i < splits.length; i++)
					{
						NetActive.deviceInfo.ram += splits[i].trim();
					}
					break;
				}
			}

			br.close();
			fr.close();
		}
		catch (IOException e) {
		}

		File file[] = { Environment.getRootDirectory(), Environment.getDataDirectory(), };
		String label[] = { "Root:", "Data:", };

		StatFs statFs;
		double bytesPerMB = 1024.0 * 1024.0;
		double sizeMB;

		NetActive.deviceInfo.rom = "";
		for (int i = 0; i < file.length; i++)
		{
			statFs = new StatFs(file[i].getPath());
			// The block size is widened to long before multiplying so large partitions do not
			// overflow int. For example, 4096-byte blocks times 262144 blocks is exactly 1024 MB,
			// which is not below 1024, so it prints as "1.00GB".
			sizeMB = ((long) statFs.getBlockSize()) * statFs.getBlockCount() / bytesPerMB;

			if ( sizeMB < 1024 )
			{
				// Each entry ends with a newline, for example "Root:1.00GB" followed by a "Data:"
				// line. %.2f uses the default locale, so some locales print a comma as the decimal
				// separator.
				NetActive.deviceInfo.rom += label[i] + String.format("%.2fMB", sizeMB) + "\n";
			}
			else
			{
				NetActive.deviceInfo.rom += label[i] + String.format("%.2fGB", sizeMB / 1024.0) + "\n";
			}
		}
	}

	public static void getCPUInfo()
	{
		// Reads at most the first 12 lines of /proc/cpuinfo, and skipped lines count toward that
		// limit.
		int MAX_COUNT = 12;
		String cpuFile = "/proc/cpuinfo";
		String splits[];
		StringBuilder sb = new StringBuilder();

		try {
			FileReader fr = new FileReader(cpuFile);
			BufferedReader br = new BufferedReader(fr, 8192);
			String line;
			while (MAX_COUNT-- > 0)
			{
				if ( (line = br.readLine()) == null )
				{
					break;
				}

				// Lines without a colon are skipped. The text after the colon has its pieces
				// trimmed and joined, so "Processor\t: ARMv7" becomes "Processor:ARMv7".
				splits = line.split(":");
				if ( splits.length < 2 )
				{
					continue;
				}

				sb.append(splits[0].trim());
				sb.append(":");
				for (int i = 1; i < splits.length; i++)
				{
					sb.append(splits[i].trim());
				}

				sb.append("\n");
			}

			br.close();
			fr.close();
		}
		catch (IOException e) {
			// Falls back to the Build ABI strings when the file cannot be read; the same fallback
			// is used below when no usable lines were found.
			NetActive.deviceInfo.cpu = "abi=" + Build.CPU_ABI + "\n" + "abi2=" + Build.CPU_ABI2;
			return;
		}

		if ( sb.length() > 0 )
		{
			NetActive.deviceInfo.cpu = sb.toString();
		}
		else
		{
			NetActive.deviceInfo.cpu = "abi=" + Build.CPU_ABI + "\n" + "abi2=" + Build.CPU_ABI2;
		}
	}

	static void collectDisplayInfo(Context context)
	{
		final DisplayMetrics metrics = new DisplayMetrics();
		// context must not be null and must supply the window service, since nothing here checks
		// for null.
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		final int resX = metrics.widthPixels;
		final int resY = metrics.heightPixels;
		final int dpi = metrics.densityDpi;

		// Physical size uses the exact x and y dpi rather than densityDpi. For example, 1080x1920
		// at 400 dpi in each direction gives 2.7 by 4.8 inches and a "5.5 Inch" diagonal.
		final double inchX = resX / metrics.xdpi;
		final double inchY = resY / metrics.ydpi;
		final double sizeDiagonal = Math.sqrt(inchX * inchX + inchY * inchY);
		NetActive.deviceInfo.displayResolution = String.format("%dx%d@%ddpi", resX, resY, dpi);
		NetActive.deviceInfo.displaySize = String.format("%.1f Inch", sizeDiagonal);
	}

	private static boolean isChanged(String oldv, String newv)
	{
		// A blank new value means there is nothing to update. Otherwise a blank old value or a
		// case-insensitive mismatch counts as a change, so "ab12" against "AB12" is unchanged.
		if ( isBlank(newv) )
		{
			return false;
		}

		if ( isBlank(oldv) || !oldv.equalsIgnoreCase(newv) )
		{
			return true;
		}

		return false;
	}
}
