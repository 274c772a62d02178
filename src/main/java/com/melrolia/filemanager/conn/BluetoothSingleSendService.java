package com.melrolia.filemanager.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melrolia.filemanager.util.LogTool;
import com.melrolia.log.MyLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSingleSendService {

	// Debugging
	private static final String TAG = "BluetoothSingleSendService";
	private static final boolean D = true;

	// Name for the SDP record when creating server socket
	private static final String NAME_SECURE = "BluetoothSecure";
	private static final String NAME_INSECURE = "BluetoothInsecure";

	private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Member fields
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mInsecureAcceptThread;
	private ConnectedThread mConnectedThread;

	private final Context mContext;

	private final String mPath;
	private final String mType;

	/**
	 * Constructor. Prepares a new BluetoothSingleSendService session.
	 * 
	 * @param context
	 *            The UI Activity Context
	 * @param handler
	 *            A Handler to send messages back to the UI Activity
	 */
	public BluetoothSingleSendService(Context context, BluetoothAdapter adapter, Handler handler, String path, String type) {
	    mInsecureAcceptThread = null;
	    mConnectedThread = null;
		mContext = context;
		mAdapter = adapter;
		mHandler = handler;
		mPath = path;
		mType = type;
	}

	/**
	 * Start AcceptThread to begin a session in listening (server) mode.
	 */
	public synchronized void start() {
		if (D) {
			LogTool.d(TAG, "start()");
		}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
        // Cancel any running accept thread
		if (mInsecureAcceptThread != null) {
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}

		// Start the thread to listen on a BluetoothServerSocket
		mInsecureAcceptThread = new AcceptThread(false);
		mInsecureAcceptThread.start();
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {
		if (D) {
			LogTool.d(TAG, "stop");
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
        if (mInsecureAcceptThread != null) {
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}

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
        
        // Cancel the accept thread because we only want to connect to one device
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }

        // Tell the UI that sending has started
        sendMessage(3);
        
        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
	}
	
	private void connectionLost() {
	    if (D) {
	        LogTool.d(TAG, "connectionLost()");
	    }
	    
	    sendMessage(2);
	}
	
    private void connectionFinish() {
        if (D) {
            LogTool.d(TAG, "connectionFinish()");
        }

        sendMessage(5);
    }

	/**
	 * This thread runs while listening for incoming connections. It behaves
	 * like a server-side client. It runs until a connection is accepted (or
	 * until cancelled or timed out).
	 */
	private class AcceptThread extends Thread {
		// The local server socket
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread(boolean secure) {
			BluetoothServerSocket tmp = null;

			// Create a new listening server socket
			try {
				tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, MY_UUID_INSECURE);
			} catch (IOException e) {
			    MyLog.custException(TAG, "", e);
			}
			mmServerSocket = tmp;
		}

		public void run() {
		    if (D) {
		        LogTool.d(TAG, "AcceptThread:run()");
		    }
	
			setName("AcceptThread");
			
			BluetoothSocket socket = null;

			if (mmServerSocket == null) {
				sendMessage(0);
				return;
			}

			try {
				// This is a blocking call and will only return on a
				// successful connection, a timeout or an exception
				socket = mmServerSocket.accept(30000);
			} catch (IOException e) {
			    MyLog.custException(TAG, "", e);
			    
                LogTool.d(TAG, "accept() timeout");
                
                cancel();
                
                sendMessage(0);
                
                return;
			}

			// If a connection was accepted
			if (socket != null) {
				connected(socket, socket.getRemoteDevice());
			}
				
			cancel();
		}

		public void cancel() {
		    if (D) {
		        LogTool.d(TAG, "AcceptThread:cancel()");
		    }
		    
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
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

			mmDataInStream = new DataInputStream(tmpIn);
			mmDataOutStream = new DataOutputStream(tmpOut);
		}

		public void run() {
		    if (D) {
                LogTool.d(TAG, "ConnectedThread:run()");
            }
			
			// send file data
			try {
	            if (D) {
	                LogTool.d(TAG, "mPath = " + mPath);
	            }
	            
	            File f = new File(mPath);
	            
	            if (f.exists()) {
	            	sendFile(f, mType);
	            	sendMessage(4);
	            }

	            String done = "DONE:";
	            mmDataOutStream.write(done.getBytes());
	            mmDataOutStream.flush();
			} catch (IOException e) {
			    MyLog.custException(TAG, "", e);
			    closeDataStream();
			    
		        downloadFinished();
		        
		        connectionLost();
		        
		        return;
			}

            closeDataStream();

            downloadFinished();
            
            connectionFinish();
		}

		public void cancel() {
		    if (D) {
		        LogTool.d(TAG, "ConnectedThread:cancel()");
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
        
        private void sendFile(File file, String type) throws IOException {
        	
    		sendMessage(6, (int) file.length());
        	
    		// write total bytes
            mmDataOutStream.write("TOTA:".getBytes());
            mmDataOutStream.writeInt((int) file.length());
            mmDataOutStream.write("FILE:".getBytes());
            
            // write name
            String name = file.getName();
            if (D) {
                LogTool.d(TAG, "sendFile name = " + name);
            }
            
            byte[] nameBytes = name.getBytes();
            mmDataOutStream.writeInt(nameBytes.length);
            if (D) {
                LogTool.d(TAG, "sendFile name length = " + name.length());
            }
            
            mmDataOutStream.write(nameBytes);
            
            // write mime type
            mmDataOutStream.write("TYPE:".getBytes());
            mmDataOutStream.writeInt(type.length());
            mmDataOutStream.write(type.getBytes());

            // write file data
            mmDataOutStream.write("DATA:".getBytes());
            mmDataOutStream.writeInt((int) file.length());
            mmDataOutStream.flush();
            
            InputStream in = new FileInputStream(file);
            
            try {
                final int BUFF_SIZE = 1024;
                byte[] buffer = new byte[BUFF_SIZE];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    mmDataOutStream.write(buffer, 0, len);
                    mmDataOutStream.flush();

                    sendMessage(7, len);
                }
                mmDataOutStream.write("ENDF:".getBytes());
                mmDataOutStream.flush();
            } finally {
                in.close();
            }
            if (D) {
                LogTool.d(TAG, "write done");
            }
            
            String cmd = readCommand();
            if (D) {
                LogTool.d(TAG, "cmd = " + cmd);
            }
            
            if (!"OKAY:".equals(cmd)) {
                throw new IOException("Invalid client confirm.");
            }
        }
        
        private String readCommand() throws IOException {
            // every command is four letters followed by a colon
            final int CMD_LEN = "XXXX:".length();
            byte[] buffer = new byte[CMD_LEN];

            mmDataInStream.readFully(buffer, 0, CMD_LEN);
            return new String(buffer);
        }
        
        private void downloadFinished() {
        	LogTool.d(TAG, "ConnectedThread:downloadFinished()");
        	
            try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			    MyLog.custException(TAG, "", e);
			}
			
            try {
				mmSocket.close();
			} catch (IOException e) {
			    MyLog.custException(TAG, "", e);
			}
        }
	}
}
