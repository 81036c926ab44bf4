// Stand-in for the Alipay payment service: answers every order "not paid" (resultStatus 6001).
package com.velbevia.gudianshucheng.store.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	private static volatile String ourResultStatus = "6001";

	/** For tests only: the status that later replies carry ("9000" is paid). */
	public static void setResultStatusForTest(String resultStatus) {
		ourResultStatus = resultStatus;
	}

	public boolean pay(String info, Handler handler, int what, Activity activity) {
		String status = ourResultStatus;
		String memo = "9000".equals(status) ? "支付成功。" : "操作已经取消。";
		// Queued like a service's asynchronous reply: handled after the caller returns.
		handler.obtainMessage(what, "resultStatus={" + status + "};memo={" + memo
				+ "};result={" + info + "}").sendToTarget();
		return true;
	}
}
