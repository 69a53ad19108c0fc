/*
 * Loads the Windows native library that matches the JVM's bitness and exposes native calls to save
 * and restore mouse settings. On other systems nothing is loaded, so the native methods cannot be
 * called there.
 */
package com.obvivik.deskdockserver.utils;

import java.io.File;

import unnamed.OsUtil;

public class WindowsMouseInfoSaver {

    public WindowsMouseInfoSaver() {
        if (OsUtil.isWindows()) {
            // With a platform folder, the DLL is loaded by full path, defaulting to the 32-bit
            // file. Otherwise loadLibrary maps "libDeskDockServer64" to "libDeskDockServer64.dll"
            // on java.library.path.
            if (OsUtil.getPlatformDir().exists()) {
                File f = new File(OsUtil.getPlatformDir(), "libDeskDockServer32.dll");
                if (OsUtil.is64Bit()) {
                    f = new File(OsUtil.getPlatformDir(), "libDeskDockServer64.dll");
                }
                System.load(f.getPath());
            }else{
                if (OsUtil.is64Bit()){
                    System.loadLibrary("libDeskDockServer64");
                } else {
                    System.loadLibrary("libDeskDockServer32");
                }
            }
        }
    }

    public native boolean saveMouseInfo();
    public native boolean restoreMouseInfo();
}
