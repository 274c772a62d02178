package com.melrolia.filemanager.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melrolia.filemanager.util.LogTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSendService {
	
	public String PATH ="mnt/sdcard/sss.png";
	public String TYPE ="image";
	// Debugging
	private static final String TAG = "BluetoothSendService";

	// Name and MY_UUID Number
	private static final String NAME_INSECURE = "BluetoothInsecure";

	// Member fields
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectedThread mConnectedThread;
	public Context context;

	// Unique UUID for this application
	private static final UUID MY_UUID_INSECURE = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote device
	
	private int mState;
	private AcceptThread mAcceptThread;

	
	/**
	 * Constructor. Prepares a new BluetoothSend session.
	 * @param context  The UI context.
	 * @param handler  A handler to send message to the Activity.
	 */
	public BluetoothSendService(Context context, Handler handler, String PATH, String TYPE) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
		this.context=context;
		this.PATH=PATH;
		this.TYPE=TYPE;
	}
	
	//Sets the current connection state of the bluetooth transmission.
	private synchronized void setState(int state) {
		LogTool.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}
	
	public synchronized int getState() {
		return mState;
	}
	
	//Start the send service in listening mode
	
	public synchronized void start() {
		LogTool.d(TAG, "start");
		
		if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
		//Create and run the AcceptThread if none exists
		setState(STATE_LISTEN);
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread(false);
			mAcceptThread.start();
		}
	}
	
	//Start connected using thread
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType) {
		LogTool.d(TAG, "connected, Socket Type:" + socketType);
		//Cancel thread currently carries out the end of the connection
		if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
		// Cancel the accept thread because we only want to connect to one device
		if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
		
		//Send the name of the connected device to the user interface Activity
		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		
		setState(STATE_CONNECTED);
		//View thread to perform the management of connections and transmission
		mConnectedThread = new ConnectedThread(socket, socketType);
		mConnectedThread.start();
	}
	
	//Stop all threads.
	public synchronized void stop() {
		LogTool.d(TAG, "stop");
		if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
		if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
		setState(STATE_NONE);
	}
	
	
	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * @param out
	 */
	public void write(byte[] out) {
		//Create a temporary object
		ConnectedThread r;
		//Synchronization ConnectedThread a copy
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		//Perform unsynchronized write
		r.write(out);
	}
	
	
	//Indicates that the connection was lost or the transfer ended.
	private void connectionLost() {
		//Sending a failure message back to the Activity
		Message msg = mHandler.obtainMessage(7);
		mHandler.sendMessage(msg);
		
		//Restart listening
		BluetoothSendService.this.start();
	}
	
	
	/**
	 ** This thread runs while listening for incoming connections. It behaves like a server-side client. It runs until a connection is accepted (or until cancelled).
	 */
	private class AcceptThread extends Thread {
		//Local server socket
		private final BluetoothServerSocket mmServerSocket;
		private String mSocketType;
		
		public AcceptThread(boolean secure) {
			BluetoothServerSocket tmp = null;
			mSocketType = secure ? "Secure" : "Insecure";
			
			//Create a new listening server socket
			try {
				tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(
					NAME_INSECURE, MY_UUID_INSECURE);
			} catch (IOException e) {
				LogTool.e("Socket Type: " + mSocketType + "listen() failed", e.toString());
			}
			mmServerSocket = tmp;
		}
		
		public void run() {
			LogTool.d(TAG, "Socket Type: " + mSocketType + "BEGIN mAcceptThread" + this);
			setName("AcceptThread" + mSocketType);
			
			BluetoothSocket socket = null;
			
			// Listen to the server socket if we're not connected
			while (mState != STATE_CONNECTED) {
				try {
					//This is a blocking call, returns on a connection or an exception
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					LogTool.e("Socket Type: " + mSocketType + "accept() failed", e.toString());
					break;
				}
				
				// If a connection was accepted
				if (socket != null) {
					synchronized (BluetoothSendService.this) {
						switch (mState) {
						case STATE_LISTEN:
						case STATE_CONNECTING:
							//Normal case. Start the connection ConnectedThread threads.
							connected(socket, socket.getRemoteDevice(), mSocketType);
							break;
						case STATE_NONE:
						case STATE_CONNECTED:
							//Not ready or already connected. Close the new socket.
							try {
								socket.close();
							} catch (IOException e) {
								LogTool.e("Could not close unwanted socket", e.toString());
							}
							break;
						}
					}
				}
			}
			LogTool.d(TAG, "END mAcceptThread, socket Type: " + mSocketType);
		}
		
		public void cancel() {
			LogTool.d(TAG, "Socket Type" + mSocketType + "cancel " + this);
			try {
				mmServerSocket.close();
			} catch (IOException e) {
				LogTool.e("Socket Type" + mSocketType + "close() of server failed", e.toString());
			}
		}
	}
	
	//This thread runs during a connection with a remote device. It handles all incoming and outgoing transmissions.
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		
		public ConnectedThread(BluetoothSocket socket, String socketType) {
			LogTool.d(TAG, "create ConnectedThread: " + socketType);
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			
			//Get the BluetoothSocket input and output flow
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}catch (IOException e) {
				LogTool.e("temp sockets not created", e.toString());
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}
		
		public void run() {
			LogTool.d(TAG, "BEGIN mConnectedThread");
			byte[] buffer = new byte[1024];
			FileInputStream fis = null;
			try {
				File f = new File(PATH);
				fis = new FileInputStream(f);
				byte[] buf = new byte[10*1024];
				//Header: name/size/type
				String[] pathParts = PATH.split("/");
				
				LogTool.d("WRITE FILE TOTAL SIZE",(f.length())+"/"+pathParts[pathParts.length-1]+"/"+TYPE);
				String message =pathParts[pathParts.length-1]+"/"+(f.length())+"/"+TYPE;//这里已经传了文件名 文件大小 文件类型
				byte[] send = message.getBytes();

				mmOutStream.write(send);
				mmOutStream.flush();
				mmInStream.read(buffer); //Wait for receiver confirmation//这里是接受端发回来的握手
				
				int total = 0;
				do {
					int bytesRead = fis.read(buf);
					if (bytesRead == -1) break;
					
					total += bytesRead;
					double ratio = (double) total / f.length();
			
					int sendProgress = (int) (ratio * 100);
					LogTool.d("WRITE FILE PROGRESS", "" + sendProgress);
					mmOutStream.write(buf, 0, bytesRead);//这里已经传文件了
					mHandler.obtainMessage(3,-1, -1, String.valueOf(sendProgress).getBytes()).sendToTarget();
				} while (total < f.length());
				int bytes = 0;
				bytes = mmInStream.read(buffer);//接收请求确认	
				if (bytes < 0) throw new IOException("connection closed");
				final String msg = new String(buffer, 0, bytes);
				mmSocket.close();
				connectionLost();
				mHandler.obtainMessage(6,msg.length(), -1, "FINISH".getBytes()).sendToTarget();
			} catch (IOException e) {
				connectionLost();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						LogTool.e("close() of file stream failed", e.toString());
					}
				}
			}
		}			
		//Write to standard OutStream
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);		
				//Share outgoing data with the UI Activity
				mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
			}catch (IOException e) {
				LogTool.e("Exception during write", e.toString());
			}
		}	
		public void cancel() {
			try {
				mmSocket.close();
			}catch (IOException e) {
				LogTool.e("close() of connect socket failed", e.toString());
			}
		}
	}
	
}
