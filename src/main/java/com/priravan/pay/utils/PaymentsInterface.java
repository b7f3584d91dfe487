package com.priravan.pay.utils;

/**
 * Implemented by the app. Calls come from PaymentsReceiver's onReceive on the main thread, so they
 * should return quickly.
 */
public interface PaymentsInterface {

	/**
	 * 支付开始回调
	 */
	void onPaymentsBegin();
	
	/**
	 * 支付成功回调
	 * @param code 商品标识
	 * @param orderId 订单ID
	 * @param price 商品价格
	 */
	void onPaymentsSuccess(int code, String orderId, float price);
	
	/**
	 * 支付失败回调
	 * @param code 商品标识
	 * @param orderId 订单ID
	 * @param price 商品价格
	 * @param errorStr 错误信息
	 */
	void onPaymentsFail(int code, String orderId, float price, String errorStr);

	/**
	 * 支付结束回调
	 */
	void onPaymentsEnd();
	
	/**
	 * 支付等待回调
	 * @param code 商品标识
	 * @param orderId 订单ID
	 * @param price 商品价格
	 * @param msg 信息
	 */	
	void onPaymentsWaiting(int code, String orderId, float price, String msg);
	
}
