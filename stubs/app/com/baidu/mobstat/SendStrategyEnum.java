// Stands in for the Baidu analytics SDK's com.baidu.mobstat.SendStrategyEnum.
package com.baidu.mobstat;

public enum SendStrategyEnum { ONCE_A_DAY }
