/*
 * Receives files over an insecure RFCOMM link to a chosen Bluetooth device and saves them under
 * the bluetooth folder of external storage. connect starts a ConnectThread, which retries the
 * socket connection and then hands the socket to connected, which starts a ConnectedThread to read
 * the tagged stream. Progress goes to the caller's Handler as integer codes: 3 on connect, 6 with
 * the announced total, 7 with each chunk's byte count and 4 with a FileInfo per saved file. The
 * end is reported as 5 for a normal finish, 1 for a lost or aborted link, or 0 when connecting
 * fails. The two thread fields are shared state, swapped only inside the synchronized methods
 * connect, stop and connected.
 */
package com.melrolia.filemanager.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melrolia.filemanager.FileInfo;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothMultiReceiveService {
    private static final String TAG = "BluetoothMultiReceiveService";
    private static final boolean D = true;
    /**
     * Service record UUID that the insecure RFCOMM socket is created against.
     */
    private static final UUID MY_UUID_INSECURE = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Built once when the class loads; every received file must resolve strictly inside this
     * folder, as isInsideFolder checks.
     */
    private static final String BT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/bluetooth/";
    // the longest name or MIME type a sender may announce
    private static final int MAX_FIELD_LENGTH = 4096;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * At most one of each thread is referenced at a time; connect, stop and connected cancel the
     * old one before replacing or dropping it.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private final Context mContext;

    public BluetoothMultiReceiveService(Context context,
            BluetoothAdapter adapter, Handler handler) {
        mConnectThread = null;
        mConnectedThread = null;
        mContext = context;
        mAdapter = adapter;
        mHandler = handler;
    }

    /**
     * Cancels any running transfer and any pending connection before starting a new ConnectThread,
     * so repeated calls never leave two threads on this service. Returns at once; the outcome
     * arrives later as code 3 or 0.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        if (D) {
            LogTool.d(TAG, "connect()");
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
    }

    /**
     * Closes the sockets of both threads and drops the references; it does not wait for the
     * threads to exit.
     */
    public synchronized void stop() {
        if (D) {
            LogTool.d(TAG, "stop()");
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    /**
     * In these overloads obj carries a FileInfo and arg1 carries a count; the bare form sends only
     * the code.
     */
    private void sendMessage(int what, FileInfo info) {
        Message msg = mHandler.obtainMessage(what);
        msg.obj = info;
        mHandler.sendMessage(msg);
    }

    private void sendMessage(int what) {
        Message msg = mHandler.obtainMessage(what);
        mHandler.sendMessage(msg);
    }

    private void sendMessage(int what, int arg1) {
        Message msg = mHandler.obtainMessage(what);
        msg.arg1 = arg1;
        mHandler.sendMessage(msg);
    }

    /**
     * Runs on ConnectThread's thread and holds the service lock, so the thread swap cannot
     * interleave with connect or stop. Code 3 is posted before the reader starts, so the handler
     * sees it ahead of any 6, 7 or 4.
     */
    private synchronized void connected(BluetoothSocket socket,
            BluetoothDevice device) {
        LogTool.d(TAG, "connected()");
        LogTool.d(TAG, "BluetoothSocket is connected: "
                + socket.isConnected());
        LogTool.d(TAG, "BluetoothDevice address: " + device.getAddress());
        LogTool.d(TAG, "BluetoothDevice bondstate: " + device.getBondState());
        LogTool.d(TAG, "BluetoothDevice name: " + device.getName());
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        sendMessage(3);
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
    }

    private void connectionFailed() {
        LogTool.d(TAG, "connectionFailed()");
        sendMessage(0);
    }

    private void connectionLost() {
        LogTool.d(TAG, "connectionLost()");
        sendMessage(1);
    }

    private void connectionFinish() {
        LogTool.d(TAG, "connectionFinish()");
        sendMessage(5);
    }

    /**
     * Every tag on the wire is five ASCII bytes and every length is a big-endian four-byte int.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final DataInputStream mmDataInStream;
        private final DataOutputStream mmDataOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
            mmDataInStream = new DataInputStream(tmpIn);
            mmDataOutStream = new DataOutputStream(tmpOut);
        }

        /**
         * Loop: TOTA: carries an int total, FILE: carries one complete file, DONE: ends with code
         * 5 and ERRO: ends with code 1. Any other tag also stops the loop and falls into the else
         * branch below, giving code 5.
         */
        public void run() {
            if (D) {
                LogTool.d(TAG, "ConnectedThread::run()");
            }
            String command = null;
            try {
                while (true) {
                    command = readCommand();
                    if (D) {
                        LogTool.d(TAG, "command = " + command);
                    }
                    if ("DONE:".equals(command)
                            || "ERRO:".equals(command)) {
                        break;
                    }
                    if ("TOTA:".equals(command)) {
                        int total_length = readLength();
                        sendMessage(6, total_length);
                        continue;
                    }
                    if ("FILE:".equals(command)) {
                        FileInfo info = readFile();
                        sendMessage(4, info);
                    } else {
                        if (D) {
                            LogTool.e(TAG, "Unknown command.");
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                // Any IOException ends the connection with code 1 after the streams and the socket
                // are closed. This includes a bad field length, a rejected name or an unexpected
                // tag raised inside readFile.
                MyLog.custException(TAG, "", e);
                closeDataStream();
                cancel();
                connectionLost();
                return;
            }
            if ("ERRO:".equals(command)) {
                closeDataStream();
                cancel();
                connectionLost();
                return;
            } else {
                closeDataStream();
                cancel();
                connectionFinish();
                return;
            }
        }

        public void cancel() {
            LogTool.d(TAG, "ConnectedThread::cancel()");
            try {
                mmSocket.close();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
        }

        private void closeDataStream() {
            try {
                mmDataInStream.close();
                mmDataOutStream.close();
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
        }

        /**
         * Sent only after ENDF: has arrived and the file is closed, so the sender knows the file
         * was written.
         */
        private void okay() throws IOException {
            StringBuffer sb = new StringBuffer();
            sb.append("OKAY:");
            mmDataOutStream.write(sb.toString().getBytes());
            mmDataOutStream.flush();
        }

        /**
         * Record after FILE:: name length, name bytes, TYPE:, type length, type bytes, DATA:, data
         * length, data bytes, ENDF:. The output file is created before the type is read, so every
         * later failure reaches the catch that deletes it.
         */
        private FileInfo readFile() throws IOException {


            int len = readLength();// read the length of file's name
            String name = readName(len);
            if (D) {
                LogTool.d(TAG, "name = " + name);
            }

            // Nothing is opened unless the canonical path of the file from Utils.getFileToSaveAs
            // lies under BT_FOLDER, so a name whose resolved path climbs out of the folder is
            // refused.
            File file = Utils.getFileToSaveAs(name, BT_FOLDER);
            if (!isInsideFolder(file, BT_FOLDER)) {
                throw new IOException("Invalid file name: " + name);
            }
            String path = file.getPath();
            FileOutputStream fo = new FileOutputStream(file);
            try {
            String cmd = readCommand();// read TYPE:
            if (D) {
                LogTool.d(TAG, "cmd = " + cmd);
            }
            if (!"TYPE:".equals(cmd)) {
                fo.close();
                throw new IOException("Unexpected command, should be "
                        + "TYPE:");
            }
            len = readLength();// read length of file's mime type
            String type = readType(len);
            if (D) {
                LogTool.d(TAG, "type = " + type);
            }
            cmd = readCommand();// read DATA:
            if (D) {
                LogTool.d(TAG, "cmd = " + cmd);
            }
            if (!"DATA:".equals(cmd)) {
                fo.close();
                throw new IOException("Unexpected command, should be "
                        + "DATA:");
            }
            len = readLength();// read length of file data
            if (D) {
                LogTool.d(TAG, "file length = " + len);
            }
            // Example with 2500 bytes: two 1024-byte reads bring bytes to 2048, then 2048 + 1024 >
            // 2500 reads the last 452. The handler gets code 7 three times, with 1024, 1024 and
            // 452. A length of zero skips the loop and leaves an empty file.
            int bytes = 0;
            int buffer_length = 1024;
            byte[] buffer = new byte[buffer_length];
            while (bytes < len) {
                if (bytes + buffer_length > len) {
                    mmDataInStream.readFully(buffer, 0, len - bytes);
                    fo.write(buffer, 0, len - bytes);
                    sendMessage(7, len
                            - bytes);
                    bytes = bytes + len - bytes;
                } else {
                    mmDataInStream.readFully(buffer, 0, buffer_length);
                    fo.write(buffer, 0, buffer_length);
                    bytes = bytes + buffer_length;
                    sendMessage(7,
                            buffer_length);
                }
            }
            // Only a trailing ENDF: leads to OKAY: and a FileInfo holding the saved path and the
            // announced MIME type.
            cmd = readCommand();// read ENDF:
            if (D) {
                LogTool.d(TAG, "cmd = " + cmd);
            }
            if (!"ENDF:".equals(cmd)) {
                fo.close();
                throw new IOException("Unexpected command, should be "
                        + "ENDF:");
            } else {
                fo.close();

                okay();
                return new FileInfo(path, type);
            }
            } catch (IOException e) {
                fo.close();
                file.delete();
                throw e;
            }
        }

        /**
         * Canonical paths resolve ".." segments and symbolic links before the comparison. The
         * added separator keeps the folder itself, or a sibling such as "bluetooth2", from
         * passing.
         */
        private boolean isInsideFolder(File file, String folder) throws IOException {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        }

        /**
         * The announced length must be between 0 and MAX_FIELD_LENGTH before the buffer is
         * allocated, so a huge or negative value fails with IOException. The bytes are decoded
         * with the platform default charset.
         */
        private String readName(int len) throws IOException {
            if (len < 0 || len > MAX_FIELD_LENGTH) {
                throw new IOException("Invalid length: " + len);
            }
            byte[] buffer = new byte[len];
            mmDataInStream.readFully(buffer, 0, len);
            return (new String(buffer));
        }

        /**
         * Same bound and decoding as readName, applied to the MIME type.
         */
        private String readType(int len) throws IOException {
            if (len < 0 || len > MAX_FIELD_LENGTH) {
                throw new IOException("Invalid length: " + len);
            }
            byte[] buffer = new byte[len];
            mmDataInStream.readFully(buffer, 0, len);
            return (new String(buffer));
        }

        /**
         * "XXXX:" only supplies the length of five. readFully blocks until all five bytes arrive,
         * or throws EOFException if the stream ends first.
         */
        private String readCommand() throws IOException {
            int CMD_LEN = "XXXX:".length();
            byte[] buffer = new byte[CMD_LEN];
            mmDataInStream.readFully(buffer, 0, CMD_LEN);
            return (new String(buffer));
        }

        /**
         * Reads four bytes as a big-endian int with no range check of its own.
         */
        private int readLength() throws IOException {
            return mmDataInStream.readInt();

        }

    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        /**
         * If socket creation throws, mmSocket stays null and run reports code 0 without trying to
         * connect.
         */
        public ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = device
                        .createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
            mmSocket = tmp;
        }

        public void run() {
            if (D) {
                LogTool.d(TAG, "ConnectThread::run()");
            }
            setName("ConnectThread");
            if (mmSocket == null) {
                connectionFailed();
                return;
            }
            // Discovery is stopped first because it competes with the connection attempt for the
            // radio.
            mAdapter.cancelDiscovery();
            boolean success = false;
            int times = 0;
            // up to three failed connection attempts, two seconds apart
            do {
                try {
                    if (mmSocket != null) {
                        if (D) {
                            LogTool.d(TAG, "mmSocket.connect()");
                        }
                        mmSocket.connect();
                        if (mmSocket.isConnected()) {
                            success = true;
                        }
                    }
                } catch (IOException e) {
                    MyLog.custException(TAG, "", e);
                    times++;
                }
                if (D) {
                    LogTool.d(TAG, "success = " + success);
                    LogTool.d(TAG, "times = " + times);
                }
                // The pause follows every attempt, a successful one included, so connected runs
                // about two seconds after the link comes up.
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    MyLog.custException(TAG, "", e);
                }
            } while (success == false && times < 3);
            // After three failures the socket is closed and code 0 is posted; on success the
            // socket passes to connected and its ConnectedThread.
            if (!success) {
                cancel();
                connectionFailed();
            } else {
                connected(mmSocket, mmDevice);
            }
        }

        /**
         * Does nothing when socket creation failed and mmSocket is null.
         */
        public void cancel() {
            if (D) {
                LogTool.d(TAG, "ConnectThread::cancel()");
            }
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }
        }

    }

}
