/*
 * Stand-in for the publisher SDK's past-order record (the SDK is not served); the game only
 * passes lists of it on to GsonUtil.
 */
package com.lygame.core.common.entity;

public class HistoryOrder {
}
