/*
 * Manufacturers the setup detects by enum name, plus GENERIC for every other device.
 */
package com.example.sadraseirco.setup

enum class DeviceBrand(val displayName: String) {
    XIAOMI("Xiaomi"),
    HUAWEI("Huawei"),
    SAMSUNG("Samsung"),
    OPPO("Oppo"),
    VIVO("Vivo"),
    ONEPLUS("OnePlus"),
    GENERIC("")
}
