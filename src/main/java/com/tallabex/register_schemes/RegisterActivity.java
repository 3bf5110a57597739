/*
 * Takes a file handed to the app by a share intent (ACTION_SEND with EXTRA_STREAM) or an open
 * intent (ACTION_VIEW with data), resolves its URI to a local File and checks that it can be read.
 * A name containing a dot is copied into the app's external files directory; a name without one is
 * renamed in place from the URI's last segment. The outcome is collected in a string map with
 * "error", "fileSource", "filePath" and "fileName" keys. onCreate runs these steps once, in order,
 * then hands the map to FileUtils and launches the app's own launcher activity.
 */
package com.tallabex.register_schemes;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // sourceType only chooses which intent field holds the URI; "other" falls through to
        // intent.getData(), and a null there ends with the invalidURI error.
        String sourceType = determineFileSource(intent);
        Map<String, String> fileMap = handleFileProcessing(intent, sourceType);
        handleCallbackAndNavigation(fileMap);
    }



    /**
     * 确定文件来源
     */
    private String determineFileSource(Intent intent) {
        // A share counts only when the action matches and EXTRA_STREAM is present; otherwise a
        // VIEW intent with non-null data is tried next.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM)) {
            return "Third-party"; // 第三方应用分享
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            return "file"; // 默认打开方式或其他文件管理器
        } else {
            return "other";
        }
    }

    /**
     * 处理文件处理
     */
    private Map<String, String> handleFileProcessing(Intent intent, String sourceType) {
        Map<String, String> fileMap = new HashMap<>();
        Uri uri = "Third-party".equals(sourceType)
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
        if (uri == null) {
            System.out.println("无效的文件URI");
            fileMap.put("error", "invalidURI");
            return fileMap;
        }

        File file = UriUtils.uri2File(uri);
        // A null result leaves the map holding only the error key, with no fileSource, filePath or
        // fileName.
        if (file == null) {
            System.out.println("无法获取文件");
            fileMap.put("error", "unableGetFile");
            return fileMap;
        }

        // 验证文件是否存在且可读; a file:// URI may not reach the app's private data directory
        // (content:// streams are copied into its cache by UriUtils, so they are not checked here)
        if(("file".equals(uri.getScheme()) && isInDataDir(file)) || !isFileAccessible(file)) {
            System.out.println("文件不可访问");
            fileMap.put("error", "notAllowRead");
            return fileMap;
        }

        String fileName = file.getName();
        // "report.pdf" goes to handleNormalFile and is copied, while a name with no dot at all is
        // renamed in place; a name such as ".profile" also holds a dot and so is copied.
        if (fileName.contains(".")) { // 正常文档
            fileMap = handleNormalFile(file, fileName);
        } else { // 微信文档
            fileMap = handleWeChatFile(file, uri);
        }

        // This is the resolved file's name from before any rename, and it is added even when
        // handleNormalFile reports copyFail.
        fileMap.put("fileName", fileName);
        return fileMap;
    }

    /**
     * 验证文件是否可访问
     */
    private boolean isFileAccessible(File file) {
        if (!file.exists()) {
            System.out.println("文件不存在");
            return false;
        }

        if (!file.canRead()) {
            System.out.println("文件不可读");
            return false;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            int bytesRead = fis.read(new byte[1]);
            fis.close();
            // A zero-length file returns -1 on its first read, so empty files count as
            // inaccessible.
            return bytesRead != -1;
        } catch (Exception e) {
            System.out.println("文件读取测试失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 判断文件是否位于应用私有数据目录内
     */
    private boolean isInDataDir(File file) {
        try {
            // The trailing separator stops a sibling such as "/data/data/app2" from matching the
            // prefix "/data/data/app"; canonical paths resolve "..".
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dataDir);
        } catch (IOException e) {
            // If a path can't be made canonical, it is treated as inside the data directory, so
            // the caller rejects the file.
            return true;
        }
    }

    /**
     * 处理微信文档（无扩展名的文件）
     */
    private Map<String, String> handleWeChatFile(File file, Uri uri) {
        Map<String, String> fileMap = new HashMap<>();
        fileMap.put("fileSource", "WXFile");

        String fileNameFromUri = uri.toString().split("/")[uri.toString().split("/").length - 1];
        // A name that is empty, "." or "..", or that holds a separator could point outside the
        // parent directory, so the file stays where it is; so does a file that already has that name.
        if (!isPlainFileName(fileNameFromUri) || fileNameFromUri.equals(file.getName())) {
            fileMap.put("filePath", file.getPath());
            return fileMap;
        }
        String path = file.getParent() + "/" + fileNameFromUri; // 构建新的文件路径

        // 若文件已存在，先删除
        if (com.blankj.utilcode.util.FileUtils.isFileExists(path)) {
            // Any file already at the target is deleted first, so the rename can take its name.
            com.blankj.utilcode.util.FileUtils.delete(new File(path));
        }

        // 尝试重命名文件
        if (com.blankj.utilcode.util.FileUtils.rename(file, fileNameFromUri)) {
            fileMap.put("filePath", path);
        } else {
            // If the rename fails, filePath keeps the original path.
            fileMap.put("filePath", file.getPath());
        }

        return fileMap;
    }

    /**
     * 判断名称是否为同一目录下的单个文件名
     */
    private static boolean isPlainFileName(String name) {
        // "a/b", "", "." and ".." are rejected; "abc.docx" passes.
        return name != null && !name.isEmpty()
                && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * 处理普通文档
     */
    private Map<String, String> handleNormalFile(File file, String fileName) {
        Map<String, String> fileMap = new HashMap<>();
        fileMap.put("fileSource", "DocFile");

        File externalFilesDir = getExternalFilesDir(null);
        // FileOutputStream truncates, so a file of the same name already in that directory is
        // overwritten.
        File newFile = new File(externalFilesDir, fileName);
        try {
            copyFile(file, newFile);
        } catch (IOException e) {
            System.out.println(e);
            // On copyFail, filePath points at the uncopied source so the caller still has a
            // location.
            fileMap.put("filePath", file.getPath());
            fileMap.put("error", "copyFail");
            return fileMap;
        }

        fileMap.put("filePath", newFile.getPath());
        return fileMap;
    }

    /**
     * 复制文件到应用目录下
     */
    private void copyFile(File sourceFile, File targetFile) throws IOException {
        long fileSize = sourceFile.length();
        // 20 * 1024 * 1024 = 20,971,520 bytes; the test is strictly greater-than, so a file of
        // exactly that size is copied.
        final long MAX_SIZE = 20 * 1024 * 1024;
        if (fileSize > MAX_SIZE) {
            System.out.println("文件太大，超过20MB限制");
            throw new IOException("文件太大，超过20MB限制");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(targetFile);
            byte[] buffer = new byte[8192];
            int count;

            while ((count = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
        } finally {
            // Each close sits in its own try, so a failing output close does not skip closing the
            // input.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 处理回调和导航
     */
    private void handleCallbackAndNavigation(Map<String, String> fileMap) {
        // This is the same-package FileUtils, not the fully qualified utilcode class used above;
        // the static field is set before the callback so code reading it then sees this result.
        FileUtils.fileMap = fileMap;
        // 执行回调
        FileUtils.performOperationWithCallback(fileMap);

        // The activity finishes only after a successful launch; otherwise it stays open.
        if (openTargetApp(AppUtils.getAppPackageName())) {
            ActivityUtils.finishActivity(this);
        }
    }

    /**
     * 启动目标应用
     */
    private boolean openTargetApp(String appPackageName) {
        if (appPackageName == null || appPackageName.isEmpty()) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(appPackageName);

        // The query is restricted to this package's launcher activities, and the first entry
        // returned is the one started.
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfos.isEmpty()) {
            System.out.println("找不到目标应用：" + appPackageName);
            return false;
        }

        ResolveInfo firstActivity = resolveInfos.get(0);
        ComponentName componentName = new ComponentName(
                firstActivity.activityInfo.packageName,
                firstActivity.activityInfo.name
        );

        // Setting the component pins the intent to that single activity.
        intent.setComponent(componentName);
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
