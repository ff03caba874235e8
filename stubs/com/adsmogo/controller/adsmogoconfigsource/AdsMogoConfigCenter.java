/*
 * Stand-in for the mediation host's configuration: a plain stand-in with only what the adapters
 * here read. The host (or a test) fills it.
 */
package com.adsmogo.controller.adsmogoconfigsource;

import com.adsmogo.model.obj.Extra;

public class AdsMogoConfigCenter {
    public int adType;
    public final ConfigDataList adsMogoConfigDataList = new ConfigDataList();

    public int getAdType() {
        return adType;
    }

    public static class ConfigDataList {
        public final ConfigData curConfigData = new ConfigData();

        public ConfigData getCurConfigData() {
            return curConfigData;
        }
    }

    public static class ConfigData {
        public final Extra extra = new Extra();

        public Extra getExtra() {
            return extra;
        }
    }
}
