package com.telnevel.aos.common

import java.lang.reflect.Type

/**
 * 시스템 에러가 발생한 경우, 이 클래스를 이용해야 한다.
 */
sealed class SystemException(
    open var errorCode: Int = 9999,
    var msg: String = ""
) : Throwable("$msg, ErrorCode:$errorCode") {


    /**
     * @param exception exception
     * @param clsName fail class name
     */
    class FailedInitializer(exception: Throwable, clsName: String) : SystemException(
        errorCode = 5000,
        msg = "$clsName is Initializer Fail\n${exception.stackTraceToString()}"
    )

    /**
     * 날자 포멧 에러
     */
    class InvalidDate(msg: String) :
        SystemException(errorCode = 5001, msg = msg)


    /**
     * 데이터 없음 에러
     */
    class EmptyDate(msg: String) :
        SystemException(errorCode = 5003, msg = msg)


    /**
     * 잔존 데이터 에러
     */
    class ResidveData(msg: String) :
        SystemException(errorCode = 5006, msg = msg)

    /**
     * 전 후 데이터 Class 변환 케이스에 따른 명시적 데이터 전달
     */
    class FailedToCovertDataClass(prev: String, after: String) :
        SystemException(errorCode = 5007, msg = "$prev >>> $after : Class ConvertException")

    /**
     * 깊은 복사에 실패한 데이터 클래스 타입을 명시적 데이터 전달
     */
    class FailedDeepCopy(type: Type) :
        SystemException(errorCode = 5008, msg = "$type data deep copy fail.")

    /**
     * 잘못된 접근 오류
     */
    class InvalidAccess(msg: String) :
        SystemException(errorCode = 5009, msg = msg)


    /**
     * 파일 패스 연결 오류
     */
    class InvalidFilePath(path: String, reason: String) :
        SystemException(errorCode = 5550, msg = "path : $path, resaon : $reason")


    /**
     * 파일 오픈 오류
     */
    class FailedToOpenFile(msg: String) :
        SystemException(errorCode = 5501, msg = "File open failed, Message:$msg")

    /**
     * remote channel empty
     */
    class RemoteChannelEmpty : SystemException()
}
