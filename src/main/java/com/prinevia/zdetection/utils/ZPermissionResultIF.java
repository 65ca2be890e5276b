package com.prinevia.zdetection.utils;

import android.content.Intent;

import java.util.List;

public interface ZPermissionResultIF
{
    /**
     * Called once per result broadcast with the lists sent by ZPermissionCheckActivity.
     */
    public void onPermissionResult(List<String> granted, List<String> denied);

    /**
     * Provide an intent to show the user why we are asking for permissions. This should provide details
     * about all of the permissions we are requesting.
     */
    public Intent getJustificationIntent();
}
