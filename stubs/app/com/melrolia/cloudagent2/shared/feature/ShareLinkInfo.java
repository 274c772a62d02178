// Stands in for the cloud agent's share-link result com.melrolia.cloudagent2.shared.feature.ShareLinkInfo (plain values).
package com.melrolia.cloudagent2.shared.feature;

public class ShareLinkInfo {
    public String shareLink;

    public String getShareLink() {
        return shareLink;
    }
}
