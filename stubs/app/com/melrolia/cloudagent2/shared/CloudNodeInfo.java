// Stands in for the cloud agent's service description held in CloudAccountInfo.cloudNodeInfo (plain values).
package com.melrolia.cloudagent2.shared;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class CloudNodeInfo {
    public String cloudName = "";
    public Drawable icon;

    public Drawable getIcon(Context context) {
        return icon;
    }
}
