package com.priravan.pay.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * @description 请求体编码: UTF-8 字节的 Base64 (NO_WRAP)，作为表单字段 bodyContent 发送
 */
class BodyEncoder {

    /**
     * NO_WRAP keeps out the line breaks that Base64.DEFAULT puts in every 76 characters. A null
     * body throws NullPointerException.
     */
    static String encode(String body) {
        return Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

}
