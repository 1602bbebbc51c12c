/*
 * Stand-in for the BLE beacon SDK's beacon class (the SDK and its device are not available here).
 * The app only names it as the element type of a ranging callback; this stand-in never ranges.
 */
package jp.abidarma.android.ble.beacon;

public class Beacon {
}
