/*
 * Classifies a file name as image, audio or video by checking its end against three fixed
 * extension lists. Matching uses endsWith with the leading dot and is case-sensitive, so
 * "photo.JPG" and a bare "jpg" are not images.
 */
package net.evvolor.power.module.clean.cache;

public class MediaTypes {
    public static final String[] VIDEO_EXTENSIONS = {".avi", ".rm", ".rmvb", ".3gp", ".mkv",
            ".mp4", ".m4v", ".flv", ".mpg", ".wmv", ".mov", ".f4v", ".bdv"};
    public static final String[] AUDIO_EXTENSIONS = {".amr", ".mp3", ".ogg", ".wav",
            ".ape", ".aac", ".midi", ".flac"};
    public static final String[] IMAGE_EXTENSIONS = {
            ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".svg", ".bw"
    };
    /**
     * 根据文件扩展名在 MediaTypes 匹配，判断是否是一张图片
     */
    public static boolean isImage(String name) {
        for (String ext : IMAGE_EXTENSIONS) {
            // Returns on the first entry that is a suffix of the name; a null name throws
            // NullPointerException.
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 根据文件扩展名在 MediaTypes 匹配，判断是否是一个音频文件
     */
    public static boolean isAudio(String name) {
        for (String ext : AUDIO_EXTENSIONS) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 根据文件扩展名在 MediaTypes 匹配，判断是否是一个视频文件
     */
    public static boolean isVideo(String name) {
        for (String ext : VIDEO_EXTENSIONS) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
