// Stands in for the maker's on-device analytics constants com.melrolia.DataCollect.DataConst.
package com.melrolia.DataCollect;

public class DataConst {
    public enum SendStrategy { PERIOD }
}
