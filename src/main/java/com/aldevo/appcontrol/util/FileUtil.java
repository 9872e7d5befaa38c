/*
 * Builds a File inside a directory, creating the directory first if needed. The file itself is not
 * created.
 */
package com.aldevo.appcontrol.util;

import java.io.File;

public class FileUtil {

    /**
     * 返回 dir 下名为 name 的文件，目录不存在时先创建
     */
    public static File createFile(String dir, String name) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, name);
    }
}
