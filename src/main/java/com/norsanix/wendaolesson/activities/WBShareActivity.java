/*
 * Inherits all share-callback handling unchanged from the Umeng WBShareCallBackActivity, adding no
 * members.
 */
package com.norsanix.wendaolesson.activities;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}
