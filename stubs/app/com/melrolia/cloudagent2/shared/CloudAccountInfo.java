// Stands in for the cloud agent's account record com.melrolia.cloudagent2.shared.CloudAccountInfo (plain values).
package com.melrolia.cloudagent2.shared;

import android.net.Uri;

public class CloudAccountInfo {
    public String cloudType = "";
    public String accountName = "";
    public CloudNodeInfo cloudNodeInfo = new CloudNodeInfo();
    public Uri fileUri;

    public Uri getFileUri() {
        return fileUri;
    }
}
