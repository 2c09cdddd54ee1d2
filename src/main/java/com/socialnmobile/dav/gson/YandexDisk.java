package com.socialnmobile.dav.gson;

import com.google.gson.annotations.SerializedName;

// The disk that cloud-api.yandex.net/v1/disk/ answers, sizes in bytes
public class YandexDisk {

    @SerializedName("total_space")
    long totalSpace;
    @SerializedName("used_space")
    long usedSpace;

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }
}
