package net.evvolor.power.module.clean.cache;

/**
 * 微信的缓存目录
 */
public class WeChatCachePaths {
    // 清理微信缓存
    public static final String[] CACHE_DIRS = {
            // 设置 --> 存储空间中的无用的缓存文件夹
            "/tencent/MicroMsg/*/image",
            "/tencent/MicroMsg/*/mailapp/addr",
            "/tencent/MicroMsg/*/mailapp/http",
            "/tencent/MicroMsg/*/music",
            "/tencent/MicroMsg/*/openapi",
            "/tencent/MicroMsg/*/recbiz",
            "/tencent/MicroMsg/*/record",
            "/tencent/MicroMsg/*/remark",
            "/tencent/MicroMsg/*/shakemusic",
            "/tencent/MicroMsg/*/sns/temp",
            "/tencent/MicroMsg/*/voice",
            "/tencent/MicroMsg/*/voiceremind",
            "/tencent/MicroMsg/*/brandicon",
            // 日志目录
            "/Android/data/com.tencent.mm/files/tbslog",
            "/download/.com.tencent.mm",
            // 其他缓存目录
            "/tencent/MicroMsg/.temp",
            "/tencent/MicroMsg/cache",
            "/tencent/MicroMsg/card",
            "/tencent/MicroMsg/cdntemp",
            "/tencent/MicroMsg/checkresUpdate",
            "/tencent/MicroMsg/chunwan/res",
            "/tencent/MicroMsg/crash",
            "/tencent/MicroMsg/diskcache",
            "/tencent/MicroMsg/FailMsgFileCache",
            "/tencent/MicroMsg/fts/res/cache",
            "/tencent/MicroMsg/Game",
            "/tencent/MicroMsg/locallog",
            "/tencent/MicroMsg/sns_ad_landingpages",
            "/tencent/MicroMsg/SQLTrace",
            "/tencent/MicroMsg/vusericon",
            "/tencent/MicroMsg/wallet/mall",
            "/tencent/MicroMsg/watchdog",
            "/tencent/MicroMsg/webviewcache/sfs",
            "/tencent/MicroMsg/wvtemp",
            "/tencent/MicroMsg/xlog",
            "/tencent/TMassistantSDK/download/com.tencent.mm",
            "/VideoCache/com.tencent.mm",
            //待验证
            "/tencent/MicroMsg/wxanewfiles",
            "/tencent/MicroMsg/recovery",
            "/tencent/MicroMsg/wxafiles",
            "/tencent/MicroMsg/wepkg",
            "/tencent/tassistant",
            "/tencent/TencentNews",
            "/tencent/tencentNews",
            //大写待验证
            "/Tencent/MicroMsg/*/image",
            "/Tencent/MicroMsg/*/mailapp/addr",
            "/Tencent/MicroMsg/*/mailapp/http",
            "/Tencent/MicroMsg/*/music",
            "/Tencent/MicroMsg/*/openapi",
            "/Tencent/MicroMsg/*/recbiz",
            "/Tencent/MicroMsg/*/record",
            "/Tencent/MicroMsg/*/remark",
            "/Tencent/MicroMsg/*/shakemusic",
            "/Tencent/MicroMsg/*/sns/temp",
            "/Tencent/MicroMsg/*/voice",
            "/Tencent/MicroMsg/*/voiceremind",
            "/Tencent/MicroMsg/*/brandicon",
            // 日志目录
            "/Android/data/com.tencent.mm/files/tbslog",
            "/download/.com.tencent.mm",
            // 其他缓存目录
            "/Tencent/MicroMsg/.temp",
            "/Tencent/MicroMsg/cache",
            "/Tencent/MicroMsg/card",
            "/Tencent/MicroMsg/cdntemp",
            "/Tencent/MicroMsg/checkresUpdate",
            "/Tencent/MicroMsg/chunwan/res",
            "/Tencent/MicroMsg/crash",
            "/Tencent/MicroMsg/diskcache",
            "/Tencent/MicroMsg/FailMsgFileCache",
            "/Tencent/MicroMsg/fts/res/cache",
            "/Tencent/MicroMsg/Game",
            "/Tencent/MicroMsg/locallog",
            "/Tencent/MicroMsg/sns_ad_landingpages",
            "/Tencent/MicroMsg/SQLTrace",
            "/Tencent/MicroMsg/vusericon",
            "/Tencent/MicroMsg/wallet/mall",
            "/Tencent/MicroMsg/watchdog",
            "/Tencent/MicroMsg/webviewcache/sfs",
            "/Tencent/MicroMsg/wvtemp",
            "/Tencent/MicroMsg/xlog",
            "/Tencent/TMassistantSDK/download/com.tencent.mm",
            "/VideoCache/com.tencent.mm",
            //待验证
            "/Tencent/MicroMsg/wxanewfiles",
            "/Tencent/MicroMsg/recovery",
            "/Tencent/MicroMsg/wxafiles",
            "/Tencent/MicroMsg/wepkg",
            "/Tencent/tassistant",
            "/Tencent/TencentNews",
            "/tencent/wtlogin",
            "/tencent/tbs",
            "/tencent/tbs_audio_data",
            "/tencent/msflogs"
    };
    // 微信表情包文件所在的目录
    public static final String[] EMOJI_DIRS = {
            "/tencent/MicroMsg/*/emoji",
            "/tencent/MicroMsg/*/sfs/avatar",
            "/tencent/MicroMsg/*/sfs/sns",
            "/tencent/MicroMsg/*/sns",
            "/tencent/MicroMsg/*/package",
            "/Tencent/MicroMsg/*/emoji",
            "/Tencent/MicroMsg/*/sfs/avatar",
            "/Tencent/MicroMsg/*/sfs/sns",
            "/Tencent/MicroMsg/*/sns",
            "/Tencent/MicroMsg/*/package"
    };
    // 微信相机拍摄文件所在的目录
    public static final String[] CAMERA_DIRS = {
            "/tencent/MicroMsg/Camera",
            "/tencent/MicroMsg/WeiXin",
            "/tencent/MicroMsg/*/image2",
            "/tencent/MicroMsg/*/video",
            "/Tencent/MicroMsg/Camera",
            "/Tencent/MicroMsg/WeiXin",
            "/Tencent/MicroMsg/*/image2",
            "/Tencent/MicroMsg/*/video"
    };
    // 微信收藏文件所在的目录
    public static final String[] FAVORITE_DIRS = {
            "/tencent/MicroMsg/*/favorite/music",
            "/tencent/MicroMsg/*/favorite/voice",
            "/tencent/MicroMsg/*/voice2",
            "/Tencent/MicroMsg/*/favorite/music",
            "/Tencent/MicroMsg/*/favorite/voice",
            "/Tencent/MicroMsg/*/voice2"
    };
    // 微信草稿文件所在的目录 ?未测试
    public static final String[] DRAFT_DIRS = {
            "/tencent/MicroMsg/WeiXin",
            "/tencent/MicroMsg/*/draft",
            "/tencent/MicroMsg/*/video",
            "/tencent/MicroMsg/*/sns",
            "/tencent/MicroMsg/video",
            "/Tencent/MicroMsg/WeiXin",
            "/Tencent/MicroMsg/*/draft",
            "/Tencent/MicroMsg/*/video",
            "/Tencent/MicroMsg/*/sns",
            "/Tencent/MicroMsg/video"
    };
    // 微信附件文件所在的目录 ？有问题
    public static final String[] ATTACHMENT_DIRS = {
            "/tencent/MicroMsg/*/attachment",
            "/tencent/MicroMsg/Download",
            "/tencent/MicroMsg/*/favorite/web",
            "/tencent/tassistant/file"
    };
}
