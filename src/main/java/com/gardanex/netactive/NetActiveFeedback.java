package com.gardanex.netactive;

public interface NetActiveFeedback {
	public static final int ERRCODE_SUCCESS = 0; // 激活成功
	public static final int ERRCODE_INVALID_PARAM = -1; // 无效的参数
	public static final int ERRCODE_USED_PSN = -2; // PSN被占用
	public static final int ERRCODE_INVALID_PSN = -3; // 无效的PSN
	public static final int ERRCODE_INVALID_KEY = -4; // 无效的激活码（激活失败，并非网络问题）
	public static final int ERRCODE_NETWORK_TIMEOUT = -5; // 网络连接超时
	public static final int ERRCODE_NETWORK = -6; // 网络错误
	public static final int ERRCODE_UNKNOW = -1000; // 未知错误

	/**
	 * 反馈注册结果<br>
	 * <br>
	 * 
	 * @param errCode
	 *            错误码
	 * @param configuration
	 *            反馈的注册配置信息<br>
	 *            注册成功注册码(regKey)才有值<br>
	 */
	void feedback(int errCode, ActiveConfiguration configuration);
}
