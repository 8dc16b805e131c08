package app.util;

/**
 * Downloading separates an in-progress file from Exist and NotExist.
 */
public enum DownloadState {
    Exist,// 文件存在
    Downloading,// 正在下载.
    NotExist,// 文件不存在
}
