/*
 * Copies, recursively deletes, and reads or writes UTF-8 text files through static helpers. Copy,
 * read and write print any IOException to standard error and carry on, so callers never see the
 * failure as an exception.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件读写工具类
 */
public class FileUtils {

    /**
     * 复制单个文件，覆盖已有文件
     */
    public static void copyFile(File inFile, File outFile) {
        try {
            Files.copy(inFile.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除目录及其全部内容
     */
    public static void deleteFolder(File folder) {
        // listFiles returns null for a plain file, so the recursion stops there and that file is
        // just deleted; a directory is emptied first because delete fails on a non-empty one.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFolder(file);
            }
        }
        folder.delete();
    }

    public static String readStringFile(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // Null is the only sign of a failed read, so callers must check for it.
            return null;
        }
    }

    public static void writeStringFile(File file, String value) {
        try {
            Files.writeString(file.toPath(), value, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
