/*
 * Holds the SDK's error vocabulary as shared immutable ErrorCode constants, plus factories that
 * make new ErrorCode values carrying a constant's code with a more specific message. Equality
 * looks only at the code, so a value built by newError still equals the constant it came from.
 * Callers can therefore compare results against the constants whatever the message says.
 * newErrorString renders an error as JSON that carries both key sets its readers expect.
 */
package com.selrarel.speech_eval_sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK error codes. Codes are five-digit numeric strings: 00000 success, 10xxx parameters and local
 * environment, 11xxx online token, 12xxx offline (121xx auth, 1215x-1216x model/session init,
 * 122xx start, 123xx set data, 124xx result, 125xx audio, 126xx timeout), 13xxx online network.
 * Server statuses the SDK maps to a local message keep the server's code (11011-11015,
 * 12191-12198, 23112).
 */
public class ErrorCodes {

    /**
     * Immutable code and message pair; the message is for display only and takes no part in
     * equality or hashing.
     */
    public static class ErrorCode {
        private final String code;
        private final String msg;

        public ErrorCode(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        // 按code比较：重新构造的同code错误与常量相等
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ErrorCode)) return false;
            ErrorCode other = (ErrorCode) o;
            // The message is ignored, so newError(errTimeout, "x") equals errTimeout; the
            // instanceof test also lets subclasses compare equal.
            return code == null ? other.code == null : code.equals(other.code);
        }

        @Override
        public int hashCode() {
            // Hashes the code alone to stay consistent with equals, so errors with the same code
            // fall into one key of a HashMap or HashSet.
            return code == null ? 0 : code.hashCode();
        }

        @Override
        public String toString() {
            return "ErrorCode{code='" + code + "', msg='" + msg + "'}";
        }
    }

    /**
     * The only constant whose code parses to 0 in newErrorString.
     */
    public static final ErrorCode success = new ErrorCode("00000", "成功");
    // 在线鉴权网络失败的内部标记
    public static final ErrorCode timeout = new ErrorCode("11111", "网络请求超时");

    // 10xxx 参数与本地环境
    public static final ErrorCode errOnlineParamAbsent = new ErrorCode("10001", "参数缺失");
    /**
     * Online and offline parameter errors differ only in the third digit: 10001, 10002 and 10005
     * carry the same messages as 10101, 10102 and 10105.
     */
    public static final ErrorCode errOnlineParam = new ErrorCode("10002", "参数错误");
    public static final ErrorCode errOnlineWavFile = new ErrorCode("10005", "音频文件不存在或无法读取");
    public static final ErrorCode errOnlineAuthParams = new ErrorCode("10006", "鉴权参数错误");
    public static final ErrorCode errOfflineParamAbsent = new ErrorCode("10101", "参数缺失");
    public static final ErrorCode errOfflineParam = new ErrorCode("10102", "参数错误");
    public static final ErrorCode errOfflineRefTextContent = new ErrorCode("10103", "参考文本为空");
    public static final ErrorCode errOfflineRefTextTooLong = new ErrorCode("10104", "参考文本过长");
    /**
     * Same message as 10005; only the code tells offline from online.
     */
    public static final ErrorCode errOfflineWavFile = new ErrorCode("10105", "音频文件不存在或无法读取");
    public static final ErrorCode errLackRecordingPermission = new ErrorCode("10201", "缺少录音权限");
    public static final ErrorCode errLackInternetPermission = new ErrorCode("10202", "缺少网络权限");
    public static final ErrorCode errNoEnoughSpace = new ErrorCode("10203", "存储空间不足");
    public static final ErrorCode errInvalidAudioPath = new ErrorCode("10204", "音频保存路径无效");
    public static final ErrorCode errInvokeOrder = new ErrorCode("10205", "调用顺序错误");

    // 110xx token服务状态码
    public static final ErrorCode errTokenSignature = new ErrorCode("11011", "签名错误");
    public static final ErrorCode errTokenAppIdDisabled = new ErrorCode("11012", "appId已停用");
    public static final ErrorCode errTokenAppIdError = new ErrorCode("11013", "appId错误");
    public static final ErrorCode errTokenError = new ErrorCode("11014", "token错误");
    public static final ErrorCode errTokenInvalidTime = new ErrorCode("11015", "本地时间不正确");

    // 121xx 离线授权与激活
    public static final ErrorCode errInvalidAuth = new ErrorCode("12101", "离线授权无效");
    public static final ErrorCode errInvalidTime = new ErrorCode("12102", "授权已过期或本地时间不正确");
    public static final ErrorCode errInvalidMachine = new ErrorCode("12103", "设备与授权不匹配");
    public static final ErrorCode errInternalCheckOutJsonSize = new ErrorCode("12104", "授权校验返回json缓冲区过小");
    public static final ErrorCode errInternalCheckParamAbsent = new ErrorCode("12105", "授权校验关键参数为空");
    /**
     * 12191-12194 and 12198 keep server status codes, so this block does not continue on from
     * 12101-12105.
     */
    public static final ErrorCode errAppIdUnusable = new ErrorCode("12191", "appId不可用");
    public static final ErrorCode errAppIdNotExist = new ErrorCode("12192", "appId不存在");
    public static final ErrorCode errInvalidAppSecret = new ErrorCode("12193", "appSecret错误");
    public static final ErrorCode errNoRemaining = new ErrorCode("12194", "授权数量已用完");
    public static final ErrorCode errOnlineAuthOthers = new ErrorCode("12198", "离线授权失败");

    // 1215x-1216x 模型/会话初始化
    public static final ErrorCode errInitModel_ModelOrConfigFileDoseNotExist = new ErrorCode("12150", "模型或配置文件不存在");
    /**
     * No constants exist for 12151-12153.
     */
    public static final ErrorCode errInitModel_ModelOrConfigFileDoseNotExist4 = new ErrorCode("12154", "配置文件本地不存在");
    public static final ErrorCode errInitModel_ModelOrConfigFileDoseNotExist5 = new ErrorCode("12155", "模型文件比对失败");
    public static final ErrorCode errInitModel_ModelOrConfigFileDoseNotExist6 = new ErrorCode("12156", "模型版本不一致");
    public static final ErrorCode errInitModel_ModelOrConfigFileDoseNotExist7 = new ErrorCode("12157", "比对txt文件读取失败");
    public static final ErrorCode errInitModel_ModelOrConfigFileDoseNotExist8 = new ErrorCode("12158", "version.txt文件不存在");
    public static final ErrorCode errInitModel_ModelOrConfigFileDoseNotExist9 = new ErrorCode("12159", "模型加载失败");
    public static final ErrorCode errInitModelOutJsonSize = new ErrorCode("12160", "模型初始化返回json缓冲区过小");
    public static final ErrorCode errInvalidModel = new ErrorCode("12161", "非法模型");
    public static final ErrorCode errInternalInitModelParamAbsent = new ErrorCode("12162", "模型初始化关键参数为空");
    public static final ErrorCode errInitSessionOutJsonSize = new ErrorCode("12163", "会话初始化返回json缓冲区过小");
    public static final ErrorCode errInternalInitSessionExceedMax = new ErrorCode("12164", "超出最大会话并发量");
    public static final ErrorCode errInternalInitSessionModelNotLoaded = new ErrorCode("12165", "模型未加载");
    public static final ErrorCode errInternalInitSessionParamAbsent = new ErrorCode("12166", "会话初始化关键参数为空");

    // 122xx 开始评测
    public static final ErrorCode errInitSession_InvalidModel = new ErrorCode("12201", "模型无效");
    public static final ErrorCode errInternalResetSessionOutJsonSize = new ErrorCode("12202", "开始评测返回json缓冲区过小");
    public static final ErrorCode errInternalResetSessionInvalidParam = new ErrorCode("12203", "开始评测关键参数为空");
    public static final ErrorCode errInternalResetSessionInvalidMode = new ErrorCode("12204", "评测模式无效");
    public static final ErrorCode errInternalTextEmpty = new ErrorCode("12205", "评测文本为空");
    /**
     * Same message as 10104, but under the start-evaluation range.
     */
    public static final ErrorCode errInternalTextTooLong = new ErrorCode("12206", "参考文本过长");

    // 123xx 送音频
    public static final ErrorCode errInternalSetDataOutJsonSize = new ErrorCode("12301", "送音频返回json缓冲区过小");
    public static final ErrorCode errInternalSetDataParam = new ErrorCode("12302", "送音频关键参数为空");
    /**
     * 12303 and 12304 share their messages with 12403 and 12404; only the range tells whether the
     * failure came while sending audio or while fetching the result.
     */
    public static final ErrorCode errInternalSetDataErr1 = new ErrorCode("12303", "内部错误:音频送入前端失败");
    public static final ErrorCode errInternalSetDataErr2 = new ErrorCode("12304", "内部错误:概率计算失败");
    public static final ErrorCode errInternalSetDataMaxP = new ErrorCode("12305", "前置静音超过上限");
    public static final ErrorCode errInternalSetDataMaxS = new ErrorCode("12306", "后置静音超过上限");

    // 124xx 获取结果
    public static final ErrorCode errInternalGetResultOutJsonSize = new ErrorCode("12401", "获取结果返回json缓冲区过小");
    public static final ErrorCode errInternalGetResultParam = new ErrorCode("12402", "获取结果关键参数为空");
    public static final ErrorCode errInternalGetResultErr1 = new ErrorCode("12403", "内部错误:音频送入前端失败");
    public static final ErrorCode errInternalGetResultErr2 = new ErrorCode("12404", "内部错误:概率计算失败");
    /**
     * Same message as 12204, but in the result range.
     */
    public static final ErrorCode errInternalGetResultInvalidMode = new ErrorCode("12405", "评测模式无效");
    public static final ErrorCode errInternalGetResultInvalidModeNull = new ErrorCode("12406", "离线引擎未加载");

    // 125xx 音频, 126xx 超时
    public static final ErrorCode errAudioVolumeTooLow = new ErrorCode("12501", "录音音量过低");
    public static final ErrorCode errAudioTooShort = new ErrorCode("12502", "录音太短");
    public static final ErrorCode errAudioEmpty = new ErrorCode("12503", "没有音频数据");
    public static final ErrorCode errAudioTooLong = new ErrorCode("12504", "录音太长");
    public static final ErrorCode errTimeout = new ErrorCode("12601", "评测超时");

    // 13xxx 在线网络/websocket
    public static final ErrorCode errNetwork = new ErrorCode("13010", "网络错误");
    public static final ErrorCode errNoInternetConnection = new ErrorCode("13011", "无网络连接");
    public static final ErrorCode errTokenTimeout = new ErrorCode("13012", "获取token超时");
    public static final ErrorCode errWsConnFail = new ErrorCode("13020", "连接评测服务失败");
    public static final ErrorCode errWsConnLost = new ErrorCode("13021", "评测服务连接已断开");
    public static final ErrorCode errWsConnLost1 = new ErrorCode("13022", "评测服务连接已关闭");
    public static final ErrorCode errResponseTimeout = new ErrorCode("13030", "评测结果响应超时");
    public static final ErrorCode errResponseTimeout7 = new ErrorCode("13037", "音频上传超时");
    public static final ErrorCode errResponseTimeout8 = new ErrorCode("13038", "音频上传失败");

    // 服务端状态码23112，替换服务端信息
    public static final ErrorCode errOnlineTimeout = new ErrorCode("23112", "在线评测超时");

    /**
     * Builds an error with any code text; it equals a constant only if that text matches the
     * constant's code exactly.
     */
    public static ErrorCode newError(String code, String msg) {
        return new ErrorCode(code, msg);
    }

    /**
     * The int is rendered without padding: 12301 gives "12301", which equals
     * errInternalSetDataOutJsonSize, but 0 gives "0", which does not equal success ("00000").
     */
    public static ErrorCode newError(int code, String msg) {
        return new ErrorCode(String.valueOf(code), msg);
    }

    /**
     * Same code as base. Callers pass either a whole message already built from base's message
     * ("mode" + base.getMsg()), which is used as it is, or only extra detail, which is appended as
     * "base:detail".
     */
    public static ErrorCode newError(ErrorCode base, String msg) {
        // Worked cases with base message M: null or "" gives M, "online " + M is kept whole, and
        // "x" gives "M:x". The contains test is a substring match, so any detail that happens to
        // include M is kept without the prefix.
        String m;
        if (msg == null || msg.isEmpty()) {
            m = base.getMsg();
        } else if (msg.contains(base.getMsg())) {
            m = msg;
        } else {
            m = base.getMsg() + ":" + msg;
        }
        return new ErrorCode(base.getCode(), m);
    }

    /**
     * JSON for the two readers: invalidAudioSavePathOrParams reads "code"/"msg", offlineSetData
     * reads "error_code" (int)/"message".
     */
    public static String newErrorString(ErrorCode base, String detail) {
        // Only null falls back to the bare message; an empty detail gives "M:" with a trailing
        // colon.
        String msg = detail == null ? base.getMsg() : base.getMsg() + ":" + detail;
        JSONObject json = new JSONObject();
        try {
            // Both key pairs are written so that either reader finds its own; "code" keeps the
            // string with its leading zeros.
            json.put("code", base.getCode());
            json.put("msg", msg);
            // parseInt drops leading zeros ("00000" becomes 0) and throws NumberFormatException
            // for a non-numeric code, which the JSONException catch does not handle. base must
            // therefore carry a numeric code, as every constant here does.
            json.put("error_code", Integer.parseInt(base.getCode()));
            json.put("message", msg);
        } catch (JSONException e) {
            // If a put fails, the JSON returned lacks the keys after it.
            e.printStackTrace();
        }
        return json.toString();
    }
}
