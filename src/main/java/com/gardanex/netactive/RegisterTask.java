/*
 * Performs one registration attempt on a worker thread and reports a single result code. A PSN
 * that normalizes to 15 characters and already passes the native key check is accepted without
 * network access. Otherwise the PSN is verified natively, the shared NetActive.deviceInfo is
 * filled with user, hardware and display details, and it is sent as a SOAP 1.1 request whose
 * response must carry errorCode and keyCode. Each path ends in notifyFeedback, which calls the
 * listener and saves the configuration on success.
 */
package com.gardanex.netactive;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

class RegisterTask implements Runnable {
	private final int type;
	private final Context context;
	private final NetActiveFeedback feedback;
	private final ActiveConfiguration configuration;
	private int resultCode;

	RegisterTask(ActiveConfiguration configuration, Context context, int deviceType, NetActiveFeedback feedback)
	{
		this.configuration = configuration;
		this.context = context;
		type = deviceType;
		this.feedback = feedback;
		// Starts as success; each failure path overwrites it before notifying.
		resultCode = NetActiveFeedback.ERRCODE_SUCCESS;
	}

	@Override
	public void run()
	{
		String use_psn = NetActive.normalizeRegKey(configuration.psn);
		// A 15-character PSN is first tried as the registration key itself.
		if ( use_psn.length() == 15 )
		{
			// 先检查是否合法的，如果是则直接返回激活成功
			if ( NetActive.checkRegKey(configuration.mainId, configuration.secondaryId, configuration.userName, use_psn) )
			{
				// Only the stored PSN is taken from the saved configuration, while the given PSN
				// becomes the formatted key.
				ActiveConfiguration confur = NetActive.loadConfiguration(context);

				configuration.psn = confur.psn;
				configuration.regKey = NetActive.formatRegKey(use_psn);

				notifyFeedback();

				return;
			}
		}

		if ( !NetActive.verifiyPSN(use_psn, NetActive.GARDANEX_TOUCH_PEN) )
		{
			resultCode = NetActiveFeedback.ERRCODE_INVALID_PSN;
			notifyFeedback();
			return;
		}

		NetActive.deviceInfo.deviceType = type;

		NetActive.deviceInfo.psn = NetActive.formatRegKey(use_psn);

		// 用户名(用户信息)
		NetActive.deviceInfo.userName = configuration.userName;

		// 邮箱(用户信息)
		NetActive.deviceInfo.email = configuration.email;

		// 电话（本机号码）
		if ( NetActive.isBlank(configuration.phone) )
		{
			// The phone falls back to the SIM line number when the caller gave none.
			NetActive.deviceInfo.phone = NetActive.getLine1Number(context);
		}
		else
		{
			NetActive.deviceInfo.phone = configuration.phone;
		}

		NetActive.getCPUInfo();

		// RAM,ROM
		NetActive.collectMemoryStorage();

		// 显示屏信息
		NetActive.collectDisplayInfo(context);

		// 型号
		NetActive.deviceInfo.model = Build.MODEL;
		// 厂商
		NetActive.deviceInfo.manufacturer = Build.MANUFACTURER;
		// Android版本
		NetActive.deviceInfo.osVersion = Build.VERSION.RELEASE;

		SoapObject request = new SoapObject(NetActive.serviceNamespace, NetActive.serviceMethod);
		request.addProperty("deviceInfo", NetActive.deviceInfo);

		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = request;
		envelope.dotNet = false;
		HttpTransportSE transport = new HttpTransportSE(NetActive.serviceUrl);
		transport.debug = false;
		try {
			// The SOAP action is null, and the request is posted to serviceUrl.
			transport.call(null, envelope);
			final Object response = envelope.getResponse();
			if ( (response == null) || !(response instanceof SoapObject) )
			{
				resultCode = NetActiveFeedback.ERRCODE_NETWORK;
				notifyFeedback();
				return;
			}

			final SoapObject detail = (SoapObject) response;
			final String errorCode = NetActive.trimOrEmpty(detail.getPropertySafelyAsString("errorCode"));
			if ( TextUtils.isEmpty(errorCode) )
			{
				resultCode = NetActiveFeedback.ERRCODE_NETWORK;
				notifyFeedback();
				return;
			}
			// A non-numeric errorCode keeps this default, so a reply of "abc" is reported as a
			// network error.
			int code = NetActiveFeedback.ERRCODE_NETWORK;
			try {
				code = Integer.parseInt(errorCode);
			}
			catch (Exception e) {
			}

			// Any non-zero server code, whether listed in NetActiveFeedback or not, is passed to
			// the listener unchanged.
			if ( code != NetActiveFeedback.ERRCODE_SUCCESS )
			{
				resultCode = code;
				notifyFeedback();
				return;
			}
			final String regKey = NetActive.trimOrEmpty(detail.getPropertySafelyAsString("keyCode"));
			if ( regKey.length() == 0 )
			{
				resultCode = NetActiveFeedback.ERRCODE_NETWORK;
				notifyFeedback();
				return;
			}

			// The server's key must also pass the local native check before it is stored in
			// grouped form.
			if ( NetActive.checkRegKey(configuration.mainId, configuration.secondaryId, configuration.userName, regKey) )
			{
				configuration.regKey = NetActive.formatRegKey(regKey);
			}
			else
			{
				resultCode = NetActiveFeedback.ERRCODE_INVALID_KEY;
			}
		}
		catch (SocketTimeoutException e) {
			// The timeout catch comes before the general handler so that timeouts get their own
			// code.
			resultCode = NetActiveFeedback.ERRCODE_NETWORK_TIMEOUT;
		}
		catch (Exception e) {
			resultCode = NetActiveFeedback.ERRCODE_NETWORK;
		}

		notifyFeedback();
	}

	private void notifyFeedback()
	{
		if ( feedback != null )
		{
			feedback.feedback(resultCode, configuration);
		}

		// Saving runs after the listener returns and only on success, so the listener sees the
		// configuration before it is persisted.
		if ( resultCode == NetActiveFeedback.ERRCODE_SUCCESS )
		{
			NetActive.saveConfiguration(context, configuration);
		}
	}
}
