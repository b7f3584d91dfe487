/*
 * Runs copyLocalPluginToCache off the handler's thread; results return as handler messages.
 */
package com.priravan.pay.utils;

class CopyPluginThread extends Thread {
    final AnzhiPayments payments;

    CopyPluginThread(AnzhiPayments anzhipayments) {
        super();
        payments = anzhipayments;
    }

    public void run() {
        payments.copyLocalPluginToCache();
    }

}
