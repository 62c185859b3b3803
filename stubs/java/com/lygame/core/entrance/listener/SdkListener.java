/*
 * Stand-in for the publisher SDK's result listener (the SDK is not served): the callbacks that
 * LyGameSDKModel implements.
 */
package com.lygame.core.entrance.listener;

import com.lygame.core.common.entity.HistoryOrder;

import java.util.List;

public interface SdkListener {
    void onInitSuccess();
    void onInitFail(int code, String des);
    void onLogin(String userId, String token);
    void onLoginFail(int code, String des);
    void onLogoutSuccess();
    void onLogoutFail();
    void onExit(int which);
    void onPaySuccess(String cpOrderId);
    void onPayFail(String cpOrderId, int code, String des);
    void onQueryOrderSuccess(List<HistoryOrder> orders);
    void onQueryOrderFail();
    void onShareSuccess(String result);
    void onShareCancel(String result);
    void onShareError(String result);
}
