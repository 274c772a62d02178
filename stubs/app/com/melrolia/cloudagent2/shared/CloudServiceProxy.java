// Stands in for the cloud agent's client com.melrolia.cloudagent2.shared.CloudServiceProxy: no agent, no account, every request fails.
package com.melrolia.cloudagent2.shared;

import android.content.Context;
import android.os.RemoteException;

public class CloudServiceProxy {
    public CloudServiceProxy(Context context) {
    }

    private static void fail() throws RemoteException {
        throw new RemoteException("cloud agent not available");
    }

    public void reqDeleteFile(String appid, long[] ids) throws RemoteException {
        fail();
    }

    public void reqDownloadMultiFiles(String appid, long[] ids, String toPath, boolean flag) throws RemoteException {
        fail();
    }

    public void reqUploadMultiFiles(String appid, String[] paths, long parentId, boolean flag) throws RemoteException {
        fail();
    }

    public void reqCreateFolder(String appid, long parentId, String name) throws RemoteException {
        fail();
    }

    public void reqThumbnail(String appid, long fileId, int width, int height) throws RemoteException {
        fail();
    }

    public void reqCancelOpenFile(String appid, String taskId) throws RemoteException {
        fail();
    }
}
