/*
 * Receives one file over an RFCOMM Bluetooth connection and stores it in a bluetooth folder under
 * external storage, reporting progress to a Handler through integer message codes. connect()
 * starts a ConnectThread that retries the socket connection; on success it calls connected(),
 * which starts a ConnectedThread that reads a stream of five-byte command tags, four-byte lengths
 * and raw bytes. connect(), stop() and connected() synchronize on the service and replace the two
 * thread fields, cancelling any earlier thread by closing its socket. A session ends with code 5
 * after a DONE: tag, 1 after an ERRO: tag or an I/O error, and 0 when connecting fails.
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

public class BluetoothSingleReceiveService {

	// Debugging
	private static final String TAG = "BluetoothSingleReceiveService";
	/**
	 * Every debug log call below is guarded by this flag, so setting it false silences them
	 * without touching the error logs.
	 */
	private static final boolean D = true;

	/**
	 * Must equal the UUID that BluetoothSingleSendService listens on, or the connection cannot be
	 * made.
	 */
	private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Evaluated once when the class loads; the trailing slash lets it be used directly as a folder
	 * prefix.
	 */
	private static final String BT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/bluetooth/";
	// the longest name or MIME type a sender may announce
	private static final int MAX_FIELD_LENGTH = 4096;

	// Member fields
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	/**
	 * Both thread fields are read and replaced only inside synchronized methods, so connect(),
	 * stop() and connected() never race over them.
	 */
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private final Context mContext;

	/**
	 * Constructor. Prepares a new BluetoothSingleReceiveService session.
	 * 
	 * @param context The UI Activity Context
	 * @param handler A Handler to send messages back to the Activity
	 */
	public BluetoothSingleReceiveService(Context context, BluetoothAdapter adapter, Handler handler) {
        mConnectThread = null;
        mConnectedThread = null;
        mContext = context;
        mAdapter = adapter;
        mHandler = handler;
	}

	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 * 
	 * @param device The BluetoothDevice to connect
	 * @param secure Unused; an insecure socket is always created
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {

		if (D) {
			LogTool.d(TAG, "connect()");
		}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			// Closing the socket of a running ConnectedThread makes its blocked read throw, so
			// that thread ends through its connectionLost() path.
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Start the thread that connects to the device
		mConnectThread = new ConnectThread(device, secure);
		// connect() returns at once; the outcome arrives later on the Handler as code 3 or code 0.
		mConnectThread.start();

	}

	/**
	 * Stop all threads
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
	 * The FileInfo travels in msg.obj; the other overloads carry nothing or an int in arg1.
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
     * Start the ConnectedThread to begin managing a Bluetooth connection
     * 
     * @param socket
     *            The BluetoothSocket on which the connection was made
     * @param device
     *            The BluetoothDevice that has been connected
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {

        if (D) {
            LogTool.d(TAG, "connected()");
        }

        if (D) {
            LogTool.d(TAG, "BluetoothSocket is connected: " + socket.isConnected());
            LogTool.d(TAG, "BluetoothDevice address: " + device.getAddress());
            LogTool.d(TAG, "BluetoothDevice bondstate: " + device.getBondState());
            LogTool.d(TAG, "BluetoothDevice name: " + device.getName());
        }

        
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        
        // Code 3 is posted before the reading thread starts, so the Handler sees it before any
        // progress message.
        sendMessage(3);

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

    }
    
    private void connectionFailed() {

        if (D) {
            LogTool.d(TAG, "connectionFailed()");
        }

        // Code 0 means no connection was made, whether the socket could not be created or all
        // retries failed.
        sendMessage(0);
    }
    
    private void connectionLost() {
        if (D) {
            LogTool.d(TAG, "connectionLost()");
        }

        // Code 1 is used both when the sender reports ERRO: and when any read or write throws.
        sendMessage(1);
    }
    
    private void connectionFinish() {
        if (D) {
            LogTool.d(TAG, "connectionFinish()");
        }

        // Code 5 is posted only after a DONE: tag has been read and the streams and socket are
        // closed.
        sendMessage(5);
    }

	/**
	 * This thread runs while attempting to make an outgoing connection with a
	 * device. It retries a few times; the connection either succeeds or
	 * fails.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;

			// Get a BluetoothSocket for a connection with the given
			// BluetoothDevice
			try {
				// If creation fails the field stays null, and run() reports the failure instead of
				// throwing.
				tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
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

			// Without this check, a socket that could not be created would make the retry loop
			// spin without ever counting a failure.
			if (mmSocket == null) {
			    connectionFailed();
			    return;
			}

			// Always cancel discovery because it will slow down a connection
			mAdapter.cancelDiscovery();
			
			boolean success = false;
			int times = 0;
			// times counts only connect() exceptions, so the loop stops after three failures,
			// taking at least 6 seconds because of the pause after each try.
			do {
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					if (mmSocket != null){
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
				try {
					// The pause also runs after a successful connect, delaying connected() by 2
					// seconds.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				    MyLog.custException(TAG, "", e);
				}
			} while (!success && times < 3);

			if (!success) {
			    cancel();
			    connectionFailed();
			} else {
			    // connected() runs on this thread but synchronizes on the outer service, so it
			    // cannot interleave with connect() or stop().
			    connected(mmSocket, mmDevice);
			}
		}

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

	/**
	 * This thread runs during a connection with a remote device. It handles all
	 * incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread {
	    private final BluetoothSocket mmSocket;
		private final DataInputStream mmDataInStream;
        private final DataOutputStream mmDataOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			    MyLog.custException(TAG, "", e);
			}

			// If getting the streams failed these wrap null, and the first read in run() throws,
			// ending the thread as a lost connection.
			mmDataInStream = new DataInputStream(tmpIn);
			mmDataOutStream = new DataOutputStream(tmpOut);
		}

		public void run() {
		    if (D) {
		        LogTool.d(TAG, "ConnectedThread::run()");
		    }
			
			try {
	            // The loop ends only on a DONE: or ERRO: tag or on an exception; an unknown tag is
	            // logged and the next five bytes are read as a new tag.
	            while (true) {
	                String command = readCommand();
	                if (D) {
	                    LogTool.d(TAG, "command = " + command);
	                }

	                // Because the five-byte tag is compared exactly, a stream that falls out of
	                // step is reported as unknown and the loop keeps reading.
	                if ("DONE:".equals(command)) {
	                    // when the downloadings are all finished, stop receiving thread
	                    break;
	                } else if ("ERRO:".equals(command)) {
	                    // when the other side reports an error, treat the connection as lost
	                    closeDataStream();
	                    
	                    cancel();
	                    
	                    connectionLost();
	                    
	                    return;
	                } else if ("TOTA:".equals(command)) {
	                    // TOTA: is followed by a big-endian int, the total byte count, which is
	                    // forwarded as code 6 with that count in arg1.
	                    int total_length = readLength();
	                    sendMessage(6, total_length);
	                } else if ("FILE:".equals(command)) {
	                    // readFile() consumes the whole FILE: record through ENDF: and replies
	                    // OKAY:, so the loop resumes at the next top-level tag.
	                    FileInfo info = readFile();
	                    
	                    sendMessage(4, info);
	                } else {
	                    LogTool.e(TAG, "Unknown command.");
	                }
	            }
			} catch (IOException e) {
			    MyLog.custException(TAG, "", e);
			    closeDataStream();
			    
		        cancel();
		        
		        connectionLost();
		        
		        return;
			}
			
			// On the normal path the streams are closed before the socket, and then code 5 is
			// reported.
			closeDataStream();
			
            cancel();
    
            connectionFinish();
		}

		public void cancel() {
		    if (D) {
		        LogTool.d(TAG, "ConnectedThread::cancel()");
		    }
		    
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
		 * The reply has no length field; the sender reads exactly five bytes and compares them
		 * with OKAY:.
		 */
		private void okay() throws IOException {
		    StringBuffer sb = new StringBuffer();
            sb.append("OKAY:");
            
            mmDataOutStream.write(sb.toString().getBytes());
            mmDataOutStream.flush();
		}

        /**
         * Expects, after the FILE: tag already read: an int name length and the name bytes, TYPE:
         * with an int length and the type bytes, DATA: with an int length and that many bytes,
         * then ENDF:.
         */
        private FileInfo readFile() throws IOException {
            // read name
            int len = readLength();
            if (D) {
                LogTool.d(TAG, "name length = " + len);
            }
            
            // getName() drops any directory parts, so a sent name such as "a/b.txt" is saved as
            // "b.txt".
            String name = new File(readName(len)).getName();
            if (D) {
                LogTool.d(TAG, "name = " + name);
            }
            
            File f = Utils.getFileToSaveAs(name, BT_FOLDER);
            // Comparing canonical paths with the separator appended also rejects a folder that
            // merely shares the prefix, such as "bluetooth2".
            ensureInFolder(f);
            FileOutputStream fo = new FileOutputStream(f);
            String type;
            try {
            
            // read type
            String cmd = readCommand();
            if (D) {
                LogTool.d(TAG, "cmd = " + cmd);
            }
            
            // A wrong tag here means the stream is out of step, so reading stops and the partial
            // file is removed by the catch below.
            if (!"TYPE:".equals(cmd)) {
                fo.close();
                throw new IOException("Unexpected command, should be TYPE:");
            }
            
            len = readLength();
            type = readType(len);
            if (D) {
                LogTool.d(TAG, "type = " + type);
            }
            
            // read file data
            cmd = readCommand();
            if (D) {
                LogTool.d(TAG, "cmd = " + cmd);
            }
            
            if (!"DATA:".equals(cmd)) {
                fo.close();
                throw new IOException("Unexpected command, should be DATA:");
            }
            
            // A zero or negative length skips the copy loop and leaves an empty file.
            len = readLength();
            if (D) {
                LogTool.d(TAG, "file length = " + len);
            }
            
            final int BUFF_SIZE = 1024;
            byte[] buffer = new byte[BUFF_SIZE];
            int bytes = 0;
            // Reads in 1024-byte chunks and shrinks the last one; for len = 2500 the chunks are
            // 1024, 1024 and 452, each posted as code 7 with that count in arg1.
            while (bytes < len) {
                if (bytes + BUFF_SIZE > len) {
                    int remain = len - bytes;
                    mmDataInStream.readFully(buffer, 0, remain);
                    fo.write(buffer, 0, remain);
                    bytes += remain;
                    sendMessage(7, remain);
                } else {
                    mmDataInStream.readFully(buffer, 0, BUFF_SIZE);
                    fo.write(buffer, 0, BUFF_SIZE);
                    bytes += BUFF_SIZE;
                    sendMessage(7, BUFF_SIZE);
                }
            }
            
            // read ENDF
            cmd = readCommand();
            if (D) {
                LogTool.d(TAG, "cmd = " + cmd);
            }
            
            if (!"ENDF:".equals(cmd)) {
                fo.close();
                throw new IOException("Unexpected command, should be ENDF:");
            }
            } catch (IOException e) {
                // Any failure inside the record deletes the partial file before the exception
                // reaches run(), which then reports a lost connection.
                fo.close();
                f.delete();
                throw e;
            }
            
            fo.close();
            
            // OKAY: is sent only after the file is fully written and closed, so the sender's
            // confirmation means the data is on disk.
            okay();
            
            return new FileInfo(f.getPath(), type);
        }
        
        private void ensureInFolder(File f) throws IOException {
            String base = new File(BT_FOLDER).getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(base)) {
                throw new IOException("File name outside of the receive folder");
            }
        }
        
        /**
         * The 4096 bound stops a bad length from forcing a huge allocation; bytes are decoded with
         * the platform default charset, as the sender encodes them.
         */
        private String readName(int len) throws IOException {
            if (len < 0 || len > MAX_FIELD_LENGTH) {
                throw new IOException("Invalid length: " + len);
            }
            byte[] buffer = new byte[len];

            mmDataInStream.readFully(buffer, 0, len);
            return new String(buffer);
        }
        
        private String readType(int len) throws IOException {
            if (len < 0 || len > MAX_FIELD_LENGTH) {
                throw new IOException("Invalid length: " + len);
            }
            byte[] buffer = new byte[len];

            mmDataInStream.readFully(buffer, 0, len);
            return new String(buffer);
        }
        
        /**
         * readFully blocks until all five bytes arrive and throws EOFException if the stream ends
         * first.
         */
        private String readCommand() throws IOException {
            // every command is four letters followed by a colon
            final int CMD_LEN = "XXXX:".length();
            byte[] buffer = new byte[CMD_LEN];

            mmDataInStream.readFully(buffer, 0, CMD_LEN);
            return new String(buffer);
        }
        
        /**
         * Reads four bytes as a big-endian int, matching DataOutputStream.writeInt on the sending
         * side.
         */
        private int readLength() throws IOException {
            return mmDataInStream.readInt();
        }
	}
}
