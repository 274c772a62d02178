/*
 * Offers a batch of local files to one Bluetooth peer. The service listens on an insecure RFCOMM
 * server socket, accepts a single connection within 30 seconds, then streams every existing file
 * from the shared category map over it. start(), stop() and connected() share the two thread
 * fields under the service lock, and AcceptThread hands its socket to connected(), which starts
 * ConnectedThread. ConnectedThread sends a total-length header, then each file framed by tagged
 * headers, waiting for a five-byte "OKAY:" after each one, and ends with "DONE:". Progress and
 * outcome reach the caller only as Handler messages with integer codes.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class BluetoothMultiSendService {

	/**
	 * Service record UUID the server socket registers under; the peer must connect with the same
	 * value.
	 */
	private static final UUID MY_UUID_INSECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final String NAME_INSECURE = "BluetoothInsecure";

	private AcceptThread mInsecureAcceptThread = null;
	private ConnectedThread mConnectedThread = null;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	/**
	 * Paths grouped by category key. Only "photo", "video", "music", "apks", "files" and "others"
	 * are read, a missing key counts as empty, and paths whose file does not exist are skipped.
	 */
	private final HashMap<String, ArrayList<String>> mFiles;
	private final Context mContext;

	/**
	 * Compile-time switch for the debug log calls guarded by if (D).
	 */
	private static final boolean D = true;

	private static final String TAG = "BluetoothMultiSendService";

	public BluetoothMultiSendService(Context context,
			BluetoothAdapter adapter, Handler handler,
			HashMap<String, ArrayList<String>> files) {

		mContext = context;
		mAdapter = adapter;
		mHandler = handler;
		mFiles = files;
	}

	/**
	 * Cancels any running connection and listener before opening a fresh listener, so calling it
	 * again restarts the 30-second accept window.
	 */
	public synchronized void start() {
		if (D)
			LogTool.d(TAG, "start()");

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mInsecureAcceptThread != null) {
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}

		mInsecureAcceptThread = new AcceptThread(false);
		mInsecureAcceptThread.start();
	}

	/**
	 * Closes both sockets without starting a new listener and posts no message to the Handler.
	 */
	public synchronized void stop() {
		if (D)
			LogTool.d(TAG, "stop");

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mInsecureAcceptThread != null) {
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}

	}

	/**
	 * Posts a bare code to the Handler. Codes used here are 0 for listening failed or timed out, 2
	 * for transfer failed, 3 for connected, 4 for one file confirmed and 5 for all sent.
	 */
	private void sendMessage(int msgcode) {
		Message msg = mHandler.obtainMessage(msgcode);
		mHandler.sendMessage(msg);
	}

	/**
	 * Posts a code with arg1: code 6 carries the total byte count, and code 7 carries the size of
	 * each chunk just written.
	 */
	private void sendMessage(int msgcode, int arg) {
		Message msg = mHandler.obtainMessage(msgcode);
		msg.arg1 = arg;
		mHandler.sendMessage(msg);
	}

	/**
	 * Sums the sizes of existing files in the same six categories the sender walks, so it matches
	 * the DATA bodies sent as long as the files don't change in between. For example, photos of
	 * 1000 and 24 bytes plus one missing video give 1024.
	 */
	private long getTotalLength() {
		long totalLength = 0;
		ArrayList<String> photos = mFiles.get("photo");
		if (photos != null) {
			for (String path : photos) {
				File fFile = new File(path);
				if (fFile.exists()) {
					totalLength += fFile.length();
				}
			}
		}
		ArrayList<String> videos = mFiles.get("video");
		if (videos != null) {
			for (String path : videos) {
				File fFile = new File(path);
				if (fFile.exists()) {
					totalLength += fFile.length();
				}
			}
		}
		ArrayList<String> music = mFiles.get("music");
		if (music != null) {
			for (String path : music) {
				File fFile = new File(path);
				if (fFile.exists()) {
					totalLength += fFile.length();
				}
			}
		}
		ArrayList<String> apks = mFiles.get("apks");
		if (apks != null) {
			for (String path : apks) {
				File fFile = new File(path);
				if (fFile.exists()) {
					totalLength += fFile.length();
				}
			}
		}
		ArrayList<String> files = mFiles.get("files");
		if (files != null) {
			for (String path : files) {
				File fFile = new File(path);
				if (fFile.exists()) {
					totalLength += fFile.length();
				}
			}
		}

		ArrayList<String> others = mFiles.get("others");
		if (others != null) {
			for (String path : others) {
				File fFile = new File(path);
				if (fFile.exists()) {
					totalLength += fFile.length();
				}
			}
		}

		return totalLength;
	}

	/**
	 * Called only from the accept thread. Both old threads are cancelled before the new
	 * ConnectedThread starts, so this service keeps at most one transfer thread.
	 */
	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		if (D)
			LogTool.d(TAG, "connected()");
		if (D) {
			LogTool.d(TAG, "BluetoothSocket is connected: "+socket.isConnected());
			LogTool.d(TAG, "BluetoothDevice address: "+device.getAddress());
			LogTool.d(TAG, "BluetoothDevice bondstate: "+device.getBondState());
			LogTool.d(TAG, "BluetoothDevice name: "+device.getName());
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mInsecureAcceptThread != null) {
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}

		// Code 3 tells the caller a peer is connected before any data is written.
		sendMessage(3);

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

	}

	private void connectionLost() {
		if (D)
			LogTool.d(TAG, "connectionLost()");

		sendMessage(2);
	}

	private void connectionFinish() {
		if (D)
			LogTool.d(TAG, "connectionFinish()");
		sendMessage(5);
	}

	/**
	 * Listens once: after one accepted socket or one failure, the server socket is closed and no
	 * further peer is taken.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread(boolean secure) {
			BluetoothServerSocket tmp = null;

			try {
				tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(
						NAME_INSECURE, MY_UUID_INSECURE);
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);
			}

			mmServerSocket = tmp;
		}

		public void run() {
			if (D)
				LogTool.d(TAG, "AcceptThread:run()");

			setName("AcceptThread");

			BluetoothSocket socket = null;

			// Listening could not start in the constructor, so this reports code 0 without
			// accepting.
			if (mmServerSocket == null) {
				sendMessage(0);
				return;
			}

			try {
				// Blocks for up to 30000 ms. A timeout arrives as an IOException and is reported
				// the same way as any other accept error.
				socket = mmServerSocket.accept(30000);
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);

				LogTool.d(TAG, "accept() timeout");

				cancel();

				sendMessage(0);
				return;
			}

			if (socket != null) {
				connected(socket, socket.getRemoteDevice());
			}

			cancel();
		}

		public void cancel() {
			if (D)
				LogTool.d(TAG, "AcceptThread:cancel()");

			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final DataInputStream mmDataInStream;
		private final DataOutputStream mmDataOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = mmSocket.getInputStream();
				tmpOut = mmSocket.getOutputStream();
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);
			}

			mmDataInStream = new DataInputStream(tmpIn);
			mmDataOutStream = new DataOutputStream(tmpOut);
		}

		/**
		 * Writes TOTA: plus a 4-byte big-endian int, then the categories in fixed order (photo,
		 * video, music, files, apks, others), then DONE:. Any IOException, including a missing
		 * OKAY:, aborts the rest and yields code 2 instead of 5.
		 */
		public void run() {
			if (D)
				LogTool.d(TAG, "ConnectedThread:run()");

			try {
				sendMessage(6,
						(int) getTotalLength());

				LogTool.d(TAG, "getTotalLength = " + getTotalLength());

				mmDataOutStream.write("TOTA:".getBytes());
				mmDataOutStream.writeInt((int) getTotalLength());
				mmDataOutStream.flush();

				sendPhotos();

				sendVideos();

				sendMusic();

				sendFiles();

				sendApks();

				sendOthers();

				String cmd = "DONE:";
				mmDataOutStream.write(cmd.getBytes());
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
			if (D)
				LogTool.d(TAG, "ConnectedThread:cancel()");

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

		private void sendPhotos() throws IOException {
			send("photo");
		}

		private void sendVideos() throws IOException {
			send("video");
		}

		private void sendMusic() throws IOException {
			send("music");
		}
		
		/**
		 * Sends every existing file under the given key, using the key itself as the type label.
		 * Posts code 4 after each file the peer confirms.
		 */
		private void send(String type) throws IOException {
			ArrayList<String> mediaList = mFiles.get(type);
			if (mediaList != null) {
				for (String path : mediaList) {
					LogTool.d(TAG, "path = " + path);
					File fFile = new File(path);
					if (!fFile.exists()) {
						continue;
					}

					sendFile(fFile, type);

					sendMessage(4);
				}
			}
		}

		private void sendFiles() throws IOException {

			ArrayList<String> files = mFiles.get("files");
			if (files != null) {
				for (String path : files) {
					LogTool.d(TAG, "path = " + path);
					File fFile = new File(path);
					if (!fFile.exists()) {
						continue;
					}

					// The label sent differs from the map key: "file" here, and "apk" and "other"
					// in the methods below.
					sendFile(fFile, "file");

					sendMessage(4);
				}
			}
		}

		private void sendApks() throws IOException {
			ArrayList<String> apks = mFiles.get("apks");
			if (apks != null) {
				for (String path : apks) {
					LogTool.d(TAG, "path = " + path);
					File fFile = new File(path);
					if (!fFile.exists()) {
						continue;
					}

					sendFile(fFile, "apk");

					sendMessage(4);

				}
			}
		}
		
		private void sendOthers() throws IOException {
			ArrayList<String> others = mFiles.get("others");
			if (others != null) {
				for (String path : others) {
					LogTool.d(TAG, "path = " + path);
					File fFile = new File(path);
					if (!fFile.exists()) {
						continue;
					}

					sendFile(fFile, "other");

					sendMessage(4);
				}
			}
		}


		/**
		 * Frames one file as FILE: + int name length + name bytes, then TYPE: + int length + type
		 * bytes, then DATA: + int size + raw content in 1024-byte chunks, then ENDF:. For "a.jpg"
		 * of type "photo" the header is FILE:, 5, a.jpg, TYPE:, 5, photo, DATA:, size.
		 */
		private void sendFile(File file, String filetype) throws IOException {
			// Header: file name, file type and data length
			mmDataOutStream.write("FILE:".getBytes());

			String fileName = file.getName();
			byte[] fileNameBuffer = fileName.getBytes();
			mmDataOutStream.writeInt(fileNameBuffer.length);
			mmDataOutStream.write(fileNameBuffer);

			mmDataOutStream.write("TYPE:".getBytes());
			mmDataOutStream.writeInt(filetype.length());
			byte[] fileTypeBuffer = filetype.getBytes();
			mmDataOutStream.write(fileTypeBuffer);

			mmDataOutStream.write("DATA:".getBytes());
			mmDataOutStream.writeInt((int) file.length());
			mmDataOutStream.flush();

			InputStream in = new FileInputStream(file);
			try {

			byte[] buffer = new byte[1024];
			// Each chunk is flushed and reported with code 7, so the caller's progress advances by
			// len bytes.
			int len = in.read(buffer);
			while (len != -1) {
				mmDataOutStream.write(buffer, 0, len);
				mmDataOutStream.flush();
				sendMessage(7, len);
				len = in.read(buffer);
			}

			mmDataOutStream.write("ENDF:".getBytes());
			mmDataOutStream.flush();

			} finally {
				in.close();
			}

			LogTool.d(TAG, "write done");

			// The peer must answer with exactly "OKAY:" before the next file is sent; anything
			// else throws and ends the transfer.
			String cmd = readCommand();
			LogTool.d(TAG, "cmd = " + cmd);

			if (!"OKAY:".equals(cmd)) {
				throw new IOException("Invalid client confirm.");
			}
		}

		/**
		 * Reads exactly five bytes, the width of every tag. readFully blocks until they arrive and
		 * throws EOFException if the stream ends first.
		 */
		private String readCommand() throws IOException {
			final int CMD_LEN = "XXXX:".length();
			byte[] cmd = new byte[CMD_LEN];
			mmDataInStream.readFully(cmd, 0, CMD_LEN);
			return new String(cmd);
		}

		/**
		 * Pauses 2000 ms, then closes the socket. Runs after the data streams are closed, on both
		 * the success and the failure path.
		 */
		private void downloadFinished() {
			if (D)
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
