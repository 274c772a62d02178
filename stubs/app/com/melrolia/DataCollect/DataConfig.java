// Stands in for the maker's on-device analytics com.melrolia.DataCollect.DataConfig: records nothing.
package com.melrolia.DataCollect;

public class DataConfig {
    public static void setSendStrategy(DataConst.SendStrategy strategy, int value) {
    }
}
