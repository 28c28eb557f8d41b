package com.tallanor.drivers.control;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Controller for serial port communications with MDB devices.
 */
public class SerialPortController {
    private static final String TAG = "SerialPortController";

    // Default serial port settings
    private static final int DEFAULT_BAUD_RATE = 9600;
    private static final int DEFAULT_FLAGS = 0;

    // Singleton instance
    private static SerialPortController instance;

    // Serial port components
    private SerialPort mSerialPortMDB;
    private OutputStream mOutputStreamMDB;
    private InputStream mInputStreamMDB;
    private ReadThreadMDB mReadThreadMDB;
    private Handler mReceiveHandlerMDB;

    /**
     * Gets the singleton instance of this controller.
     */
    public static synchronized SerialPortController getInstance() {
        if (instance == null) {
            instance = new SerialPortController();
        }
        return instance;
    }

    /**
     * Sets the message handler for receiving serial port data.
     *
     * @param handler The handler to receive messages
     */
    public void setHandlerMDB(Handler handler) {
        this.mReceiveHandlerMDB = handler;
    }

    /**
     * Thread that continuously reads from the MDB serial port.
     */
    private class ReadThreadMDB extends Thread {
        private boolean isRunning;

        public void setRun(boolean run) {
            this.isRunning = run;
        }

        @Override
        public void run() {
            super.run();

            // The thread keeps to the stream it started with, so a close or reopen from another
            // thread makes its next read fail instead of reaching a nulled or new stream.
            final InputStream inputStream = mInputStreamMDB;
            if (inputStream == null) {
                Log.e(TAG, "ReadThreadMDB: input stream is null");
                return;
            }

            Log.d(TAG, "ReadThreadMDB started");
            byte[] buffer;

            // The loop exits only between reads; a read that blocks keeps the thread alive until
            // data arrives or the stream errors.
            while (isRunning && !isInterrupted()) {
                try {
                    // A fresh buffer per read is required because the array itself is handed to
                    // the handler; reusing one would let the next read overwrite bytes before they
                    // are consumed.
                    buffer = new byte[512];
                    int size = inputStream.read(buffer);

                    // Data read while no handler is set is dropped, not queued.
                    if (size > 0 && mReceiveHandlerMDB != null) {
                        Message msg = mReceiveHandlerMDB.obtainMessage();
                        msg.what = 80; // Message type for MDB data
                        // Only the first arg1 bytes of obj are valid; the rest of the 512-byte
                        // array is zero-filled.
                        msg.arg1 = size;
                        msg.obj = buffer;
                        mReceiveHandlerMDB.sendMessage(msg);

                        Log.d(TAG, "Read " + size + " bytes from MDB port");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error reading from MDB port: " + e.getMessage());
                    e.printStackTrace();
                    // Any read error ends the thread for good; the port stays open but nothing is
                    // read until it is reopened.
                    return;
                }
            }

            Log.d(TAG, "ReadThreadMDB stopped");
        }
    }

    /**
     * Opens and initializes the MDB serial port.
     */
    public void openSerialPortMDB(String port, int baudrate) {
        try {
            Log.d(TAG, "Opening MDB port: " + port + " with baud rate: " + baudrate);

            // Close any existing port
            closeSerialPortMDB();

            // Check if port path is valid
            if (port == null || port.isEmpty()) {
                throw new InvalidParameterException("Port path cannot be empty");
            }

            // Open the serial port
            File device = new File(port);
            // Opening failures are caught below and only logged, so callers cannot tell from this
            // method whether the port is open.
            mSerialPortMDB = new SerialPort(device, baudrate, DEFAULT_FLAGS);
            mOutputStreamMDB = mSerialPortMDB.getOutputStream();
            mInputStreamMDB = mSerialPortMDB.getInputStream();

            // Stop any existing read thread
            if (mReadThreadMDB != null) {
                // Interrupting does not unblock a pending stream read; the old thread may stay
                // alive until its read returns or fails.
                mReadThreadMDB.interrupt();
                mReadThreadMDB = null;
            }

            // Start a new read thread
            mReadThreadMDB = new ReadThreadMDB();
            mReadThreadMDB.setName("ReadThreadMDB");
            mReadThreadMDB.setRun(true);
            mReadThreadMDB.setPriority(Thread.MAX_PRIORITY);
            mReadThreadMDB.start();

            Log.d(TAG, "MDB port opened successfully");
        } catch (IOException | SecurityException | InvalidParameterException e) {
            Log.e(TAG, "Error opening MDB port: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens and initializes the MDB serial port with default baud rate.
     */
    public void openSerialPortMDB(String port) {
        // Uses the default of 9600 baud.
        openSerialPortMDB(port, DEFAULT_BAUD_RATE);
    }

    /**
     * Sends data immediately to the MDB device.
     */
    public void writeDataImmediatelyMDB(byte[] data) {
        try {

            // Writes made while no port is open are logged and discarded. A null data array would
            // throw outside the caught IOException.
            if (mOutputStreamMDB != null) {
                mOutputStreamMDB.write(data);
                mOutputStreamMDB.flush();
                Log.d(TAG, "Wrote " + data.length + " bytes to MDB port");
            } else {
                Log.e(TAG, "Cannot write to MDB port - output stream is null");
            }
        } catch (IOException e) {
            Log.e(TAG, "Error writing to MDB port: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Closes the MDB serial port and cleans up resources.
     */
    public void closeSerialPortMDB() {
        Log.d(TAG, "Closing MDB port");

        // Close output stream
        if (mOutputStreamMDB != null) {
            try {
                mOutputStreamMDB.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing MDB output stream: " + e.getMessage());
                e.printStackTrace();
            }
            mOutputStreamMDB = null;
        }

        // Close input stream
        if (mInputStreamMDB != null) {
            try {
                // Closing the input stream is what makes a blocked read fail, which lets the read
                // thread end via its IOException path.
                mInputStreamMDB.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing MDB input stream: " + e.getMessage());
                e.printStackTrace();
            }
            mInputStreamMDB = null;
        }

        // Close serial port
        if (mSerialPortMDB != null) {
            // Fields are nulled after closing so a later open or write sees the port as closed.
            mSerialPortMDB.close();
            mSerialPortMDB = null;
        }

        Log.d(TAG, "MDB port closed");
    }
}
