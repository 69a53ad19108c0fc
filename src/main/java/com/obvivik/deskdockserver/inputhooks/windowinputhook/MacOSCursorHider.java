/*
 * Loads the macOS native library for cursor hiding and exposes its single native call. Nothing is
 * loaded on other systems, so calling setCursorHidden there throws UnsatisfiedLinkError.
 */
package com.obvivik.deskdockserver.inputhooks.windowinputhook;

import java.io.File;

import unnamed.OsUtil;

public class MacOSCursorHider {

    public MacOSCursorHider(){
        if(OsUtil.isMac()){
            String arch = OsUtil.isArm64()?"DeskDockServer_aarch64":"DeskDockServer_x86";
            // A bundled copy is loaded by full path, for example
            // "libDeskDockServer_aarch64.dylib". Otherwise the bare name is resolved through
            // java.library.path.
            if(OsUtil.getPlatformDir().exists()){
                File f = new File(OsUtil.getPlatformDir(), "lib" + arch + ".dylib");
                System.load(f.getPath());
            } else {
                System.loadLibrary(arch);
            }
        }
    }

    public native void setCursorHidden(boolean hidden);
}
