// STAND-IN for the vendor's android_serialport_api.SerialPort (a JNI tty opener, not in any
// registry): opens the device path as plain file streams, which is all a Linux pty needs (the run
// and the tests use a pty pair made by socat in raw mode, so no termios setup is done here).
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /** Closes both streams; the port object is done with afterwards. */
    public void closeStream() {
        try {
            if (mFileInputStream != null) mFileInputStream.close();
            if (mFileOutputStream != null) mFileOutputStream.close();
        } catch (IOException ignored) {
        }
        mFileInputStream = null;
        mFileOutputStream = null;
    }

    public void close() {
        closeStream();
    }
}
