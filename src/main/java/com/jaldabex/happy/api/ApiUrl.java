/*
 * Holds every server address the app calls as string constants, all built once when the class is
 * loaded. The app's own endpoints are BASE_URL plus a fixed path, while the third-party login,
 * file-storage and share-page prefixes each go through host on their own. Because every constant
 * is a static final computed during class initialization, the happy.server system property must be
 * set before ApiUrl is first used; setting it later changes nothing.
 */
package com.jaldabex.happy.api;

/**
 * API接口集合
 *
 */
public class ApiUrl {

	// 服务器设置: 系统属性 happy.server (如 http://127.0.0.1:8080) 替换地址的协议和主机, 保留路径; 未设置时原样
	static String host(String url) {
		// The property is read on every call, but every caller here is a static initializer, so
		// the value present at class-load time is the one all constants keep.
		String server = System.getProperty("happy.server");
		// The regex strips only the scheme, host and port, so the path survives, and trailing
		// slashes on the server value are trimmed first so no double slash appears. Example: a
		// server value ending in '/' with the WeChat user-info address gives that server without
		// the slash followed by /sns/userinfo, while BASE_URL has no path and becomes just the
		// server.
		return server == null || server.isEmpty() ? url : server.replaceAll("/+$", "") + url.replaceFirst("^https?://[^/]+", "");
	}

	// BASE API 地址
	public final static String BASE_URL = host("https://api.joke-app.example");
	// 用户登录
	public static final String USER_LOGIN = BASE_URL + "/user/login";
	// 获取登录用户信息
	public static final String USER_INFO = BASE_URL + "/user/info";
	// 修改登录用户信息
	public static final String USER_INFO_EDIT = BASE_URL + "/user/info/mod";
	// 检查昵称是否有效
	public static final String USER_CHK_NICK = BASE_URL + "/user/nick/check";

	// 上传用户头像地址
	public static final String USER_UPLOAD_HEADER = BASE_URL + "/user/upload/header";
	// 上传图片
	public static final String USER_UPLOAD_IMAGE = BASE_URL + "/user/upload/image";

	// 添加关注
	public static final String FELLOW_ADD = BASE_URL + "/user/fellow/add";
	// 取消关注
	public static final String FELLOW_DEL = BASE_URL + "/user/fellow/del";

	// 添加点赞
	public static final String JOKE_ZAN = BASE_URL + "/user/zan/add";
	// 取消点赞
	public static final String JOKE_UNZAN = BASE_URL + "/user/zan/del";
	// 添加收藏
	public static final String JOKE_COLLECT = BASE_URL + "/user/collect/add";
	// 移除收藏
	public static final String RM_COLLECT = BASE_URL + "/joke/rm_collect";

	// 获取备胎列表
	public static final String LIST_PRIMES = BASE_URL + "/user/prime/list";
	// 备胎微笑列表
	public static final String LIST_PRIME_JOKES = BASE_URL + "/user/prime/joke";
	// 获取自己的微笑列表
	public static final String LIST_SELF_JOKES = BASE_URL + "/user/joke/self";
	// 获取关注列表
	public static final String LIST_FELLOWS = BASE_URL + "/user/fellow/list";
	// 关注微笑列表
	public static final String LIST_FELLOW_JOKES = BASE_URL + "/user/fellow/joke";
	// 获取收藏的微笑列表
	public static final String LIST_COLLECTS = BASE_URL + "/user/collect/list";
	// 获取微笑列表
	public static final String LIST_JOKES = BASE_URL + "/user/joke/list";
	// 获取图片微笑列表
	public static final String LIST_IMAGE_JOKES = BASE_URL + "/user/joke/image/list";
	// 获取文本微笑列表
	public static final String LIST_TEXT_JOKES = BASE_URL + "/user/joke/text/list";
	// 获取精华微笑列表
	public static final String LIST_JING_JOKES = BASE_URL + "/user/joke/jing";
	// 获取用户最新微笑列表
	public static final String LIST_USER_JOKES = BASE_URL + "/user/joke/last";
	// 获取消息列表
	public static final String LIST_MSGS = BASE_URL + "/user/msg/list";
	// 获取登录用户完整信息
	public static final String USER_SELF = BASE_URL + "/user/self";
	// 获取用户cadver列表
	public static final String LIST_USER_CADVER = BASE_URL + "/user/cadver/list";
	// 计算cadver
	public static final String CALC_CADVER = BASE_URL + "/user/cadver/calc";

	// 提交备胎
	public static final String USER_HOT_ADD = BASE_URL + "/user/hot/add";
	// 提交微笑
	public static final String USER_JOKE_ADD = BASE_URL + "/user/joke/add";
	// 分享
	public static final String USER_JOKE_SHARE = BASE_URL + "/user/joke/share";

	// 检查APP版本
	public static final String USER_VERSION = BASE_URL + "/user/version";

	// 微信、QQ开放接口
	public static final String WX_ACC_TOKEN = host("https://api.weixin.qq.com/sns/oauth2/access_token");
	/**
	 * When happy.server is set, these third-party addresses are redirected to the same server as
	 * the app's own API, keeping only their paths.
	 */
	public static final String WX_USER_INFO = host("https://api.weixin.qq.com/sns/userinfo");
	public static final String QQ_USER_INFO = host("https://graph.qq.com/user/get_user_info");

	// 上传用户文件前缀
	public static final String PRE_USER_IMAGE = host("http://oss-cn-beijing.aliyuncs.com/upload1024");
	/**
	 * The two upload prefixes differ only in their last path segment, and with a server set both
	 * land under that server too.
	 */
	public static final String PRE_USER_HEADER = host("http://oss-cn-beijing.aliyuncs.com/header1024");

	// 意见反馈地址
	public static final String USER_SUGGEST = BASE_URL + "/user/suggest/add";

	// 分享页面地址
	public static final String PRE_USER_SHARE = host("http://m.joke-app.example/share");
	// 启动页广告
	public static final String SPLASH_ADVER = BASE_URL + "/user/adver/splash";
}
