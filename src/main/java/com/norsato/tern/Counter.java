package com.norsato.tern;

/**
 * 数据计数器（见MobileCounter）。
 */
public interface Counter {
}
