// STAND-IN for the vendor's android_serialport_api.SerialPortFinder: the app only constructs it.
package android_serialport_api;

public class SerialPortFinder {
}
