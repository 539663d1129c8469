// Stand-in for the PDA scanner SDK's com.obreno.pdasdk.OnPdaScanCallBack (handheld hardware): one call per scan.
package com.obreno.pdasdk;

public interface OnPdaScanCallBack {
    void padScanCallBack(String scanData);
}
