/*
 * Wraps four JNI functions from the api-security library that supply configuration URLs, a device
 * ID and a signature hash, and gives each one a Kotlin wrapper that catches Throwable around the
 * native call and substitutes a locally built value: a backup URL, the Android ID, or an empty
 * string. The companion initializer loads the library once. If that load fails, each external call
 * throws UnsatisfiedLinkError, and these catches turn that into the fallbacks. getConfigUrls
 * builds on getConfigUrl, and both return a fixed debug URL instead of calling native code when a
 * debugger is attached to a non-debuggable build.
 */
package com.evvotec.app

import android.content.Context
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.util.Log
import org.json.JSONArray
import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.MessageDigest

/**
 * API安全相关功能的原生实现
 * 
 * 此类通过JNI调用原生方法获取配置URL、设备ID和应用签名哈希
 * 特点：
 * 1. 配置URL由原生代码提供
 * 2. 提供主要URL + 备用URL，原生调用失败时回退到备用URL
 * 3. 设备ID由原生层提供，失败时回退到Android ID
 */
class ApiSecurityNative {
    companion object {
        /**
         * Runs once, when the companion is first touched, so the library is loaded before any
         * external function below can be reached; a load failure is logged and swallowed rather
         * than thrown.
         */
        init {
            try {
                // 加载原生库
                LogUtils.d("ApiSecurityNative", "开始加载原生库api-security...")
                // The name maps to libapi-security.so in the app's native library directory.
                System.loadLibrary("api-security")
                LogUtils.d("ApiSecurityNative", "原生库加载成功")
            } catch (e: Throwable) {
                // 记录加载错误，但不中断应用运行
                LogUtils.e("ApiSecurityNative", "原生库加载失败: ${e.message}")
                LogUtils.e("ApiSecurityNative", "详细错误: ${e.stackTraceToString()}")
            }
        }
        
        // 声明原生方法
        @JvmStatic
        external fun getConfigUrlsNative(context: Context): String
        /**
         * getConfigUrlsNative above is parsed by getConfigUrls as a JSON array of strings, while
         * this function's single URL is returned unchanged by getConfigUrl.
         */
        @JvmStatic
        external fun getConfigUrlNative(context: Context): String
        @JvmStatic
        external fun getDeviceIdNative(context: Context): String
        @JvmStatic
        external fun getSignatureHashNative(context: Context): String
        
        /**
         * Returns one URL: the debug URL when a debugger is attached to a non-debuggable build,
         * otherwise the native result; any Throwable, including an unloaded library, yields the
         * backup URL.
         */
        fun getConfigUrl(context: Context): String {
            return try {
                Log.d("ApiSecurityNative", "开始获取配置URL...")
                
                if (isDebuggerConnected() && !isDebugBuild(context)) {
                    Log.d("ApiSecurityNative", "调试模式，返回调试URL")
                    return getDebugConfigUrl()
                }
                
                Log.d("ApiSecurityNative", "准备调用getConfigUrlNative方法...")
                // An empty string from native code is passed through here; only getConfigUrls
                // treats empty as a failure.
                val result = getConfigUrlNative(context)
                Log.d("ApiSecurityNative", "使用原始URL: $result")
                result
            } catch (e: Throwable) {
                LogUtils.e("ApiSecurity", "获取配置URL失败: ${e.message}")
                LogUtils.e("ApiSecurity", "堆栈: ${e.stackTraceToString()}")
                getBackupConfigUrl()
            }
        }
        
        /**
         * Produces an ordered list of candidate URLs; for example, a native result of ["a","","b"]
         * gives [a, b] because empty entries are dropped, and an empty or unparsable result falls
         * through to getConfigUrl plus the backup URL.
         */
        fun getConfigUrls(context: Context): List<String> {
            val urls = mutableListOf<String>()
            
            try {
                // 检查是否为调试构建，用于控制日志输出
                val isDebugBuild = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                
                if (isDebugBuild) {
                    Log.d("ApiSecurityNative", "开始获取配置URL列表...")
                }
                
                // The local Boolean shadows the function name, but the call with context still
                // resolves to isDebugBuild(context), which reads the same flag; the returned list
                // has the debug URL first and the backup second.
                if (isDebuggerConnected() && !isDebugBuild(context)) {
                    if (isDebugBuild) {
                        Log.d("ApiSecurityNative", "调试模式，返回调试URL列表")
                    }
                    return listOf(getDebugConfigUrl(), getBackupConfigUrl())
                }
                
                if (isDebugBuild) {
                    Log.d("ApiSecurityNative", "准备调用getConfigUrlsNative方法...")
                }
                val urlListJson = getConfigUrlsNative(context)
                
                // 解析JSON数组
                if (urlListJson.isNotEmpty()) {
                    // A parse failure is only logged, and entries added to urls before it stay in
                    // the list.
                    try {
                        val jsonArray = JSONArray(urlListJson)
                        for (i in 0 until jsonArray.length()) {
                            val url = jsonArray.getString(i)
                            if (url.isNotEmpty()) {
                                urls.add(url)
                                if (isDebugBuild) {
                                    Log.d("ApiSecurityNative", "URL ${i + 1}: $url")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        if (isDebugBuild) {
                            Log.e("ApiSecurityNative", "解析URL列表JSON失败: ${e.message}")
                        }
                    }
                }
                
                // When nothing usable came back, getConfigUrl is tried next; if it also fell back,
                // the backup URL is added twice, so callers can receive a duplicate.
                if (urls.isEmpty()) {
                    if (isDebugBuild) {
                        Log.d("ApiSecurityNative", "从原生层获取URL列表失败，使用备用URL")
                    }
                    val singleUrl = getConfigUrl(context)
                    if (singleUrl.isNotEmpty()) {
                        urls.add(singleUrl)
                        if (isDebugBuild) {
                            Log.d("ApiSecurityNative", "添加单个URL: $singleUrl")
                        }
                    }
                    val backupUrl = getBackupConfigUrl()
                    urls.add(backupUrl)
                    if (isDebugBuild) {
                        Log.d("ApiSecurityNative", "添加备用URL: $backupUrl")
                    }
                }
                
                if (isDebugBuild) {
                    Log.d("ApiSecurityNative", "获取到 ${urls.size} 个配置URL")
                }
                
            } catch (e: Throwable) {
                // 检查是否为调试构建（安全检查）
                val isDebugBuild = try {
                    (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                } catch (ex: Exception) {
                    false // 如果检查失败，默认为生产构建
                }
                
                if (isDebugBuild) {
                    LogUtils.e("ApiSecurity", "获取配置URL列表失败: ${e.message}")
                    LogUtils.e("ApiSecurity", "堆栈: ${e.stackTraceToString()}")
                }
                // Any Throwable on this path, including one from the native call, reduces the
                // result to the backup URL alone, whereas the empty-list path above also tries
                // getConfigUrl.
                val backupUrl = getBackupConfigUrl()
                if (isDebugBuild) {
                    Log.d("ApiSecurityNative", "返回备用URL: $backupUrl")
                }
                return listOf(backupUrl)
            }
            
            return urls
        }
        
        private fun getDebugConfigUrl(): String {
            return buildSecureUrl("debug")
        }
        
        private fun getBackupConfigUrl(): String {
            return buildSecureUrl("backup")
        }
        
        private fun buildSecureUrl(type: String): String {
            val domain = getHashedDomain()
            
            when (type) {
                "debug" -> return "https://debug-env.$domain/version.json"
                "backup" -> return "https://backup-env.$domain/version.json"
                else -> return "https://$domain/version.json"
            }
        }
        
        private fun getHashedDomain(): String {
            return "appconfig.example"
        }
        
        private fun isDebugBuild(context: Context): Boolean {
            return (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }
        
        private fun isDebuggerConnected(): Boolean {
            return Debug.isDebuggerConnected()
        }
        
        /**
         * Reports root when any of three checks hits: test-keys in the build tags, the
         * Superuser.apk file, or `which su` printing any output; an exception while running which
         * counts as not rooted.
         */
        private fun isDeviceRooted(): Boolean {
            val buildTags = Build.TAGS
            if (buildTags != null && buildTags.contains("test-keys")) {
                return true
            }
            
            try {
                if (java.io.File("/system/app/Superuser.apk").exists()) {
                    return true
                }
            } catch (e: Exception) {
                // 忽略异常
            }
            
            try {
                val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
                val inputStream = process.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                val output = reader.use { it.readText() }
                return output.isNotEmpty()
            } catch (e: Exception) {
                return false
            }
        }
        
        /**
         * On a native failure this returns the unhashed Android ID, or an empty string when the
         * system returns none.
         */
        fun getDeviceId(context: Context): String {
            return try {
                Log.d("ApiSecurityNative", "开始获取设备ID...")
                
                val result = getDeviceIdNative(context)
                Log.d("ApiSecurityNative", "成功获取设备ID")
                result
            } catch (e: Throwable) {
                Log.e("ApiSecurityNative", "获取设备ID失败: ${e.message}")
                Log.e("ApiSecurityNative", "详细错误: ${e.stackTraceToString()}")
                generateFallbackDeviceId(context)
            }
        }
        
        /**
         * 生成备用设备ID（不哈希，直接返回原始Android ID）
         */
        private fun generateFallbackDeviceId(context: Context): String {
            // 获取Android ID作为备用标识符，返回原始值不进行哈希
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            return if (androidId != null && androidId.isNotEmpty()) {
                // Only the first eight characters are logged.
                Log.d("ApiSecurityNative", "使用原始Android ID: ${androidId.substring(0, 8)}...")
                androidId
            } else {
                Log.e("ApiSecurityNative", "无法获取Android ID")
                // 如果连Android ID都获取不到，返回空字符串
                ""
            }
        }
        
        /**
         * 计算字符串的SHA-256哈希值
         */
        private fun hashString(input: String): String {
            // SHA-256 gives 32 bytes, or 64 hex characters, and keeping the first 32 characters
            // keeps the first 16 bytes; if the digest cannot be computed, the result is fallback_
            // plus the String hash code with the minus sign removed, so -123 becomes fallback_123.
            return try {
                val digest = MessageDigest.getInstance("SHA-256")
                val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
                hashBytes.joinToString("") { "%02x".format(it) }.substring(0, 32)
            } catch (e: Exception) {
                Log.e("ApiSecurityNative", "计算哈希失败: ${e.message}")
                "fallback_${input.hashCode().toString().replace("-", "")}"
            }
        }
        
        /**
         * Returns an empty string on any Throwable, so callers cannot tell a failure apart from an
         * empty native result.
         */
        fun getSignatureHash(context: Context): String {
            return try {
                LogUtils.d("ApiSecurityNative", "开始获取应用签名哈希...")
                
                val result = getSignatureHashNative(context)
                LogUtils.d("ApiSecurityNative", "成功获取签名哈希: $result")
                result
            } catch (e: Throwable) {
                LogUtils.e("ApiSecurityNative", "获取签名哈希失败: ${e.message}")
                LogUtils.e("ApiSecurityNative", "详细错误: ${e.stackTraceToString()}")
                ""
            }
        }
        
        // 总是返回true
        fun isDeviceSecure(context: Context): Boolean {
            return true
        }
    }
}
